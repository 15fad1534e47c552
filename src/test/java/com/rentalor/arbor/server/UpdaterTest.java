/*
 * Runs the updater as a separate JVM and checks its two outcomes. In the first, it stops the
 * running test server, unpacks the zip into its own temp folder and brings a server back up on the
 * same port. In the second, it refuses a zip entry that points outside its folder and prints usage
 * when given no argument. The `updater` method builds the command line from the server's bootstrap
 * command, and `zip` writes a one-entry archive for each case.
 */
package com.rentalor.arbor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UpdaterTest {

	/** Updater in its own process, with the test server's properties file and its own temp folder. */
	private static ProcessBuilder updater(File tmp, String... args) throws Exception {
		// The last element of the bootstrap command is replaced by the updater's class name, so
		// the JVM options and classpath of the test server are reused as they stand.
		List<String> command = ArborServer.bootstrap().command();
		command.set(command.size() - 1, Updater.class.getName());
		// Inserted at index 1, right after the launcher, so the property is read as a JVM option
		// and not as a program argument; the updater then unpacks below this folder.
		command.add(1, "-Djava.io.tmpdir=" + tmp.getAbsolutePath());
		// Anything after the main class reaches the updater's `main` as its arguments; with no
		// `args` it gets none, which is the usage case.
		command.addAll(List.of(args));
		// Merging stderr into stdout lets one read collect every message the updater prints.
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/**
	 * Writes a zip in `RUN_DIR` holding one entry with the text "update". The entry name is
	 * written as given, so a name such as "../evil.txt" ends up in the archive unchanged.
	 */
	private static File zip(String name, String entry) throws Exception {
		ArborServer.RUN_DIR.mkdirs();
		File file = new File(ArborServer.RUN_DIR, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write("update".getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private static String run(ProcessBuilder builder) throws Exception {
		Process p = builder.start();
		// All output is read to end of stream before waiting, so a child that fills its output
		// pipe cannot block forever.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// `waitFor` with a timeout returns false if the child is still running after 60 seconds,
		// and that fails the test.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	@Test
	public void updateUnpacksTheZipAndRestartsTheServer() throws Exception {
		ArborServer.start();
		Process old = ArborServer.process();
		File tmp = new File(ArborServer.RUN_DIR, "update-tmp");
		Process update = updater(tmp, zip("update.zip", "a.txt").getAbsolutePath())
				.redirectOutput(new File(ArborServer.RUN_DIR, "updater.log")).start();
		try {
			// The old server process has to end on its own, which shows the updater stopped it.
			assertTrue(old.waitFor(60, TimeUnit.SECONDS));
			// The entry "a.txt" is expected under "arbor_temp" inside the temp folder given
			// through `java.io.tmpdir`, with the exact bytes that `zip` wrote.
			assertEquals("update", new String(Files.readAllBytes(new File(tmp, "arbor_temp/a.txt").toPath()), StandardCharsets.UTF_8));
			ArborServer.waitForPort(ArborServer.PORT);
			// The updater is still running after the new server listens; the finally block below
			// ends it so it does not outlive the test.
			assertTrue(update.isAlive());
			// read directly: ArborServer.get would start another server, the old one being gone
			try (InputStream in = new URL(ArborServer.BASE + "/html/index.html").openStream()) {
				String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(page, page.contains("Arbor 1.0"));
			}
		} finally {
			update.destroy();
			update.waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	public void updaterRefusesAnEntryOutsideItsFolderAndPrintsUsageWithoutArgument() throws Exception {
		File tmp = new File(ArborServer.RUN_DIR, "refuse-tmp");
		String out = run(updater(tmp, zip("evil.zip", "../evil.txt").getAbsolutePath()));
		assertTrue(out, out.contains("Zip entry is outside of the target folder: ../evil.txt"));
		// Nothing may be written for the refused entry, checked here at the path where the `..`
		// would have landed relative to the temp folder.
		assertFalse(new File(tmp, "evil.txt").exists());
		assertTrue(run(updater(tmp)).contains("You must supply the path to the update zip file as first argument"));
	}
}
