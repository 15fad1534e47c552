// Stand-in for the licence server, not the real one (README "Stand-ins"): it never grants a licence.
package com.rentalor.arbor.stubs;

import com.rentalor.arbor.services.remote.Advertisement;
import com.rentalor.arbor.services.remote.CloudActivation;
import com.rentalor.arbor.services.remote.CloudVersion;
import com.rentalor.arbor.services.remote.WebServiceSoap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

/**
 * Serves services/remote's WebService on 127.0.0.1. ValidateSoftware always refuses, GetVersion answers the
 * versions and download paths given at start, SendFeedback keeps each feedback as a file in the
 * feedback folder, GetAdvertisement answers an empty advertisement.
 * SOAP 1.1: http://127.0.0.1:port/WebService.asmx (?wsdl), SOAP 1.2: .../WebService12.asmx (?wsdl).
 * Usage: LicenceServer port [appVersion decodeVersion appDownloadPath decodeDownloadPath feedbackFolder]
 */
@WebService(serviceName = "WebService", portName = "WebServiceSoap", targetNamespace = "http://tempuri.org/",
		endpointInterface = "com.rentalor.arbor.services.remote.WebServiceSoap")
public class LicenceServer implements WebServiceSoap {

	private static final AtomicInteger received = new AtomicInteger();

	private final String[] settings;

	public LicenceServer(String[] settings) {
		this.settings = settings;
	}

	public static void main(String[] args) {
		start(args);
		System.out.println("Licence server stand-in on http://127.0.0.1:" + args[0] + "/WebService.asmx");
	}

	/** Publishes both ports; stopping the returned endpoints stops the stand-in. */
	public static List<Endpoint> start(String[] args) {
		String[] settings = Arrays.copyOf(args, 6);
		String[] defaults = { null, "1.0.0", "1.0.0", "", "", "target/licence-feedback" };
		for (int i = 1; i < settings.length; i++)
			if (settings[i] == null) settings[i] = defaults[i];
		String address = "http://127.0.0.1:" + settings[0];
		return Arrays.asList(Endpoint.publish(address + "/WebService.asmx", new LicenceServer(settings)),
				Endpoint.publish(address + "/WebService12.asmx", new Soap12(settings)));
	}

	public String sendFeedback(String machineKey, String feedback, String parameter) {
		File folder = new File(settings[5]);
		folder.mkdirs();
		try {
			Files.write(new File(folder, "feedback-" + received.incrementAndGet() + "-" + System.currentTimeMillis() + ".xml").toPath(),
					String.valueOf(feedback).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return "Feedback received";
	}

	public CloudActivation validateSoftware(String activationKey, String activationType, String machineKey, String os, String parameter) {
		CloudActivation activation = new CloudActivation();
		activation.setResult("Refused");
		activation.setDetails("Activation refused by the licence server stand-in.");
		activation.setTrialDaysLeft("0");
		activation.setFeatureList("");
		return activation;
	}

	public Advertisement getAdvertisement(String parameter) {
		return new Advertisement();
	}

	public CloudVersion getVersion(String machineKey, String os, String parameter) {
		CloudVersion version = new CloudVersion();
		version.setAppVersionNumber(settings[1]);
		version.setDecodeVersionNumber(settings[2]);
		version.setAppDownloadPath(settings[3]);
		version.setDecodeDownloadPath(settings[4]);
		return version;
	}
}
