/*
 * Checks what PCIConfigLoader.load builds from a reference XML file: header register lists,
 * capabilities, glossary, checks and script outputs. The first test reads the shipped
 * app/xml/pciAll.xml. The second writes a small file of its own to a temp path, so that its
 * lookups and fallbacks can be checked.
 */
package com.rentalor.arbor.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.PCIConfigSpace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class PCIConfigLoaderTest {

	/** PCIDevice reads BARs and the bridge windows by their position in the header's register list. */
	@Test
	public void shippedHeadersKeepTheRegisterPositionsPCIDeviceReads() {
		PCIConfigSpace config = new PCIConfigLoader().load("app/xml/pciAll.xml", false, "app");
		List<ArborRegister> type0 = config.getPCIHeader("0").getArborRegisters(), type1 = config.getPCIHeader("1").getArborRegisters();
		// Type 0 list entries 10 to 15 must start at 10h, 14h and so on up to 24h. For example, i
		// = 5 gives entry 15 at 0x10 + 20 = 0x24.
		for (int i = 0; i < 6; i++)
			assertEquals(0x10 + 4 * i, (int) type0.get(10 + i).getStart());
		// Pairs of a type 1 list position and the start offset that PCIDevice expects there.
		int[][] bridge = { { 10, 0x10 }, { 11, 0x14 }, { 16, 0x1C }, { 17, 0x1D }, { 19, 0x20 }, { 20, 0x22 }, { 21, 0x24 },
				{ 22, 0x26 }, { 23, 0x28 }, { 24, 0x2C }, { 25, 0x30 }, { 26, 0x32 } };
		for (int[] p : bridge)
			assertEquals(p[1], (int) type1.get(p[0]).getStart());
		// The shipped file must define the check named notD0.
		assertNotNull(config.getCheckRuleSet().getCheck("notD0"));
	}

	@Test
	public void idsAreKeyedAsPCIDeviceAsksAndUnknownIdsFallBack() throws Exception {
		File file = File.createTempFile("pciAll", ".xml");
		Files.write(file.toPath(), ("<reference><glossary><entry match='abbr' matchvalue='PMC'><name>P</name></entry></glossary>"
				+ "<checks><check name='reserved' type='reserved'/></checks><script_outputs><output name='s' type='script'>1</output></script_outputs><pci>"
				+ "<header id='1' useChecks='reserved'><address type='pciconfig'><name>Bridge</name>"
				+ "<register rangeStart='04h' rangeStop='05h'><name>Command</name></register><register rangeStart='00h' rangeStop='01h'><name>Vendor ID</name></register></address></header>"
				+ "<capability id='1'><address type='pciconfig'><name>PM</name></address></capability>"
				+ "<capability id='ffh'><address type='pciconfig'><name>Unknown</name></address></capability>"
				+ "<ecapability id='10'><address type='pciconfig'><name>SR-IOV</name></address></ecapability>"
				+ "<ecapability id='FFFF'><address type='pciconfig'><name>Unknown extended</name></address></ecapability>"
				+ "</pci></reference>").getBytes(StandardCharsets.UTF_8));
		PCIConfigSpace config = new PCIConfigLoader().load(file.getPath(), false, "app");
		// Capability id '1' in the file is found by the two-digit key "01".
		assertEquals("PM", config.getPCICapability("01").getName());
		// No capability 05 is defined, so the lookup falls back to the entry with id ffh.
		assertEquals("Unknown", config.getPCICapability("05").getName());
		// Extended capability ids are looked up as four digits: '10' is found by "0010", and an
		// unknown "0001" falls back to the FFFF entry.
		assertEquals("SR-IOV", config.getPCIExtendedCapability("0010").getName());
		assertEquals("Unknown extended", config.getPCIExtendedCapability("0001").getName());
		// Vendor ID, 00h, is written second in the file but comes first in the list, so the list
		// follows the start offsets and not the file order.
		assertEquals("Vendor ID", config.getPCIHeader("1").getArborRegisters().get(0).getName());
		assertEquals("reserved", config.getPCIHeader("1").getUseChecks());
		assertNotNull(config.getGlossary().getEntry("abbr", "PMC"));
		assertNotNull(config.getCheckRuleSet().getCheck("reserved"));
		// The one script output of the file gives one entry in the script list.
		assertEquals(1, config.getScriptSet().getScriptList().size());
	}
}
