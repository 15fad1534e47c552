/*
 * Checks that the test inputs in the converters resource folder become files that the tool reads
 * back. The first test runs IntelType1DecodeConverter on a BIOS PCI dump, which must leave no
 * output folder. It then runs it on a PCH component XML and parses the resulting decode files
 * through the load helper. The second test starts ArborServer with full activation information and
 * converts the BIOS dump through the convertscan command. It then opens the written system through
 * sysview and expects devices 0:0:0 and 0:31:0 in the flat view.
 */
package com.rentalor.arbor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentalor.arbor.dao.DecodeLoader;
import com.rentalor.arbor.domain.ArborIndexEntry;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.server.ArborServer;
import com.rentalor.arbor.utils.impl.IntelType1DecodeConverter;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConverterJobsTest {

	/**
	 * The path is relative, so the tests must run from the project root.
	 */
	private static final String DATA = "src/test/resources/converters/";

	/**
	 * Parses one decode file in dir for device 8086_1237_0:0:0 with DecodeLoader, failing the test
	 * if the loader wrote anything into its debug buffer.
	 */
	private static List<DecodeDescriptor> load(File dir, String file, String type) {
		List<DecodeDescriptor> descriptors = new ArrayList<DecodeDescriptor>();
		StringBuffer sbDebug = new StringBuffer();
		new DecodeLoader().parseDecodeFile("8086_1237_0:0:0", "0:0:0", true, descriptors,
				new ArborIndexEntry(dir.getPath(), file), type, "", null, sbDebug);
		assertEquals("", sbDebug.toString());
		return descriptors;
	}

	@Test
	public void decodeConverterWritesDecodeFilesThatDecodeLoaderReads() throws Exception {
		// The process id in the folder name keeps separate test runs from writing into one folder.
		File out = new File("target/test-decode-" + ProcessHandle.current().pid());
		IntelType1DecodeConverter.main(new String[] { DATA + "bios_pci.txt", out.getPath(), "bios" });
		// A bios conversion must create nothing at out, so the files checked below come only from
		// the pch run.
		assertFalse(out.exists());
		IntelType1DecodeConverter.main(new String[] { DATA + "pch_component.xml", out.getPath(), "pch" });

		DecodeDescriptor pci = load(out, "pch_config.arbdec", "pci").get(0);
		assertEquals("8086_1237_0:0:0!configspace", pci.getId());
		List<ArborRegister> registers = pci.getArborRegisters();
		assertEquals("Vendor Identification", registers.get(0).getDescription());
		assertEquals(Integer.valueOf(3), registers.get(1).getStop());

		DecodeDescriptor memory = load(out, "pch_config-mmio.arbdec", "pci").get(0);
		assertEquals("memory", memory.getType());
		assertEquals("10h", memory.getAddress().getBarId());
		ArborRegister gctl = memory.getArborRegisters().get(0);
		assertEquals(Integer.valueOf(16), gctl.getStart());
		assertEquals("MODE", gctl.getFieldMaps().get(0).getFields().get(2).getName());
	}

	@Test
	public void convertscanOnBiosDumpWritesSystemThatSysviewOpens() throws Exception {
		ArborServer.start();
		ArborServer.information("<com.rentalor.arbor.domain.ArborInformation><activationType>ACTIVATION_FULL</activationType></com.rentalor.arbor.domain.ArborInformation>");
		File system = new File("docs/systems/bios_pci.arbsys");
		try {
			String converted = ArborServer.get("/command?action=convertscan&filename="
					+ URLEncoder.encode(new File(DATA + "bios_pci.txt").getAbsolutePath(), "UTF-8"));
			assertTrue(converted, converted.contains("\"statusCode\":0") && converted.contains("docs/systems/bios_pci.arbsys"));

			String view = ArborServer.get("/sysview?window=pci&pane=top&view=flat&filename="
					+ URLEncoder.encode(system.getAbsolutePath(), "UTF-8"));
			assertTrue(view, view.contains("0:0:0") && view.contains("1237"));
			assertTrue(view, view.contains("0:31:0") && view.contains("7000"));
		} finally {
			system.delete();
			ArborServer.information(null);
		}
	}
}
