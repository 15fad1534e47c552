/*
 * Drives the licence commands of the running server against a local licence server. Before each
 * test both servers are started. Each test then stores a crafted licence through `information`, or
 * clears it with `null`, and reads the JSON reply of a `/command` action. The tests cover status
 * per activation type, refused and unreachable activation calls, the dongle path, version lookup,
 * proxy setup, feedback delivery and the generated SOAP sample clients, some of which run in child
 * JVMs through `java`.
 */
package com.rentalor.arbor.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentalor.arbor.domain.ArborEnumerations.ActivationTypeEnumeration;
import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.server.ArborServer;
import com.rentalor.arbor.services.remote.WebServiceSoap_WebServiceSoap12_Client;
import com.rentalor.arbor.services.remote.WebServiceSoap_WebServiceSoap_Client;
import com.rentalor.arbor.utils.Proxy;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/** Licence status, activation, dongle, version, proxy, feedback and SOAP clients. */
public class LicenceJobsTest {

	/**
	 * Base address of the local licence server's web service; the proxy test and the SOAP clients
	 * append ".asmx" or "12.asmx" to it.
	 */
	private static final String END_POINT = "http://127.0.0.1:" + ArborServer.LICENCE_PORT + "/WebService";
	/**
	 * One hour in milliseconds, used below to shift trial and clock dates.
	 */
	private static final long HOUR = 3600000L;

	@Before
	public void serversUp() throws Exception {
		ArborServer.start();
		ArborServer.startLicenceServer();
	}

	@Test
	public void statusOfAFreshInstallAndOfEachLicence() throws Exception {
		// With no stored information, the first status call answers STATUS_FIRST and the second
		// STATUS_NONE, so the first call changes the stored state; the two calls must stay in this
		// order.
		ArborServer.information(null);
		assertTrue(command("status").contains("\"STATUS_FIRST\""));
		assertTrue(command("status").contains("\"STATUS_NONE\""));
		information(licence(ActivationTypeEnumeration.ACTIVATION_FULL));
		assertTrue(command("status").contains("\"STATUS_FULL\""));
		ArborInformation trial = licence(ActivationTypeEnumeration.ACTIVATION_TRIAL);
		// A trial activated 5 days ago reports 25 days left, which fits a 30-day trial: 30 − 5 =
		// 25.
		trial.setTrialActivationDate(new Date(System.currentTimeMillis() - 5 * 24 * HOUR));
		information(trial);
		String reply = command("status");
		assertTrue(reply, reply.contains("\"STATUS_TRIAL\"") && reply.contains("\"daysLeft\":25"));
		// Forty days back is past that period, so the same trial reads as expired.
		trial.setTrialActivationDate(new Date(System.currentTimeMillis() - 40 * 24 * HOUR));
		information(trial);
		assertTrue(command("status").contains("\"STATUS_EXPIRED\""));
		// A clock check 48 hours after the recorded system clock counts as clock drift and
		// outranks the expiry, giving STATUS_ERROR with the advice to fix the local time.
		trial.setLastClockCheck(new Date(trial.getLastSystemClock() + 48 * HOUR));
		information(trial);
		reply = command("status");
		assertTrue(reply, reply.contains("\"STATUS_ERROR\"") && reply.contains("fix your local system time"));
		// No dongle is attached while the tests run, so a dongle licence reports the dongle as
		// missing.
		information(licence(ActivationTypeEnumeration.ACTIVATION_DONGLE));
		assertTrue(command("status").contains("\"STATUS_DONGLE_MISSING\""));
	}

	@Test
	public void licenceServerRefusesARefusedValidateEndsTheActivationAndStoppedIsANetworkError() throws Exception {
		// The local licence server refuses every activation, so both activation actions fail and
		// the status stays NONE afterwards.
		information(licence(ActivationTypeEnumeration.ACTIVATION_NONE));
		for (String action : new String[] { "fullactivate&machinekey=MK-1&licensekey=LK-1", "trialactivate" })
			assertTrue(command(action).contains("\"STATUS_ERROR\",\"message\":\"Activation refused"));
		assertTrue(command("status").contains("\"STATUS_NONE\""));
		information(licence(ActivationTypeEnumeration.ACTIVATION_FULL));
		// A refused deactivate leaves the full licence in place, as the next status shows.
		assertTrue(command("deactivate").contains("\"STATUS_ERROR\",\"message\":\"Activation refused"));
		assertTrue(command("status").contains("\"STATUS_FULL\""));
		// With the licence server down, every remote action answers STATUS_NETWORK_ERROR instead
		// of a refusal, and the stored licence is kept; the finally block restarts the server for
		// the steps and tests that follow.
		ArborServer.stopLicenceServer();
		try {
			for (String action : new String[] { "fullactivate&machinekey=MK-1&licensekey=LK-1", "trialactivate", "validate", "deactivate" })
				assertTrue(action, command(action).contains("\"STATUS_NETWORK_ERROR\""));
			assertTrue(command("status").contains("\"STATUS_FULL\""));
		} finally {
			ArborServer.startLicenceServer();
		}
		// The PCI view is the probe for the licence: while the licence is FULL it opens, and after
		// a refused validate drops the status to NONE it answers "Arbor is not activated.".
		String pciIndex = "/sysview?window=pci&pane=index&filename=" + URLEncoder.encode(PciSysViewJobsTest.SCAN, "UTF-8");
		assertFalse(ArborServer.get(pciIndex).contains("Arbor is not activated."));
		assertTrue(command("validate").contains("\"STATUS_ERROR\",\"message\":\"Activation refused"));
		assertTrue(command("status").contains("\"STATUS_NONE\""));
		assertTrue(ArborServer.get(pciIndex).contains("Arbor is not activated."));
	}

