/*
 * Covers the reference data. The tests check that reload fills the caches the reference view
 * reads, that the "build" command rewrites the shipped XML identically and refreshes the three
 * encrypted .dat files, and that the builder's `main` run from a properties file drops a missing
 * capability file and encrypts the private inputs. They also check the reference view panes and
 * the import of a pci.ids file into the vendor and device XML. The build test restores the shipped
 * files afterwards, whatever the outcome.
 */
package com.rentalor.arbor.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentalor.arbor.builder.ArborBuilder;
import com.rentalor.arbor.dao.VendorDeviceLoader;
import com.rentalor.arbor.domain.PCIVendor;
import com.rentalor.arbor.server.ArborServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;

/** Reload, build, the reference view and the pci.ids import. */
public class ReferenceDataJobsTest {

	/**
	 * Relative to the working folder the tests run from; the build reads and writes here.
	 */
	private static final File XML = new File("app/xml");

	@Test
	public void reloadFillsTheCachesTheReferenceViewShows() throws Exception {
		String reply = ArborServer.get("/command?action=reload");
		assertTrue(reply, Pattern.compile("Reloaded in: \\d+ ms").matcher(reply).find());
		String top = ArborServer.get("/refview?pane=top");
		for (String name : new String[] { "Type 1 Configuration Header", "PCI Express", "Advanced Error Reporting" })
			assertTrue(top, top.contains(name));
	}

	/** The shipped pciAll.xml and PCI_Company_Device.xml are the build's own output, so a build leaves them as they are. */
	@Test
	public void buildWritesTheShippedFilesAndTheirEncryptedCopies() throws Exception {
		File all = new File(XML, "pciAll.xml"), companies = new File(XML, "PCI_Company_Device.xml");
		byte[] allBefore = Files.readAllBytes(all.toPath()), companiesBefore = Files.readAllBytes(companies.toPath());
		// One second before the build, so a modification time rounded down by the file system
		// still counts as written by this build.
		long start = System.currentTimeMillis() - 1000;
		try {
			assertTrue(ArborServer.get("/command?action=build").contains("Done Kemosabe"));
			// Byte-for-byte equality shows the build reproduced the shipped files exactly.
			assertArrayEquals(allBefore, Files.readAllBytes(all.toPath()));
			assertArrayEquals(companiesBefore, Files.readAllBytes(companies.toPath()));
			for (String dat : new String[] { "mns12345asd2.dat", "oki91qasdfr123.dat", "j24598a4esxaw.dat" })
				assertTrue(dat, new File(XML, dat).lastModified() >= start);
		} finally {
			// Puts the original bytes back even after a failed assertion, so a broken build cannot
			// leave altered shipped files for later tests.
			Files.write(all.toPath(), allBefore);
			Files.write(companies.toPath(), companiesBefore);
		}
	}

	@Test
	public void builderMainSkipsAMissingCapabilityAndEncryptsThePrivateFiles() throws Exception {
		Path tmp = Files.createTempDirectory("arbor-build");
		Path xml = Files.createDirectories(tmp.resolve("xml"));
		// Copies the inputs into a private folder without the .dat outputs and without the file
		// for capability 05, so the builder has to cope with a missing capability.
		for (File f : XML.listFiles())
			if (!f.getName().endsWith(".dat") && !f.getName().equals("pcicap05h.xml")) Files.copy(f.toPath(), xml.resolve(f.getName()));
		Files.write(Files.createDirectories(tmp.resolve("decode-in")).resolve("a.arbdec"), "<arbdec/>".getBytes(StandardCharsets.UTF_8));
		Files.write(Files.createDirectories(tmp.resolve("data-in")).resolve("a.arbref"), "<arbref/>".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(tmp.resolve("decode"));
		Files.createDirectories(tmp.resolve("data"));
		Path properties = tmp.resolve("arbor.properties");
		// Every input and output directory points into the temp folder, so the builder touches
		// nothing shipped.
		Files.write(properties, ("pciInputDirectory=" + xml + "\nencryptedDataFilePath=" + xml + "\ndecodeInputDirectory=" + tmp.resolve("decode-in")
				+ "\ndecodeOutputDirectory=" + tmp.resolve("decode") + "\ndataInputDirectory=" + tmp.resolve("data-in")
				+ "\ndataOutputDirectory=" + tmp.resolve("data") + "\n").getBytes(StandardCharsets.UTF_8));
		Process process = new ProcessBuilder("java", "-Dproperties.file=" + properties, "-cp", System.getProperty("java.class.path"),
				ArborBuilder.class.getName()).redirectErrorStream(true).redirectOutput(tmp.resolve("out.log").toFile()).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));

