/*
 * Drives the Struts actions over HTTP through ArborServer.get and post, which start the shared
 * server process on the first request, and checks that each answer contains the expected
 * fragments. The scan view tests cover PCI, CPUID and MSR data read from scan files under
 * src/test/resources/scans, and the reference tests cover MSR and decode descriptions. The stream
 * test builds a stream step by step and writes it to a file. It reads the file back, writes it
 * again and compares the bytes. It deletes the file in its finally block.
 */
package com.rentalor.arbor.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.rentalor.arbor.server.ArborServer;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The Struts actions of struts.xml, by URL. */
public class StrutsActionJobsTest {

	/**
	 * Plain, unencoded parameter, used where a single decode is enough and as the form the mapping
	 * page's links must carry.
	 */
	private static final String SCAN = "scanFile=src/test/resources/scans/sample.arbsys";
	/**
	 * Processor identity shared by the MSR reference requests that should find data.
	 */
	private static final String IVY_BRIDGE = "processorType=GenuineIntel&processorFamily=06h&processorModel=3Ah";

	/**
	 * Form encoding, so "ALL MSRs" becomes "ALL+MSRs" and "/" becomes "%2F".
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * The failure message holds the whole page, so a missing fragment can be found in the output.
	 */
	private static void contains(String page, String... parts) {
		for (String part : parts)
			assertTrue(part + " missing in " + page, page.contains(part));
	}

	@Test
	public void pciDeviceListAndJsonTree() throws Exception {
		// scanFile is encoded twice: the container decodes once, DecodeParametersInterceptor once more
		String scanFile = "scanFile=" + enc(enc("src/test/resources/scans/sample.arbsys"));
		// The link on the mapping page carries the plain path, which shows that the double
		// encoding was fully undone.
		contains(ArborServer.get("/PCISysView_mapping.action?" + scanFile), "PCISysView_printDeviceList.action?" + SCAN);
		contains(ArborServer.get("/PCISysView_printDeviceList.action?" + scanFile), "<td>0:28:0</td>", "<td>2:0:0</td><td>8086:10D3</td>");
		contains(ArborServer.get("/PCISysViewJson_json.action?" + scanFile), "\"roots\"", "\"id\" : \"2:0:0\"");
	}

	@Test
	public void cpuIdLeavesSummaryAndDecodedRegister() throws Exception {
		String scan = "scanFile=src/test/resources/scans/cpuid.arbsys&cpuId=0";
		// cpuId=0 selects the first processor of the scan.
		contains(ArborServer.get("/CpuIdView_index.action?" + scan), "Processor 0: GenuineIntel", "reg=edx\">edx</a> BF EB FB FF");
		contains(ArborServer.get("/CpuIdView_summary.action?" + scan), "<td>Intel(R) Core(TM) i5-3320M CPU @ 2.60GHz", "<td>Stepping</td><td>09h</td>",
				"<li>AVX: yes</li>", "<li>AVX2: no</li>", "<li>L1 Data Cache: 32 KB (8-way", "<li>Shared L2 TLB:  4 KB pages");
		contains(ArborServer.get("/CpuIdView_detail.action?" + scan + "&eax=1&ecx=-1&reg=eax"),
				"<h2>Version Information</h2>", "<td>Stepping ID</td><td>9</td>", "<td>Family ID</td><td>6</td>");
	}

	@Test
	public void msrSetsRegistersAndDecodedRegister() throws Exception {
		// The top pane names the processor model found in the scan and offers the Architectural
		// set by key.
		contains(ArborServer.get("/MSRSysView_top.action?" + SCAN), "3rd Generation Intel Core (Ivy Bridge)", "msrSetKey=Architectural");
		contains(ArborServer.get("/MSRSysView_bottom.action?" + SCAN + "&msrSetKey=Architectural"),
				"<td>0000001B</td><td>IA32_APIC_BASE</td>", "<td>0000003A</td><td>IA32_FEATURE_CONTROL</td>");
		// 1A0h and 1A2h have no decode: no name, not the previous row's
		contains(ArborServer.get("/MSRSysView_bottom.action?" + SCAN + "&msrSetKey=" + enc("ALL MSRs")),
				"<td>0000003A</td><td>IA32_FEATURE_CONTROL</td>", "<td>000001A0</td><td></td>", "<td>000001A2</td><td></td>");
		// Address 27 is decimal for 1Bh, IA32_APIC_BASE per the bottom pane, and the BSP flag
		// differs by processor: 1 on cpu 0, 0 on cpu 1.
		contains(ArborServer.get("/MSRSysView_detail.action?" + SCAN + "&address=27&cpuId=0"), "<td>BSP Flag</td><td>1</td>");
		contains(ArborServer.get("/MSRSysView_detail.action?" + SCAN + "&address=27&cpuId=1"), "<td>BSP Flag</td><td>0</td>");
	}

