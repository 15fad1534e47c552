/*
 * Drives the server through its command endpoint and checks the JSON or XML replies and the files
 * those commands write or change. It covers scan conversion of four dump formats into system files
 * under docs/systems, the failure replies for input that can't be converted, index rebuilding
 * under app/index, section listing, decode lookups, and in-memory edits that the system views must
 * then show. Tests that write shared files delete or restore them, so later tests start from the
 * shipped state. All paths are relative, so tests must run from the project root.
 */
package com.rentalor.arbor.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentalor.arbor.server.ArborServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** Indexes, decode info, system info, scan conversion and in-memory edits. */
public class ScanJobsTest {

	/**
	 * Fixture dumps and scans, resolved against the working directory.
	 */
	private static final File SCANS = new File("src/test/resources/scans");

	/**
	 * The caller supplies the rest of the query after the action name, with its own & separators
	 * and values already in URL form.
	 */
	private static String command(String query) throws Exception {
		return ArborServer.get("/command?action=" + query);
	}

	/**
	 * Reads the whole file as UTF-8; fails if the file is absent.
	 */
	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void convertscanWritesASystemForEachDumpFormat() throws Exception {
		// Each dump's output is expected at docs/systems under the dump's base name with .arbsys.
		for (String dump : new String[] { "lspci", "netapp", "orca", "logpci" }) {
			String reply = command("convertscan&filename=" + new File(SCANS, dump + ".txt").getAbsolutePath());
			// The reply is passed as the failure message, and the whole JSON must match exactly,
			// including one domain.
			assertEquals(reply, "{\"statusCode\":0,\"numberOfDomains\":1,\"outputFile\":\"docs/systems/" + dump + ".arbsys\"}", reply);
			String system = read("docs/systems/" + dump + ".arbsys");
			// Deleted before asserting, so a failed check still leaves no output behind.
			new File("docs/systems/" + dump + ".arbsys").delete();
			// Every format must yield the same device at bus 2, device 0, function 0 with the same
			// first 16 config bytes.
			assertTrue(dump, system.contains("<device type='pci' bus='2' device='0' function='0'>")
					&& system.contains(">86 80 D3 10 06 04 10 00 00 00 00 02 10 00 00 00</bytes>"));
		}
		// A system file is not a dump, so no converter accepts it; this gives status 2, unlike the
		// status 1 for a conversion exception below.
		String reply = command("convertscan&filename=" + new File(SCANS, "sample.arbsys").getAbsolutePath());
		assertTrue(reply, reply.contains("\"statusCode\":2") && reply.contains("Could not find a suitable converter"));
	}

	@Test
	public void convertscanReportsAFailureForADumpWithAnUnreadableHeaderType() throws Exception {
		// Each row holds the format, a text found in its fixture and a replacement that puts
		// non-hex characters into the field the test name calls the header type.
		String[][] damages = { { "lspci", "02 10 00 00 00", "02 10 00 zz 00" }, { "netapp", "0000: 00000010", "0000: 00zz0010" },
				{ "orca", "02 10 00 00 00", "02 10 00 zz 00" }, { "logpci", "02:000 | 00000010", "02:000 | 00zz0010" } };
		for (String[] damage : damages) {
			// Damaged copy goes to a temp file so the fixture stays intact; its name starts with
			// the format name.
			File dump = File.createTempFile(damage[0], ".txt");
			Files.write(dump.toPath(), read(new File(SCANS, damage[0] + ".txt").getPath()).replace(damage[1], damage[2]).getBytes(StandardCharsets.UTF_8));
			String reply = command("convertscan&filename=" + dump.getAbsolutePath());
			// Any output would be named after the temp file, so it is removed before asserting.
			new File("docs/systems/" + dump.getName().replace(".txt", ".arbsys")).delete();
			dump.delete();
			assertTrue(damage[0] + ": " + reply, reply.contains("\"statusCode\":1") && reply.contains("Exception during conversion process."));
		}
	}

