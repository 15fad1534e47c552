/*
 * Loads scans through SystemScanLoader, which uses the reference config from PCIConfigLoader. It
 * checks how hex and decimal texts are read, how repeated registers are placed, and how odd scans
 * are handled. The last test queries the decode index that DecodeIndexManager loads, by ids,
 * processor and tags. sample() rebuilds the system from the sample scan for each test, with empty
 * maps and the shipped PCI config.
 */
package com.rentalor.arbor.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.rentalor.arbor.domain.ArborIndex;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.CpuIdRegister;
import com.rentalor.arbor.domain.MSR;
import com.rentalor.arbor.domain.MSRRegister;
import com.rentalor.arbor.domain.MemoryIO;
import com.rentalor.arbor.domain.PCIDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** The rules the scan jobs rest on: hex and decimal values, register repeats, index matching. */
public class ScanLoadersTest {

	private static ArborSystem sample() {
		return new SystemScanLoader().loadSystem("src/test/resources/scans/sample.arbsys", new HashMap<>(), new HashMap<>(),
				new PCIConfigLoader().load("app/xml/pciAll.xml", false, "app"), false);
	}

	@Test
	public void scanAndDecodeValuesAreReadAsHexOrDecimal() {
		ArborSystem system = sample();
		// bus/device/function are decimal, byte offsets "00h" hex
		PCIDevice nic = system.getPci().getDevice("2:0:0");
		// The device id comes from the device's config bytes, looked up by the decimal
		// bus:device:function key.
		assertEquals("10D3", nic.getDeviceId());
		assertEquals("1", system.getPci().getDevice("0:28:0").getHeaderType());
		// MSR "1Bh" in scan and decode file; the cpu text holds the low dword first
		MSR msr = system.getMsrList().get(0);
		MSRRegister apicBase = msr.getRegisters().get(0);
		assertEquals(Long.valueOf(0x1B), apicBase.getAddress());
		assertEquals(Long.valueOf(0xFEE00900L), apicBase.getDataLowBuffer().get(0));
		// The formatted text puts the high dword first, all zeros, followed by the low dword
		// FEE00900.
		assertEquals("00 00 00 00 FE E0 09 00", apicBase.getFormatedHexData().get(0));
		assertEquals("IA32_APIC_BASE", msr.getDescriptor().getArborRegisterByAddress(0x1BL).getName());
		// CPUID leaf "1h": the decode names the register, the data is hex
		CpuIdRegister eax = system.getCpuIdList().get(0).getProcessors().get(0).getLeafs().get(1).getRegisters().get(0);
		assertEquals("Version Information", eax.getName());
		assertEquals(Long.valueOf(0x306A9L), eax.getData());
		// range and register "10h" hex in scan and decode file
		ArborRegister generalConfiguration = system.getMemoryList().get(0).getDescriptor().getArborRegisters().get(1);
		assertEquals(Integer.valueOf(0x10), generalConfiguration.getStart());
		// The eight byte range 10h to 17h reads as the single value 3.
		assertEquals(Long.valueOf(3), system.getMemoryList().get(0).getRegisters(0x10, 0x17));
		// field bits "16"-"23" and "31" decimal, the gap between them filled as Reserved
		MemoryIO io = system.getIoList().get(0);
		ArborRegister configAddress = io.getDescriptor().getArborRegisters().get(0);
		assertEquals(Long.valueOf(0x80000000L), io.getRegisters(configAddress.getStart(), configAddress.getStop()));
		// The field at list position 5 is the Reserved filler. It starts at bit 24, just after the
		// 16 to 23 field, and the next field starts at bit 31.
		assertEquals("Reserved", configAddress.getFieldMaps().get(0).getFields().get(5).getName());
		assertEquals(Integer.valueOf(24), configAddress.getFieldMaps().get(0).getFields().get(5).getStart());
		assertEquals(Integer.valueOf(31), configAddress.getFieldMaps().get(0).getFields().get(6).getStart());
	}

	@Test
	public void registerRepeatsAreShiftedByTheScanOffset() {
		MemoryIO hpet = sample().getMemoryList().get(0);
		ArborRegister timer = null;
		// Takes the register whose start is 100h; if several match, the last one wins.
		for (ArborRegister register : hpet.getDescriptor().getArborRegisters())
			if (register.getStart() == 0x100) timer = register;
		assertNotNull("Timer 0 at 100h", timer);
		// A stop of 107h gives an eight byte register.
		assertEquals(Integer.valueOf(0x107), timer.getStop());
		assertEquals("Timer 0 Configuration and Capability", timer.getName());
		// All eight bytes from 100h to 107h are read as one value.
		assertEquals(Long.valueOf(0x00F0000000000030L), hpet.getRegisters(timer.getStart(), timer.getStop()));
		assertEquals("Timer 0 Comparator Value", hpet.getDescriptor().getArborRegisters().get(3).getName());
	}

