package com.rentalor.arbor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartStopJobsTest {

	@Test
	public void startServesPages() throws Exception {
		String page = ArborServer.get("/html/index.html");
		assertTrue(page, page.contains("Arbor 1.0"));
	}

	@Test
	public void htmlPageShowsYearAndActivationButNothingOutsideItsFolder() throws Exception {
		ArborServer.information(null);
		String page = ArborServer.get("/html/index.html");
		assertTrue(page, page.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		assertTrue(page, page.contains("Activation: ACTIVATION_FIRST"));
		assertFalse(ArborServer.get("/html/..%2F..%2Fpom.xml").contains("<modelVersion>"));
	}

	@Test
	public void jettyStopEndsTheServerWithExitCodeZero() throws Exception {
		ArborServer.start();
		System.setProperty("properties.file", ArborServer.PROPERTIES.getPath());
		JettyStop.main(new String[0]);
		assertTrue(ArborServer.process().waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, ArborServer.process().exitValue());
	}
}
