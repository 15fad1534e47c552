/*
 * Runs the check engine directly on a one-device system built in memory. The `system` method
 * builds a device whose header marks bytes 40h and 41h as reserved and sets only 40h to a non-zero
 * value. `written` finds each results file through the web configuration bean, records it for
 * deletion after the test and loads its results. One test checks the standard reserved-byte rule
 * and its severity; the other checks a rules file of three scripts that fail, find and pass.
 */
package com.rentalor.arbor.utils;

import static org.junit.Assert.assertEquals;

import com.rentalor.arbor.dao.CheckFilesManager;
import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborCheckRule;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.BaseDevice;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.domain.PCIDevice;
import com.rentalor.arbor.domain.PCIVendor;
import com.rentalor.arbor.domain.PCIVendorDevice;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.WebFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The check engine on a one-device system: rule severities, and scripts that find, pass or fail. */
public class ArborCheckEngineTest {

	/**
	 * Files the tests produce; `deleteResults` removes them after each test so the next one starts
	 * without old results.
	 */
	private final List<File> written = new ArrayList<File>();

	private ArborSystem system() {
		// Device at bus 0, device 3, function 0, with all 256 configuration bytes set to "00"
		// before one is changed.
		PCIDevice device = new PCIDevice(0, 3, 0);
		for (int i = 0; i < 256; i++) device.setByte(i, "00");
		device.setByte(0x40, "05"); // reserved byte, not zero; 41h stays zero
		device.setVendor(new PCIVendor("1234", "Test"));
		device.setVendorDevice(new PCIVendorDevice("0001", "Test device"));
		DecodeDescriptor header = new DecodeDescriptor("0", "pci", "header");
		// Both one-byte registers use the "reserved" check, so only the value of each byte decides
		// whether it is reported.
		for (int start : new int[] { 0x40, 0x41 }) {
			ArborRegister register = new ArborRegister(start, start);
			register.setUseChecks("reserved");
			header.addArborRegister(register);
		}
		device.setHeaderDescriptor(header);
		List<BaseDevice> devices = new ArrayList<BaseDevice>();
		devices.add(device);
		ArborSystem system = new ArborSystem();
		system.getPci().setDevices(devices);
		return system;
	}

	private List<ArborCheckResult> written(String resultsFile) {
		WebConfigurationModel configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration");
		// The results file sits at the doc dir joined with the check results path from the
		// configuration bean.
		written.add(new File(configuration.getDocDir() + configuration.getCheckResultsPath(), resultsFile));
		return new CheckFilesManager().loadCheckResultsFile(null, resultsFile).getResults();
	}

	@After
	public void deleteResults() {
		for (File f : written) f.delete();
	}

	@Test
	public void standardRulesReportNonZeroReservedBytesWithTheRuleSeverity() throws Exception {
		PCIConfigSpace configSpace = new PCIConfigSpace();
		ArborCheckRule reserved = new ArborCheckRule("reserved", "reserved");
		reserved.setSeverity("warning");
		configSpace.addCheck(reserved);

		ArborCheckEngine engine = new ArborCheckEngine(true, false);
		// The result name comes from the scan name without its extension plus
		// "_standard_checks.arbchk".
		String resultsFile = engine.createCheckResults(system(), configSpace, "engine-test.arbsys", null);

		assertEquals("engine-test_standard_checks.arbchk", resultsFile);
		List<ArborCheckResult> results = written(resultsFile);
		// Only 40h is reported, because 41h is zero.
		assertEquals(1, results.size());
		assertEquals("40h", results.get(0).getRegStart());
		// The severity is the one set on the rule.
		assertEquals(ArborCheckResult.ErrorSeverity.warning, results.get(0).getSeverity());
		// The id joins bus, device and function with the descriptor id "header" and the register
		// start and stop in decimal: 0_3_0, then header, then 64_64, where 64 is 40h.
		assertEquals("0_3_0_header__64_64", results.get(0).getId());
	}

	@Test
	public void ruleFileScriptsThatFindPassOrFail() throws Exception {
		File rules = new File("target/engine-test-rules.arbdec");
		written.add(rules);
		String find = "var d = Scripting.getDeviceList(system).get(0);"
				+ " if (Scripting.getHeaderFieldValue(d, 64, 64, 0, 7) != 0) { var r = Scripting.newPciResult();"
				+ " r.setBdf(d.getId()); r.setAddress(\"0\"); r.setRegStart(\"40h\"); r.setSeverity(\"illegal\");"
				+ " r.setDescription(\"byte 40h is \" + Scripting.getHeaderFieldValue(d, 64, 64, 0, 7)); Scripting.addResult(r); }";
		// Byte 41h is zero, so this script adds nothing.
		String pass = "if (Scripting.getHeaderFieldValue(Scripting.getDeviceList(system).get(0), 65, 65, 0, 7) != 0) Scripting.addResult(Scripting.newPciResult());";
		Files.write(rules.toPath(), ("<arbdec><checks>"
				+ "<check name='broken' type='script' severity='warning'><script>this is not javascript(</script></check>"
				+ "<check name='finds' type='script' severity='warning'><script>" + find + "</script></check>"
				+ "<check name='passes' type='script'><script>" + pass + "</script></check>"
				+ "</checks></arbdec>").getBytes(StandardCharsets.UTF_8));

		ArborCheckEngine engine = new ArborCheckEngine(true, true);
		String resultsFile = engine.createCheckResults(system(), new PCIConfigSpace(), "engine-test.arbsys", rules.getPath());

		// With a rules file, the name is the scan base plus "_" plus the rules file base.
		assertEquals("engine-test_engine-test-rules.arbchk", resultsFile);
		List<ArborCheckResult> results = written(resultsFile);
		assertEquals(1, results.size());
		assertEquals("byte 40h is 5", results.get(0).getDescription());
		// The severity set by the script ("illegal") wins over the check's "warning".
		assertEquals(ArborCheckResult.ErrorSeverity.illegal, results.get(0).getSeverity());
		assertEquals("0_3_0_header__64_64", results.get(0).getId());
	}
}