	/**
	 * A capability chain that loops would otherwise hang the load; the timeout turns that into a
	 * failure.
	 */
	@Test(timeout = 20000)
	public void scanWithoutTimestampWithOtherDevicesAndALoopedCapabilityChainStillLoads() throws Exception {
		File scan = File.createTempFile("odd", ".arbsys");
		scan.deleteOnExit();
		// The capability pointer at 34h is 40h. At 40h, next is 50h, and at 50h, next points back
		// to 40h. There is no timestamp in the pci part, and the usb device element comes first.
		Files.write(scan.toPath(), ("<system type='x86' version='1.0'><pci><method type='ecam'/>"
				+ "<device type='usb' bus='0' device='20' function='0'/>"
				+ "<device type='pci' bus='0' device='1' function='0'><config>"
				+ "<bytes start='00h' stop='0fh'>86 80 10 1E 07 04 10 00 C4 00 04 06 10 00 00 00</bytes>"
				+ "<bytes start='10h' stop='33h' repeat='true'>00</bytes>"
				+ "<bytes start='34h' stop='34h'>40</bytes>"
				+ "<bytes start='35h' stop='3fh' repeat='true'>00</bytes>"
				+ "<bytes start='40h' stop='43h'>01 50 02 C8</bytes>"
				+ "<bytes start='44h' stop='4fh' repeat='true'>00</bytes>"
				+ "<bytes start='50h' stop='53h'>05 40 80 00</bytes>"
				+ "<bytes start='54h' stop='ffh' repeat='true'>00</bytes></config></device></pci>"
				+ "<memoryio id='cf8!io.0' scan-type='io' scan-port='CF8h' scan-bytes='8' decode='PCI Configuration Ports'"
				+ " decode-file='pci_io.arbdec' decode-path='docs/decode/rentalor' description='Ports'><timestamp>1700000000000</timestamp>"
				+ "<bytes start='0h' stop='7h'>00 00 00 80 86 80 54 01</bytes></memoryio></system>").getBytes(StandardCharsets.UTF_8));
		ArborSystem system = new SystemScanLoader().loadSystem(scan.getPath(), new HashMap<>(), new HashMap<>(),
				new PCIConfigLoader().load("app/xml/pciAll.xml", false, "app"), false);
		// the usb device is left out; the chain 40h -> 50h -> 40h ends at the offset seen before
		assertEquals(1, system.getPci().getDevices().size());
		// One capability is kept at 40h and one at 50h, and the chain stops when it comes back to
		// 40h.
		assertEquals(2, system.getPci().getDevice("0:1:0").getCapabilities().size());
		// a register inside a captured range, not at its start
		assertEquals(Long.valueOf(0x01548086L), system.getIoList().get(0).getRegisters(4, 7));
	}

	@Test
	public void indexMatchesIdsCaseBlindAndTagsOnlyWhenSelected() {
		ArborIndex index = new DecodeIndexManager().loadIndex();
		// Vendor, device and class must match whole ids; an extra revision "10" or a shortened
		// "10D" finds nothing.
		assertEquals(1, index.findDeviceDecodes("8086", "10D3", "020000", "", "", null).size());
		assertEquals(0, index.findDeviceDecodes("8086", "10D3", "020000", "10", "", null).size());
		assertEquals(0, index.findDeviceDecodes("8086", "10D", "020000", "", "", null).size());
		// Processor strings match in any letter case, but "6h" is not "06h", so the ids are
		// compared as text and not as numbers.
		assertEquals(1, index.findMsrDecodes("genuineintel", "3ah", "06h", null).size());
		assertEquals(0, index.findMsrDecodes("GenuineIntel", "3Ah", "6h", null).size());
		// The nvme entry counts only when its tag is in the selected list, which takes the count
		// from 2 to 3.
		assertEquals(2, index.findMemoryIODecodes(Arrays.asList("memory", "io")).size());
		assertEquals(3, index.findMemoryIODecodes(Arrays.asList("memory", "io", "nvme")).size());
		assertEquals("nvme", index.findEntry("NVMe.arbdec", "{docDir}/{normalRentaLorDecodePath}").getTag());
	}
}
