/*
 * Checks the served HTML page, then restarts the server through JettyStop and ArborServer.start.
 * The second test shows that a fresh start fills the reference caches and that a stop ends the
 * process with exit code 0.
 */
package com.rentalor.arbor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartStopJobsTest {

	@Test
	public void htmlPageShowsYearAndActivationButNothingOutsideItsFolder() throws Exception {
		// With no information file, the page shows the ACTIVATION_FIRST state.
		ArborServer.information(null);
		String page = ArborServer.get("/html/index.html");
		assertTrue(page, page.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		assertTrue(page, page.contains("Activation: ACTIVATION_FIRST"));
		// An encoded "../" path must not serve files outside the html folder.
		assertFalse(ArborServer.get("/html/..%2F..%2Fpom.xml").contains("<modelVersion>"));
	}

	@Test
	public void startLoadsReferenceDataAndJettyStopEndsTheServerWithExitCodeZero() throws Exception {
		// JettyStop runs in this process and gets this run's properties file through the system
		// property.
		System.setProperty("properties.file", ArborServer.PROPERTIES.getPath());
		stop();
		// a fresh server: only its start (CommandServlet loaded on startup) has filled the caches
		ArborServer.start();
		assertTrue(ArborServer.get("/refview?pane=top").contains("Type 0 Configuration Header"));
		assertEquals(0, stop());
	}

	/**
	 * Returns 0 when no server is alive. Otherwise it asserts that the process ends within 30
	 * seconds and returns its exit code.
	 */
	private int stop() throws Exception {
		if (ArborServer.process() == null || !ArborServer.process().isAlive()) return 0;
		JettyStop.main(new String[0]);
		assertTrue(ArborServer.process().waitFor(30, TimeUnit.SECONDS));
		return ArborServer.process().exitValue();
	}
}