	@Test
	public void buildIndexesWritesBothIndexesFromTheShippedFiles() throws Exception {
		// The command overwrites both shipped indexes; these snapshots are written back in the
		// finally block even when an assertion fails.
		String decodeShipped = read("app/index/decode_index.xml"), referenceShipped = read("app/index/reference_index.xml");
		try {
			buildIndexes();
		} finally {
			Files.write(Paths.get("app/index/decode_index.xml"), decodeShipped.getBytes(StandardCharsets.UTF_8));
			Files.write(Paths.get("app/index/reference_index.xml"), referenceShipped.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void buildIndexes() throws Exception {
		assertEquals("{\"buildDecodeIndex\":\"Success: Decode index built and loaded\"}", command("buildIndexes"));
		String decode = read("app/index/decode_index.xml");
		assertTrue(decode, decode.contains("type=\"device\" vendorId=\"8086h\" deviceId=\"10d3h\" pci=\"true\""));
		assertTrue(decode, decode.contains("type=\"memoryio\" tag=\"nvme\""));
		assertTrue(decode, decode.contains("type=\"msr\" proc=\"GenuineIntel\" model=\"3Ah\" family=\"06h\""));
		String reference = read("app/index/reference_index.xml");
		// The file path keeps its {docDir} and {normalRentaLorDataPath} placeholders unresolved in
		// the index.
		assertTrue(reference, reference.contains("type=\"msrset\" proc=\"GenuineIntel\" family=\"06h\" model=\"3Ah\" filePath=\"{docDir}/{normalRentaLorDataPath}\" fileName=\"ivybridge.arbmsr\""));
		assertTrue(reference, reference.contains("name=\"3rd Generation Intel Core (Ivy Bridge)\""));
	}

	@Test
	public void getsysteminfoListsTheSectionsOfAScan() throws Exception {
		String reply = command("getsysteminfo&reload=true&filename=" + new File(SCANS, "sample.arbsys").getAbsolutePath());
		// Keeps only the comma-separated list value; if no list is found, the whole reply stays
		// and the set comparison fails.
		String list = reply.replaceAll(".*\"list\":\"([^\"]*)\".*", "$1");
		// Compared as sets, so section order and repeats don't matter.
		assertEquals(reply, new HashSet<>(Arrays.asList("summary", "map", "pci", "memory", "nvme", "io", "msr", "cpuid")),
				new HashSet<>(Arrays.asList(list.split(","))));
		reply = command("getsysteminfo&filename=" + new File(SCANS, "missing.arbsys").getAbsolutePath());
		assertTrue(reply, reply.contains("Filename passed does not exist."));
	}

	@Test
	public void decodeInfoDescribesTheShippedDecodeFiles() throws Exception {
		String pci = command("getpcidecodeinfo&scan.decode=pci&codes=8086_10D3_2:0:0-020000-");
		assertTrue(pci, pci.contains("<id>8086_10D3_2:0:0!configspace</id>") && pci.contains("<name>Memory Base Address (CSR)</name>")
				&& pci.contains("<name>memSpaceEnabled</name>"));
		String memoryIo = command("getmemoryiodecodeinfo&scan.decode=memory,io");
		assertTrue(memoryIo, memoryIo.contains("<name>General Capabilities and ID</name>") && memoryIo.contains("<name>CONFIG_ADDRESS (CF8h)</name>"));
		// nvme is tagged in the index, so memory,io must leave it out.
		assertFalse("nvme is tagged: only scan.decode=nvme selects it", memoryIo.contains("NVMe"));
		String msr = command("getmsrdecodeinfo&scan.decode=msr&msrCodes=msr_GenuineIntel_3A_06");
		// 27 is the decimal form of the 1Bh address of IA32_APIC_BASE.
		assertTrue(msr, msr.contains("<name>IA32_APIC_BASE</name>") && msr.contains("<address>27</address>"));
		String cpuid = command("getcpuiddecodeinfo&scan.decode=cpuid&cpuIdCodes=cpuid_GenuineIntel_3A_06");
		assertTrue(cpuid, cpuid.contains("<name>Version Information</name>") && cpuid.contains("<reg>edx</reg>"));
	}

	@Test
	public void systemRefreshChangesTheCachedSystemThatViewsShow() throws Exception {
		// Edits go to a copy in the run directory so the fixture is never changed.
		File scan = new File(ArborServer.RUN_DIR, "refresh.arbsys");
		ArborServer.RUN_DIR.mkdirs();
		Files.copy(new File(SCANS, "sample.arbsys").toPath(), scan.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String file = scan.getAbsolutePath();
		ArborServer.information("<com.rentalor.arbor.domain.ArborInformation><activationType>ACTIVATION_FULL</activationType></com.rentalor.arbor.domain.ArborInformation>");
		// Loads the copy so the edits below apply to its cached system.
		command("getsysteminfo&reload=true&filename=" + file);
		String success = "{\"systemRefresh\":\"success\"}";
		// Command register of 2:0:0 without Memory Space, CC.EN of the NVMe range, the CF8h port, IA32_FEATURE_CONTROL of cpu 1
		assertEquals(success, command("systemRefresh&type=pci&filename=" + file + "&bdf=2:0:0&offset=4&size=2&data=1028"));
		// 4587520 is 460000h, shown below as bytes 00 46 00 00.
		assertEquals(success, command("systemRefresh&type=memory&filename=" + file + "&id=nvme!memory.raw..0&regstart=20&data=4587520"));
		// 2147483720 is 80000048h, shown below as 80 00 00 48.
		assertEquals(success, command("systemRefresh&type=io&filename=" + file + "&id=cf8!io.0&regstart=0&data=2147483720"));
		// MSR 58 is 3Ah; low 1 and high 0 give the 64-bit value 1.
		assertEquals(success, command("systemRefresh&type=msr&filename=" + file + "&msrNumber=58&cpuId=1&lowData=1&highData=0"));

		String view = ArborServer.get("/sysview?window=pci&pane=bottom&view=raw&bdf=2:0:0&filename=" + file);
		assertTrue(view, view.contains("00100404"));
		view = ArborServer.get("/sysview?window=memoryio&pane=bottom&type=memory&view=raw&id=nvme!memory.raw..0&filename=" + file);
		assertTrue(view, view.contains("00 46 00 00"));
		view = ArborServer.get("/sysview?window=memoryio&pane=bottom&type=io&view=raw&id=cf8!io.0&filename=" + file);
		assertTrue(view, view.contains("80 00 00 48"));
		// The MSR view uses its own action and a scanFile parameter; both the edited value 1 and a
		// value 5 must appear.
		view = ArborServer.get("/MSRSysView_bottom.action?msrSetKey=ALL%20MSRs&scanFile=" + file);
		assertTrue(view, view.contains("00 00 00 00 00 00 00 05") && view.contains("00 00 00 00 00 00 00 01"));
	}
}