		String all = new String(Files.readAllBytes(xml.resolve("pciAll.xml")), StandardCharsets.UTF_8);
		assertFalse(all.contains("<capability id=\"05\">"));
		// Capability 10 is still present and the document ends with its closing tags, which shows
		// the build completed despite the missing file.
		assertTrue(all.contains("<capability id=\"10\">") && all.endsWith("\t</pci>\n</reference>\n"));
		// The three .dat files were removed before the run, so three found here were all written
		// by it.
		assertEquals(3, xml.toFile().list((d, n) -> n.endsWith(".dat")).length);
		// Each of the one-file decode and data inputs yields one file in its output folder.
		assertEquals(1, tmp.resolve("decode").toFile().list().length);
		assertEquals(1, tmp.resolve("data").toFile().list().length);
	}

	@Test
	public void referenceViewShowsHeadersCapabilitiesAndRegisters() throws Exception {
		assertTrue(ArborServer.get("/refview?pane=index").contains("refview?pane=top"));
		String top = ArborServer.get("/refview?pane=top");
		// The top pane links capabilities and extended capabilities by hex id, with "&amp;" as the
		// escaped separator in the page.
		assertTrue(top, top.contains("type=cap&amp;id=05") && top.contains("type=ecap&amp;id=FFFF") && top.contains("version=p64"));
		String header = ArborServer.get("/refview?pane=grid&type=header&id=0");
		assertTrue(header, header.contains("<td>10h-13h</td>") && header.contains("Base Address Register 0"));
		assertTrue(ArborServer.get("/refview?pane=grid&type=cap&id=10").contains("Link Capabilities"));
		String unknown = ArborServer.get("/refview?pane=grid&type=cap&id=99");
		// An unknown capability id still shows the generic Next Capability Pointer, but nothing
		// specific to a known capability such as Message Control.
		assertTrue(unknown, unknown.contains("Next Capability Pointer") && !unknown.contains("Message Control"));
		// Byte 62 is 3Eh of the type 1 header, the Bridge Control register, whose bit 6 is
		// Secondary Bus Reset.
		String detail = ArborServer.get("/refview?pane=detail&type=header&id=1&regstart=62");
		assertTrue(detail, detail.contains("Bridge Control") && detail.contains("<td>6</td><td>Secondary Bus Reset</td>"));
	}

	@Test
	public void pciIdsImportWritesVendorsAndDevicesWithoutSubsystems() throws Exception {
		File target = File.createTempFile("companies", ".xml");
		new VendorDeviceLoader().updateFromSigFile("app/xml/pci.ids", target.getPath());
		// Reloads the written file, so the check covers what the import wrote; the map keys and
		// device ids are upper-case hex.
		Map<String, PCIVendor> vendors = new VendorDeviceLoader().load(target.getPath(), false);
		assertEquals("440FX - 82441FX PMC [Natoma]", vendors.get("8086").getDeviceById("1237").getName());
		assertEquals("Virtio network device", vendors.get("1AF4").getDeviceById("1000").getName());
		// "\t\t1af4 0001  Virtio network device" is a subsystem of 1af4:1000, not a device 1af4 of Red Hat
		assertNull(vendors.get("1AF4").getDeviceById("1AF4"));
	}
}
