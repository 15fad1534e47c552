/*
 * Posts a check script to the script debugger and checks its page. The `debug` method URL-encodes
 * the script and adds the scan path only when one is given. The test covers a script that adds
 * findings for the devices it matches, a script with a syntax error, and a script run with no
 * scan, which must succeed without check results.
 */
package com.rentalor.arbor.servlets;

import static org.junit.Assert.assertTrue;

import com.rentalor.arbor.server.ArborServer;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;

/** A check script debugged against a scan. */
public class ScriptDebugJobTest {

	static final String SCAN = new File("src/test/resources/scans/sample.arbsys").getAbsolutePath();

	private static String debug(String script, String scan) throws Exception {
		return ArborServer.post("/scriptdebug", "script=" + URLEncoder.encode(script, "UTF-8")
				+ (scan == null ? "" : "&filename=" + URLEncoder.encode(scan, "UTF-8")));
	}

	@Test
	public void scriptAnswersItsOutputAndItsFindingsOnEachDevice() throws Exception {
		// runs once per device as bdf; 2:0:0 has IO Space clear in its Command register, 0:28:0 has it set
		String page = debug("if (Scripting.getDeviceList(system).contains(bdf) && Scripting.getRawFieldValue(bdf, 4, 5, 0, 0) == 0) {"
				+ " var r = Scripting.newPciResult(); r.setTitle(bdf.getId() + ' - IO Space off'); r.setRegStart('4h'); r.setRegStop('5h');"
				+ " Scripting.addResult(r); }", SCAN);
		// The page shows the scan element HTML-escaped and carries a finding only for 2:0:0, so
		// the script's condition decided per device.
		assertTrue(page, page.contains("<pre>Success</pre>") && page.contains("&lt;scan file=&quot;sample.arbsys&quot;")
				&& page.contains("2:0:0 - IO Space off") && !page.contains("0:28:0"));
		String error = debug("var = ;", SCAN);
		// The parser's own message for the syntax error reaches the page.
		assertTrue(error, error.contains("Expected ident but found ="));
		String noScan = debug("var ranges = 1;", null);
		// Without a scan the script still runs, and no check results section appears.
		assertTrue(noScan, noScan.contains("<pre>Success</pre>") && !noScan.contains("Check results"));
	}
}