	@Test
	public void msrReferenceProcessorsSetsAndRegisterAndUnknownProcessor() throws Exception {
		contains(ArborServer.get("/MSRRefView_top.action"), "<h3>3rd Generation Intel Core (Ivy Bridge)</h3>", "msrSetKey=Architectural");
		contains(ArborServer.get("/MSRRefView_bottom.action?" + IVY_BRIDGE + "&msrSetKey=Architectural"),
				"<td>IA32_APIC_BASE</td>", "<td>IA32_FEATURE_CONTROL</td>");
		// Address 58 is decimal for 3Ah, the IA32_FEATURE_CONTROL row checked above.
		contains(ArborServer.get("/MSRRefView_detail.action?" + IVY_BRIDGE + "&address=58"),
				"<h2>IA32_FEATURE_CONTROL</h2>", "<td>2:2</td><td>Enable VMX outside SMX</td>");
		// A processor with no reference data yields the error page instead of an empty table.
		contains(ArborServer.get("/MSRRefView_bottom.action?processorType=AuthenticAMD&processorFamily=10h&processorModel=02h&msrSetKey=Architectural"),
				"<h2>Error</h2>", "No Data Found");
	}

	@Test
	public void decodeDetailOfAHeaderRegisterAndUnknownId() throws Exception {
		// The decode id names a header register, and the given value is split into its named
		// fields.
		contains(ArborServer.get("/Decode_viewDecodeDetail.action?decodeId=header.0.4&decodeValue=0406"),
				"<h2>Command</h2>", "<td>Memory Space Enable</td><td>1</td>", "<td>I/O Space Enable</td><td>0</td>");
		// An offset with no description yields the error page with its message.
		contains(ArborServer.get("/Decode_viewDecodeDetail.action?decodeId=header.0.99&decodeValue=0"),
				"<h2>Error</h2>", "Description for the selected register was not found.");
	}

	@Test
	public void streamsAnswerXmlAndAWrittenStreamReadsBackTheSame() throws Exception {
		// The file that writeStreamToFile produces for the key jobtest.
		File file = new File("docs/systems/stream_jobtest.arbsys");
		try {
			// Each save answers XML with a status and the key of the saved item.
			contains(ArborServer.post("/Stream_saveStream.action", "xmlPayload=" + enc("<system name=\"Job test\" key=\"jobtest\"/>")),
					"<status>SUCCESS</status>", "<itemKey>jobtest</itemKey>");
			// The tab hangs under streamKey and the output under streamKey and tabKey, so the
			// stream must be saved first, then the tab, then the output.
			contains(ArborServer.post("/Stream_saveTab.action", "streamKey=jobtest&xmlPayload=" + enc("<tab name=\"PCI\" key=\"tab1\" type=\"grid\"/>")),
					"<itemKey>tab1</itemKey>");
			contains(ArborServer.post("/Stream_saveOutput.action", "streamKey=jobtest&tabKey=tab1&xmlPayload="
					+ enc("<output name=\"Command\" key=\"out1\"><table name=\"t\" key=\"t1\"><row><cell value=\"0406\" decodeId=\"header.0.4\" decodeValue=\"0406\"/></row></table></output>")),
					"<itemKey>out1</itemKey>");
			String scan = new String(Files.readAllBytes(new File("src/test/resources/scans/sample.arbsys").toPath()), StandardCharsets.UTF_8);
			// Cuts the bus 2 device element out of the sample scan. It runs from its opening tag
			// to the first closing tag after "bus='2'", and the +9 is the length of "</device>".
			String device = scan.substring(scan.indexOf("<device type='pci' bus='2'"), scan.indexOf("</device>", scan.indexOf("bus='2'")) + 9);
			contains(ArborServer.post("/Stream_parsePci.action", "xmlPayload=" + enc(device)),
					"<status>SUCCESS</status>", "<pciDevice bus=\"2\" device=\"0\" function=\"0\" id=\"2:0:0\">");

			contains(ArborServer.post("/Stream_writeStreamToFile.action", "streamKey=jobtest"), "<itemKey>jobtest</itemKey>");
			byte[] written = Files.readAllBytes(file.toPath());
			// The written file keeps the decode attributes of the saved cell.
			contains(new String(written, StandardCharsets.UTF_8), "decodeId=\"header.0.4\"");
			contains(ArborServer.post("/Stream_readStreamFromFile.action", "streamKey=jobtest"), "<status>SUCCESS</status>", "<itemKey>jobtest</itemKey>");
			contains(ArborServer.post("/Stream_viewStream.action", "streamKey=jobtest"),
					"<h2>Job test</h2>", "<h3>PCI</h3>", "<h4>Command</h4>", "<tr><td>0406 (header.0.4 = 0406)</td></tr>");
			// the stream read back from the file writes the same file again
			ArborServer.post("/Stream_writeStreamToFile.action", "streamKey=jobtest");
			// Equal bytes show that reading and writing again leaves the file unchanged.
			assertArrayEquals(written, Files.readAllBytes(file.toPath()));
			// A key holding a path segment is refused with an error status.
			contains(ArborServer.post("/Stream_viewStream.action", "streamKey=" + enc("../jobtest")), "<status>ERROR</status>", "Invalid stream key");
		} finally {
			// The file is removed even when an assertion fails, so the next run starts without it.
			file.delete();
		}
	}
}
