package com.rentalor.arbor.server;

import static org.junit.Assert.assertTrue;

import com.rentalor.arbor.dao.InformationLoader;
import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.domain.WebConfigurationModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** A maintenance pass (it waits a minute before its first) sends saved feedback and asks the command servlet for the status. */
public class MaintenanceJobTest {

	@Test(timeout = 120000)
	public void savedFeedbackIsSentAndStatusRequested() throws Exception {
		ArborServer.start();
		ArborServer.startLicenceServer();
		// A folder of its own, so the server's info and forms folders are left alone.
		File dir = new File(ArborServer.RUN_DIR, "maintenance"), forms = new File(dir, "forms"), saved = new File(forms, "saved.xml");
		String information = new File(dir, "info/information.xml").getPath();
		forms.mkdirs();
		new File(dir, "info").mkdirs();
		Files.write(saved.toPath(), "<feedback><comment>saved offline</comment></feedback>".getBytes(StandardCharsets.UTF_8));
		ArborInformation info = new ArborInformation();
		info.setMachineKey("MK-1");
		// The pass needs an information file that holds a machine key.
		new InformationLoader().saveInformation(info, information, false);

		WebConfigurationModel configuration = new WebConfigurationModel();
		configuration.setAppDir(dir.getPath());
		configuration.setInformationPath("/info");
		configuration.setFormPath("/forms");
		configuration.setEncryptedFiles(false);
		configuration.setServiceEndPoint("http://127.0.0.1:" + ArborServer.LICENCE_PORT + "/WebService.asmx");
		configuration.setCurrentVersion("1.0.0");
		configuration.setPortNumber(ArborServer.PORT);
		configuration.setContextPath("/arbor");
		configuration.setRunFrequency(2);
		MaintenanceThread maintenance = new MaintenanceThread(configuration, "/command");
		maintenance.start();
		try {
			// The wait ends only when the saved file has been removed and a last licence check has
			// been recorded. The test timeout bounds it, since the first pass waits a minute.
			while (saved.exists() || (info = new InformationLoader().loadInformation(information, false)) == null || info.getLastLicenseCheck() == null)
				Thread.sleep(500);
		} finally {
			// Interrupting in finally stops the thread even if the wait fails.
			maintenance.interrupt();
		}
		boolean received = false;
		// Any feedback file holding the saved comment counts as received.
		for (File file : ArborServer.LICENCE_FEEDBACK.listFiles())
			received |= new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("saved offline");
		assertTrue(received);
	}
}
