/*
 * Exercises the PCI system view, the check engine and the scan diff through the running server
 * while a full licence is stored. `view` sends "/sysview" queries with the encoded scan path, and
 * `read` loads a results file from `RESULTS`. The check tests either pass a rules file to the
 * "check" command or write "scan.options=runRules" to the user properties; `noRunRules` deletes
 * that file after each test so the option does not carry over to later tests.
 */
package com.rentalor.arbor.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentalor.arbor.server.ArborServer;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The system view of PCI scans, the checks and their summary, and the diff of two scans. */
public class PciSysViewJobsTest {

	static final String SCAN = new File("src/test/resources/scans/sample.arbsys").getAbsolutePath();
	static final String DIFF = new File("src/test/resources/scans/sample_diff.arbsys").getAbsolutePath();
	/**
	 * A shipped rules file, referenced by path and passed to the check command.
	 */
	static final String RULES = new File("docs/checks/bridge_checks.arbdec").getAbsolutePath();
	/**
	 * Folder below `RUN_DIR` where the server writes its .arbchk results files.
	 */
	static final File RESULTS = new File(ArborServer.RUN_DIR, "checkresults");

	@Before
	public void licensed() throws Exception {
		ArborServer.start();
		ArborServer.information("<com.rentalor.arbor.domain.ArborInformation><activationType>ACTIVATION_FULL</activationType>"
				+ "<featuresEnabled>7FF</featuresEnabled></com.rentalor.arbor.domain.ArborInformation>");
	}

