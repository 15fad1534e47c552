package com.rentalor.arbor.servlets;

import static org.junit.Assert.assertTrue;

import com.rentalor.arbor.server.ArborServer;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;

/** J22: a check script debugged against a scan. */
public class ScriptDebugJobTest {

	static final String SCAN = new File("src/test/resources/scans/sample.arbsys").getAbsolutePath();

	private static String debug(String script, String scan) throws Exception {
		return ArborServer.post("/scriptdebug", "script=" + URLEncoder.encode(script, "UTF-8")
				+ (scan == null ? "" : "&filename=" + URLEncoder.encode(scan, "UTF-8")));
	}

	@Test
	public void scriptAnswersItsOutputAndTheScansCheckResults() throws Exception {
		String page = debug("var ranges = system.getMemoryList().size();", SCAN);
		assertTrue(page, page.contains("<pre>Success</pre>") && page.contains("&lt;scan file=&quot;sample.arbsys&quot;")
				&& page.contains("&lt;check-results"));
		String error = debug("var = ;", SCAN);
		assertTrue(error, error.contains("Expected ident but found ="));
		String noScan = debug("var ranges = 1;", null);
		assertTrue(noScan, noScan.contains("<pre>Success</pre>") && !noScan.contains("Check results"));
	}
}
