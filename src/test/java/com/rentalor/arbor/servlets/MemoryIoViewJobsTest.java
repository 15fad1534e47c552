/*
 * Checks the memory, IO and NVMe windows of the system view against two sample scans while a full
 * licence is stored. The `view` method sends the query to "/sysview" with the scan's URL-encoded
 * path as the filename. The test covers the index, flat and tree panes, then the register, raw and
 * detail panes of a memory range and an IO range.
 */
package com.rentalor.arbor.servlets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentalor.arbor.server.ArborServer;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;

/** The memory, IO and NVMe windows of the system view, with decoded registers and their detail. */
public class MemoryIoViewJobsTest {

	/**
	 * Absolute paths, because they travel as the filename parameter to the server; `GROUPS` is the
	 * scan whose ranges carry group headings for the tree view.
	 */
	static final String SCAN = new File("src/test/resources/scans/sample.arbsys").getAbsolutePath();
	static final String GROUPS = new File("src/test/resources/scans/groups.arbsys").getAbsolutePath();

	@Before
	public void licensed() throws Exception {
		ArborServer.start();
		// A full activation is stored before each test; without it the views answer that Arbor is
		// not activated.
		ArborServer.information("<com.rentalor.arbor.domain.ArborInformation><activationType>ACTIVATION_FULL</activationType>"
				+ "<featuresEnabled>7FF</featuresEnabled></com.rentalor.arbor.domain.ArborInformation>");
	}

	private static String view(String query, String scan) throws Exception {
		return ArborServer.get("/sysview?" + query + "&filename=" + URLEncoder.encode(scan, "UTF-8"));
	}

	@Test
	public void memoryIoAndNvmeWindowsShowRangesRegistersBytesAndDetail() throws Exception {
		assertTrue(view("window=memory&pane=index", SCAN).contains("Ranges by group"));
		String memory = view("window=memory&pane=top&view=flat", SCAN);
		// The flat memory list shows HPET but not NVMe, whose controller is listed in its own
		// window on the next line.
		assertTrue(memory, memory.contains("<td>HPET</td>") && !memory.contains("NVMe"));
		assertTrue(view("window=nvme&pane=top&view=flat", SCAN).contains("<td>NVMe Controller</td>"));
		assertTrue(view("window=io&pane=index", SCAN).contains("Ranges by group"));
		assertTrue(view("window=io&pane=top&view=flat", SCAN).contains("<td>0CF8h</td>"));
		String tree = view("window=memory&pane=top&view=tree", GROUPS);
		// The exact markup, with newlines and a two-space indent, is checked: group heading, group
		// description, then the range with its start address.
		assertTrue(tree, tree.contains("<h3>Timers</h3>\n<p>Platform timers</p>\n<ul>\n  <li>HPET FED00000h"));
		assertTrue(view("window=io&pane=top&view=tree", GROUPS).contains("<h3>Configuration ports</h3>"));

		// "%21" is the URL encoding of "!", so the id reaches the server as "hpet!memory.raw..0".
		String registers = view("window=memoryio&pane=bottom&type=memory&view=register&id=hpet%21memory.raw..0", SCAN);
		assertTrue(registers, registers.contains("<div>General Configuration</div><div style='color:blue;' class='register_value'>00 00 00 00 00 00 00 03</div>")
				&& registers.contains("<div>Timer 0 Comparator Value</div>"));
		String io = view("window=memoryio&pane=bottom&type=io&view=register&id=cf8%21io.0", SCAN);
		assertTrue(io, io.contains("<div>CONFIG_ADDRESS (CF8h)</div><div style='color:blue;' class='register_value'>80 00 00 00</div>"));
		// The raw view shows the range's plain bytes, unlike the register view above, which groups
		// them per decoded register.
		assertTrue(view("window=memoryio&pane=bottom&type=io&view=raw&id=cf8%21io.0", SCAN).contains("class='register_value'>01 54 80 86<"));
		// Register bytes 256 to 263 are the eight bytes at 100h–107h of the HPET range, whose
		// detail lists the interrupt type field with its two values.
		String detail = view("window=memoryio&pane=detail&type=memory&id=hpet%21memory.raw..0&regstart=256&regstop=263", SCAN);
		assertTrue(detail, detail.contains("<td>Interrupt Type</td>\n<td>0</td>\n<td><br><b>0: Edge</b><br>1: Level"));
		assertFalse(view("window=memoryio&pane=detail&type=io&id=cf8%21io.0&regstart=0&regstop=3", SCAN).contains("Error"));
	}
}