	@After
	public void noRunRules() {
		ArborServer.USER_PROPERTIES.delete();
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String view(String query, String scan) throws Exception {
		return ArborServer.get("/sysview?" + query + "&filename=" + enc(scan));
	}

	private static String read(String resultsFile) throws Exception {
		return new String(Files.readAllBytes(new File(RESULTS, resultsFile).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void pciWindowShowsDevicesBusesRegistersBytesAndDetail() throws Exception {
		assertTrue(view("window=pci&pane=index", SCAN).contains("Devices by bus"));
		String flat = view("window=pci&pane=top&view=flat", SCAN);
		assertTrue(flat, flat.contains("10D3 82574L Gigabit Network Connection") && flat.contains("Network controller Ethernet controller"));
		String tree = view("window=pci&pane=top&view=tree", SCAN);
		// The tree indents the device behind the bridge: 0:28:0 sits at 0em and 2:0:0 one level
		// deeper at 2em.
		assertTrue(tree, tree.contains("margin-left: 0em\">0:28:0") && tree.contains("margin-left: 2em\">2:0:0"));
		assertTrue(view("window=pci&pane=image", SCAN).contains("<li>bus 0<ul><li>0:28:0"));
		String registers = view("window=pci&pane=bottom&view=register&bdf=2:0:0", SCAN);
		assertTrue(registers, registers.contains("Command</a></td>\n<td>0406h") && registers.contains("Memory Base Address (CSR)")
				&& registers.contains("2:1 Memory Type = 0 (32-bit address)"));
		assertTrue(view("window=pci&pane=bottom&view=raw&bdf=2:0:0", SCAN).contains(">10D38086<"));
		// `regstart=4` and `regstop=5` select bytes 4–5 of the type 0 header, the Command
		// register, whose detail lists Bus Master Enable as 1.
		String detail = view("window=pci&pane=detail&type=header&address=0&bdf=2:0:0&regstart=4&regstop=5", SCAN);
		assertTrue(detail, detail.contains("<h2>Command") && detail.contains("Bus Master Enable</td>\n<td>1</td>"));
	}

	@Test
	public void pciWindowRefusesWithoutLicenceOrScan() throws Exception {
		assertTrue(view("window=pci&pane=index", "/no/such/scan.arbsys").contains("Filename passed does not exist."));
		// Clearing the stored information makes the same request with a valid scan refuse as not
		// activated.
		ArborServer.information(null);
		assertTrue(view("window=pci&pane=index", SCAN).contains("Arbor is not activated."));
	}

	@Test
	public void checkWritesTheRuleFileResultsAndRunRulesAddsTheStandardChecks() throws Exception {
		String answer = ArborServer.get("/command?action=check&reload=true&filename=" + enc(SCAN) + "&chkrulesfile=" + enc(RULES));
		// The results file is named after the scan and the rules file: "sample" + "_" +
		// "bridge_checks" + ".arbchk".
		assertTrue(answer, answer.contains("\"outputFile\":\"sample_bridge_checks.arbchk\""));
		String results = read("sample_bridge_checks.arbchk");
		assertTrue(results, results.contains("severity=\"warning\"") && results.contains("0:28:0 - Command 4h - SERR# Enable"));

		// With "runRules" set, loading a scan also runs the standard checks and the rules file on
		// its own, each into its own results file named after the diff scan.
		Files.write(ArborServer.USER_PROPERTIES.toPath(), "scan.options=runRules\n".getBytes(StandardCharsets.UTF_8));
		ArborServer.get("/command?action=getsysteminfo&reload=true&filename=" + enc(DIFF));
		assertTrue(read("sample_diff_standard_checks.arbchk").contains("name=\"notD0\""));
		assertTrue(read("sample_diff_bridge_checks.arbchk").contains("serrDisabled"));
	}

	@Test
	public void summaryGroupsTheCheckResults() throws Exception {
		Files.write(ArborServer.USER_PROPERTIES.toPath(), "scan.options=runRules\n".getBytes(StandardCharsets.UTF_8));
		// `reload=true` loads the scan again, so the check files are written under the "runRules"
		// option just set.
		assertTrue(view("window=summary&pane=index&reload=true", DIFF).contains("Check results"));
		String top = view("window=summary&pane=top", DIFF);
		// The order matters: the standard results grouped under PCI and then Memory, followed by a
		// section per rules file.
		assertTrue(top, top.matches("(?s).*<h3>PCI</h3>.*The function is not in the D0 power state.*<h3>Memory</h3>.*"
				+ "<h3>sample_diff_bridge_checks.arbchk</h3>.*SERR# Enable is 0.*"));
		assertTrue(view("window=summary&pane=detail", DIFF).contains("<td>notD0</td><td>valuematch</td><td>warning</td>"));
	}

	@Test
	public void diffMarksTheDeviceThatDiffersAndShowsBothSides() throws Exception {
		assertTrue(view("window=diff&pane=dlg", SCAN).contains("pane=dlgTop"));
		// The dialog suggests every device of the left scan as the comma-separated device list.
		assertTrue(view("window=diff&pane=dlgTop", SCAN).contains("name=\"devices\" size=\"60\" value=\"0:28:0,2:0:0\""));
		String both = "&filename_right=" + enc(DIFF) + "&devices=0:28:0,2:0:0";
		assertTrue(view("window=diff&pane=index" + both, SCAN).contains(DIFF));
		String top = view("window=diff&pane=top" + both, SCAN);
		// Splitting on the row start gives one more piece than there are rows, so minus 1 counts
		// two device rows, one per listed device.
		assertEquals(top, 2, top.split("<tr><td><span").length - 1);
		assertTrue(top, top.contains("<span class=\"Messages ok\">OK</span></td><td>0:28:0")
				&& top.contains("<span class=\"Messages diff\"></span></td><td>2:0:0"));
		String bottom = view("window=diff&pane=bottom&bdf=2:0:0&filename_right=" + enc(DIFF), SCAN);
		// The bottom pane shows the left scan and then the right one; the Control/Status value
		// differs between them, 2000h against 2003h.
		assertTrue(bottom, bottom.matches("(?s)<div class=\"left\".*Control/Status</td><td>2000h.*<div class=\"right\".*Control/Status</td><td>2003h.*"));
	}
}