	@Test
	public void dongleActivationFindsNoDongleAndTheServerStaysUp() throws Exception {
		information(licence(ActivationTypeEnumeration.ACTIVATION_NONE));
		assertTrue(command("dongleactivate").contains("Error reading dongle."));
		// The failed dongle read must not take the server process down.
		assertTrue(ArborServer.process().isAlive());
		assertTrue(command("status").contains("\"STATUS_NONE\""));
	}

	@Test
	public void latestVersionShowsTheLicenceServersBesideTheCurrentOnes() throws Exception {
		// The reply is XML; it pairs the licence server's newest versions with the installed 1.0.0
		// ones and flags an app update because 2.0.0 is newer.
		String xml = command("latestversion");
		for (String part : new String[] { "<appVersion>2.0.0</appVersion>", "<decodeVersion>2.1.0</decodeVersion>",
				"<appVersionUrl>http://127.0.0.1/arbor-2.0.0.zip</appVersionUrl>", "<currentAppVersion>1.0.0</currentAppVersion>",
				"<currentDecodeVersion>1.0.0</currentDecodeVersion>", "<appVersionUpdate>true</appVersionUpdate>" })
			assertTrue(xml, xml.contains(part));
	}

	@Test
	public void proxySetupTestsTheConnectionAndDetectionFindsDirect() throws Exception {
		// First with an explicit DIRECT setting and then with no parameters; both must reach the
		// licence server and report success.
		assertTrue(command("setupProxy&host=none&port=0&type=DIRECT&desc=none").contains("\"success\""));
		assertTrue(command("setupProxy").contains("\"success\""));
		assertTrue(command("autoProxy").contains("'desc':'DIRECT'"));
		// The `Proxy` main run as a user would, against the service address, must also detect a
		// direct connection.
		assertTrue(java(Proxy.class, END_POINT + ".asmx").contains("'desc':'DIRECT'"));
		ArborServer.stopLicenceServer();
		try {
			// Once the licence server is stopped, the connection test behind `setupProxy` fails.
			assertTrue(command("setupProxy").contains("\"failure\""));
		} finally {
			ArborServer.startLicenceServer();
		}
	}

	@Test
	public void feedbackIsSavedSentAndDeleted() throws Exception {
		File forms = new File(ArborServer.RUN_DIR, "forms");
		forms.mkdirs();
		// The nanosecond suffix makes the comment unique, so only the file from this run can match
		// below; spaces become '+' for the form body.
		String comment = "Register 0x10 looks wrong " + System.nanoTime();
		String reply = ArborServer.post("/form", "view=SysView&bdf=00%3A1f.3&comment=" + comment.replace(' ', '+') + "&email=user%40example.com&filename=scan.arbsys");
		assertEquals("Thank You.  Your feedback has been sent to Brightfield.", reply);
		// The forms folder is empty once the reply comes back, so the saved copy is removed after
		// sending.
		assertEquals(0, forms.list().length);
		boolean received = false;
		// The licence server writes each received feedback into `LICENCE_FEEDBACK`; one of those
		// files must carry this run's comment element.
		for (File file : ArborServer.LICENCE_FEEDBACK.listFiles())
			received |= new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<comment>" + comment + "</comment>");
		assertTrue(received);
	}

	@Test
	public void soapSampleClientsCallEveryOperation() throws Exception {
		// Each sample client runs in its own JVM, one against the SOAP 1.1 WSDL and one against
		// the SOAP 1.2 WSDL, and must print a result for each of the four operations without any
		// exception.
		for (String out : new String[] { java(WebServiceSoap_WebServiceSoap_Client.class, END_POINT + ".asmx?wsdl"),
				java(WebServiceSoap_WebServiceSoap12_Client.class, END_POINT + "12.asmx?wsdl") }) {
			assertTrue(out, out.contains("sendFeedback.result=Feedback received"));
			for (String operation : new String[] { "validateSoftware", "getAdvertisement", "getVersion" })
				assertTrue(out, out.contains(operation + ".result=com.rentalor.arbor.services.remote."));
			assertFalse(out, out.contains("Exception"));
		}
	}

	private static String command(String action) throws Exception {
		return ArborServer.get("/command?action=" + action);
	}

	/** A licence of the test's own: machine key MK-1 and a clock reading without drift. */
	private static ArborInformation licence(ActivationTypeEnumeration type) {
		ArborInformation information = new ArborInformation();
		information.setActivationType(type);
		information.setMachineKey("MK-1");
		information.setLastSystemClock(System.currentTimeMillis());
		information.setLastClockCheck(new Date(information.getLastSystemClock()));
		return information;
	}

	private static void information(ArborInformation information) throws Exception {
		// The licence is serialised with XStream's StAX driver, and the resulting XML is what
		// `ArborServer.information` stores.
		ArborServer.information(new XStream(new StaxDriver()).toXML(information));
	}

	/** Output of a main run as a user runs it, in its own JVM. */
	private static String java(Class<?> main, String argument) throws Exception {
		// Same classpath as the tests. stderr is merged so exception traces show up in the checked
		// output, and the exit code must be 0. This `waitFor` has no timeout.
		Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), main.getName(), argument)
				.redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, process.waitFor());
		return out;
	}
}
