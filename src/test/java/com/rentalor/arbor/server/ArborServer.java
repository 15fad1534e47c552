package com.rentalor.arbor.server;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.ws.Endpoint;

import com.rentalor.arbor.stubs.LicenceServer;

/**
 * Test helper: the server started as the README starts it (Bootstrap, in its own process), with
 * the settings of test-arbor.properties, once for all tests.
 */
public class ArborServer {

	/** Free ports of this test run, so that runs side by side do not meet. */
	public static final int PORT = freePort(), KILL_PORT = freePort(), LICENCE_PORT = freePort();
	public static final String BASE = "http://127.0.0.1:" + PORT + "/arbor";
	/**
	 * Named after this JVM's process id, so runs side by side keep separate files.
	 */
	public static final File RUN_DIR = new File("target/test-run-" + ProcessHandle.current().pid());
	public static final File INFO_DIR = new File(RUN_DIR, "info");
	/** test-arbor.properties with this run's ports and folders: the server's -Dproperties.file. */
	public static final File PROPERTIES = new File(RUN_DIR, "arbor.properties");
	/** The user properties file of this run (scan.options, proxy); check results go to RUN_DIR/checkresults. */
	public static final File USER_PROPERTIES = new File(RUN_DIR, "user.properties");

	private static Process process;

	private static int freePort() {
		// Port 0 lets the system choose; the socket is closed at once so the server can bind the
		// port later.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static ProcessBuilder bootstrap() throws Exception {
		// Written once per run folder; later calls reuse it as it is.
		if (!PROPERTIES.exists()) {
			INFO_DIR.mkdirs();
			// Folder values become "/../" plus the run folder, e.g.
			// "/../target/test-run-123/info".
			String run = "/../" + RUN_DIR.getPath();
			Files.write(PROPERTIES.toPath(), (new String(Files.readAllBytes(Paths.get("target/test-classes/test-arbor.properties")), StandardCharsets.UTF_8)
					+ "\nportNumber=" + PORT + "\nkillPortNumber=" + KILL_PORT + "\ninformationPath=" + run + "/info\nformPath=" + run + "/forms"
					+ "\nserviceEndPoint=http://127.0.0.1:" + LICENCE_PORT + "/WebService.asmx"
					+ "\nuserProperties=" + USER_PROPERTIES.getPath() + "\ncheckResultsPath=" + run + "/checkresults\n").getBytes(StandardCharsets.UTF_8));
		}
		// The child runs on this JVM's class path, with stubs/dinkey on its native library path.
		return new ProcessBuilder("java", "-Dproperties.file=" + PROPERTIES.getAbsolutePath(),
				"-Djava.library.path=" + new File("stubs/dinkey").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), Bootstrap.class.getName())
				.redirectErrorStream(true);
	}

	public static synchronized void start() throws Exception {
		// One server serves all tests; only a dead or missing process is started again.
		if (process != null && process.isAlive()) return;
		process = bootstrap().redirectOutput(new File(RUN_DIR, "server.log")).start();
		waitForPort(PORT);
		// The hook reads the field at exit, so it destroys the last process started.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
	}

	/** Feedback the licence server stand-in received. */
	public static final File LICENCE_FEEDBACK = new File(RUN_DIR, "licence-feedback");
	private static List<Endpoint> licenceServer;

	/** Starts the licence server stand-in in this process on LICENCE_PORT (offering 2.0.0 and 2.1.0). */
	public static synchronized void startLicenceServer() {
		if (licenceServer == null)
			licenceServer = LicenceServer.start(new String[] { String.valueOf(LICENCE_PORT), "2.0.0", "2.1.0",
					"http://127.0.0.1/arbor-2.0.0.zip", "http://127.0.0.1/decode-2.1.0.zip", LICENCE_FEEDBACK.getPath() });
	}

	/** Stops the stand-in: the server's licence calls then meet a network error. */
	public static synchronized void stopLicenceServer() {
		if (licenceServer != null) licenceServer.forEach(Endpoint::stop);
		licenceServer = null;
	}

	public static Process process() {
		return process;
	}

	public static void waitForPort(int port) throws Exception {
		// 300 tries at 100 ms each give the server about 30 seconds to listen.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	/** Writes the information file the servlets read (null deletes it). */
	public static void information(String xml) throws Exception {
		File file = new File(INFO_DIR, "information.xml");
		if (xml == null) file.delete();
		else Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	public static String get(String pathAndQuery) throws Exception {
		return request(pathAndQuery, null);
	}

	public static String post(String path, String form) throws Exception {
		return request(path, form);
	}

	private static String request(String path, String form) throws Exception {
		// Any request starts the server first if it is not running.
		start();
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = c.getOutputStream()) {
				os.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Status 400 and up reads the error stream, so tests can check error pages. A missing body
		// gives "".
		InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try (InputStream in = is) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String log() throws Exception {
		return new String(Files.readAllBytes(new File(RUN_DIR, "server.log").toPath()), StandardCharsets.UTF_8);
	}
}
