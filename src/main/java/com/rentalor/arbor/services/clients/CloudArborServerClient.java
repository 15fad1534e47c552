/*
 * Talks to the licensing server over SOAP and keeps its answers in the local information file.
 * Every remote call builds a fresh port through getPort and turns MalformedURLException or
 * WebServiceException into ArborServerClientException. The four licence calls share validate,
 * which sends one ValidateSoftware request. isAccepted then chooses between refused, which only
 * builds an error status, and accept, which records the granted features, e-mail and trial days,
 * resets the failure count and saves. Each call that changes licence state loads the information
 * file first and writes it back at the end.
 */
package com.rentalor.arbor.services.clients;

import com.rentalor.arbor.dao.InformationLoader;
import com.rentalor.arbor.domain.ArborEnumerations;
import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.domain.VersionCheck;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.response.StatusResponse;
import com.rentalor.arbor.services.remote.CloudActivation;
import com.rentalor.arbor.services.remote.CloudVersion;
import com.rentalor.arbor.services.remote.WebService;
import com.rentalor.arbor.services.remote.WebServiceSoap;
import com.rentalor.arbor.services.utils.FileUtils;
import com.rentalor.arbor.services.utils.Validator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Licensing server client over SOAP (services.remote) at configuration.serviceEndPoint. The
 * WSDL is read from serviceEndPoint + "?wsdl" and the calls go to serviceEndPoint itself.
 * Licence answers are saved to the information file as ArborServlet saves it.
 */
public class CloudArborServerClient implements ArborServerClient {

	private Log log = LogFactory.getLog(getClass());

	// ActivationType values sent with ValidateSoftware
	private static final String TYPE_FULL = "Full";
	private static final String TYPE_TRIAL = "Trial";
	private static final String TYPE_VALIDATE = "Validate";
	private static final String TYPE_DEACTIVATE = "Deactivate";

	// Result values (any letter case) taken as an accepted licence; anything else is a refusal
	private static final List<String> ACCEPTED = Arrays.asList("success", "ok", "true", "valid", "activated");

	// JAX-WS RI timeouts in milliseconds, so a silent server does not hold a request forever
	private static final Integer TIMEOUT = 15000;

	/**
	 * Supplies the endpoint, OS, versions, folders and encryption flag. It is read afresh on every
	 * call, so changes to the model apply from the next call on.
	 */
	private WebConfigurationModel configuration;

	public CloudArborServerClient(WebConfigurationModel configuration) {
		this.configuration = configuration;
	}

	public void testConnection() throws ArborServerClientException {
		try {
			// Only whether the call returns matters; the advertisement it returns is discarded.
			getPort().getAdvertisement(configuration.getCurrentVersion());
		} catch (MalformedURLException | WebServiceException e) {
			log.debug("Connection test failed: " + getMessage(e));
			throw new ArborServerClientException(getMessage(e), e);
		}
	}

	/**
	 * Offered versions come from GetVersion and are saved as the available versions, which
	 * ArborInformation.isUpdateAvailable compares with the installed ones.
	 */
	public VersionCheck getLatestVersion() throws ArborServerClientException {
		// Loaded first only for the machine key, and written back only when the server answers
		// with a version.
		ArborInformation information = loadInformation();
		CloudVersion version;
		try {
			version = getPort().getVersion(information.getMachineKey(), configuration.getOs(), configuration.getCurrentVersion());
		} catch (MalformedURLException | WebServiceException e) {
			log.debug("Version check failed: " + getMessage(e));
			throw new ArborServerClientException(getMessage(e), e);
		}
		// The installed versions are filled even when the answer is null, so the caller still gets
		// a VersionCheck that carries only the current values.
		VersionCheck versionCheck = new VersionCheck();
		versionCheck.setCurrentAppVersion(configuration.getCurrentVersion());
		versionCheck.setCurrentDecodeVersion(configuration.getDecodeVersion());
		if (version != null) {
			versionCheck.setAppVersion(version.getAppVersionNumber());
			versionCheck.setAppVersionUrl(version.getAppDownloadPath());
			versionCheck.setDecodeVersion(version.getDecodeVersionNumber());
			versionCheck.setDecodeVersionUrl(version.getDecodeDownloadPath());
			information.setAvailableAppVersion(version.getAppVersionNumber());
			information.setAvailableDecodeVersion(version.getDecodeVersionNumber());
			information.setLastVersionCheckClock(System.currentTimeMillis());
			saveInformation(information);
		}
		return versionCheck;
	}

	public StatusResponse attemptFullActivation(String machineKey, String licenseKey) throws ArborServerClientException {
		// The app version goes as the parameter. The information file is read only after
		// acceptance, so a refused full activation leaves the file untouched.
		CloudActivation activation = validate(licenseKey, TYPE_FULL, machineKey, configuration.getCurrentVersion());
		if (!isAccepted(activation))
			return refused(activation, machineKey);
		ArborInformation information = loadInformation();
		information.setActivationType(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_FULL);
		information.setMachineKey(machineKey);
		information.setActivationKey(licenseKey);
		return accept(information, activation);
	}

	/**
	 * The parameter goes to the server as is; machine and activation keys come from the
	 * information file. Also called again during a trial to refresh the days left.
	 */
	public StatusResponse attemptTrialActivation(String parameter) throws ArborServerClientException {
		ArborInformation information = loadInformation();
		// Unlike full activation, both keys come from the file, so the trial is sent with whatever
		// key is stored, which is empty after a deactivation.
		CloudActivation activation = validate(information.getActivationKey(), TYPE_TRIAL, information.getMachineKey(), parameter);
		if (!isAccepted(activation))
			return refused(activation, information.getMachineKey());
		// This must happen before accept, because accept handles trial days only when the type is
		// already ACTIVATION_TRIAL.
		information.setActivationType(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_TRIAL);
		return accept(information, activation);
	}

	/**
	 * Checks the stored key with the server; a refusal is answered as the other calls answer it
	 * and ends the activation as an accepted deactivation ends it.
	 */
	public StatusResponse doValidation() throws ArborServerClientException {
		ArborInformation information = loadInformation();
		CloudActivation activation = validate(information.getActivationKey(), TYPE_VALIDATE, information.getMachineKey(), configuration.getCurrentVersion());
		// The refusal is saved here because refused writes nothing. An unreachable server throws
		// before this branch, so it leaves the activation as it was.
		if (!isAccepted(activation)) {
			information.setActivationType(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_NONE);
			information.setActivationKey("");
			saveInformation(information);
			return refused(activation, information.getMachineKey());
		}
		// accept keeps the stored type, so validating a trial also refreshes its days.
		return accept(information, activation);
	}

	public StatusResponse attemptDeactivation() throws ArborServerClientException {
		ArborInformation information = loadInformation();
		CloudActivation activation = validate(information.getActivationKey(), TYPE_DEACTIVATE, information.getMachineKey(), configuration.getCurrentVersion());
		if (!isAccepted(activation))
			return refused(activation, information.getMachineKey());
		// Type and key are cleared only when the server agrees; features and e-mail stay unless
		// the answer carries new ones.
		information.setActivationType(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_NONE);
		information.setActivationKey("");
		return accept(information, activation);
	}

	public String sendFeedback(String machineKey, String file) throws ArborServerClientException {
		// The whole file is read into memory before any port is built.
		String feedback = FileUtils.readFileToStringBuffer(file).toString();
		try {
			return getPort().sendFeedback(machineKey, feedback, configuration.getCurrentVersion());
		} catch (MalformedURLException | WebServiceException e) {
			log.debug("Sending feedback failed: " + getMessage(e));
			throw new ArborServerClientException(getMessage(e), e);
		}
	}

	/**
	 * The only path to ValidateSoftware. Its parameter is the app version for the full, validate
	 * and deactivate calls, and the caller's value for trials.
	 */
	private CloudActivation validate(String activationKey, String activationType, String machineKey, String parameter) throws ArborServerClientException {
		try {
			return getPort().validateSoftware(activationKey, activationType, machineKey, configuration.getOs(), parameter);
		} catch (MalformedURLException | WebServiceException e) {
			log.debug(activationType + " call failed: " + getMessage(e));
			throw new ArborServerClientException(getMessage(e), e);
		}
	}

	/**
	 * A port bound to serviceEndPoint; a server that cannot be reached or does not answer
	 * throws WebServiceException, which the calls turn into ArborServerClientException.
	 */
	private WebServiceSoap getPort() throws MalformedURLException {
		String endPoint = configuration.getServiceEndPoint();
		// A new service and port are built on each call, so the WSDL is fetched again every time.
		WebServiceSoap port = new WebService(new URL(endPoint + "?wsdl")).getWebServiceSoap();
		Map<String, Object> context = ((BindingProvider) port).getRequestContext();
		// Calls go to the configured endpoint, whatever address the WSDL itself names.
		context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endPoint);
		context.put("com.sun.xml.ws.connect.timeout", TIMEOUT);
		context.put("com.sun.xml.ws.request.timeout", TIMEOUT);
		return port;
	}

	private String getMessage(Exception e) {
		// String.valueOf turns a null message into "null", and runs of whitespace, line breaks
		// included, become one space, so "Connection\n  refused" becomes "Connection refused".
		return String.valueOf(e.getMessage()).replaceAll("\\s+", " ");
	}

	private boolean isAccepted(CloudActivation activation) {
		// Trimmed and lower-cased first, so " OK " and "Success" are accepted, while "failed" or a
		// null result is refused.
		return activation != null && activation.getResult() != null
				&& ACCEPTED.contains(activation.getResult().trim().toLowerCase());
	}

	private String getMessage(CloudActivation activation) {
		if (activation == null)
			return "No answer from licensing server.";
		// Details take precedence over the bare result; when details are null or empty, the result
		// is shown, and it may itself be null.
		return Validator.isNullOrEmpty(activation.getDetails()) ? activation.getResult() : activation.getDetails();
	}

	private StatusResponse refused(CloudActivation activation, String machineKey) {
		StatusResponse vr = new StatusResponse();
		// Only status, machine key and message are set; e-mail, features and days stay unset.
		vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_ERROR);
		vr.setMachineKey(machineKey);
		vr.setMessage(getMessage(activation));
		return vr;
	}

	/**
	 * Keeps what the server granted (features, e-mail, trial days) and saves the information.
	 */
	private StatusResponse accept(ArborInformation information, CloudActivation activation) {
		// An empty feature list keeps the stored features, so an answer here can replace them but
		// never clear them.
		if (!Validator.isNullOrEmpty(activation.getFeatureList()))
			information.setFeaturesEnabled(activation.getFeatureList().trim());
		if (activation.getEmailAddress() != null)
			information.setEmail(activation.getEmailAddress());
		if (ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_TRIAL.equals(information.getActivationType())) {
			Integer days = null;
			try {
				// A null count throws NullPointerException here and is caught like a bad number:
				// "30" gives 30, " 5 " gives 5 and "n/a" gives null.
				days = Integer.valueOf(activation.getTrialDaysLeft().trim());
			} catch (Exception ex) {
				// no usable count: an existing trial keeps its dates, a new one gets the default
			}
			// The server's text is passed on as received, whether or not it parsed.
			information.setTrialDaysLeft(activation.getTrialDaysLeft());
			// getTrialDaysLeft counts from the activation date, so the server's count starts today
			if (days != null || information.getTrialActivationDate() == null) {
				// For example, an answer of 12 on an existing trial restarts it today with 12
				// original days, while an unparsable answer leaves both fields as they were.
				information.setOriginalTrialDays(days);
				information.setTrialActivationDate(new Date());
			}
		}
		// Each accepted answer counts as a successful contact, so the failure count goes back to
		// zero.
		information.setLastLicenseCheck(new Date());
		information.setFailedConnectCount(0);
		saveInformation(information);
		StatusResponse vr = getStatus(information);
		// The server's details are used even when empty, unlike refused, which falls back to the
		// result.
		vr.setMessage(activation.getDetails());
		return vr;
	}

	private StatusResponse getStatus(ArborInformation information) {
		StatusResponse vr = new StatusResponse();
		vr.setMachineKey(information.getMachineKey());
		vr.setEmail(information.getEmail());
		vr.setFeaturesEnabled(information.getFeaturesEnabled());
		// Compares the stored available versions with the configuration, so this reflects the last
		// version check rather than this call.
		vr.setUpdatesAvailable(information.isUpdateAvailable(configuration));
		switch (information.getActivationType()) {
		case ACTIVATION_FULL:
			vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_FULL);
			break;
		case ACTIVATION_TRIAL:
			// A count of 3 gives STATUS_TRIAL, while 0 or any negative count gives STATUS_EXPIRED.
			Long daysLeft = information.getTrialDaysLeft();
			vr.setDaysLeft(daysLeft.intValue());
			vr.setActivationStatus(daysLeft > 0 ? ArborEnumerations.StatusEnum.STATUS_TRIAL : ArborEnumerations.StatusEnum.STATUS_EXPIRED);
			break;
		case ACTIVATION_DONGLE:
			vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_DONGLE);
			break;
		default:
			// ACTIVATION_NONE and any other type not listed above end here.
			vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_NONE);
		}
		return vr;
	}

	// Same file and format as ArborServlet.loadInformation/saveInformation
	private String getInformationFile() {
		// The name depends only on the encryption flag, and the loader is handed the same flag, so
		// file name and format stay paired.
		String fileName = configuration.getEncryptedFiles() ? "qae34123juhs1.dat" : "information.xml";
		// appDir and informationPath are joined exactly as they are, with no separator added
		// between them.
		return configuration.getAppDir() + configuration.getInformationPath() + File.separator + fileName;
	}

	private ArborInformation loadInformation() {
		ArborInformation information = new InformationLoader().loadInformation(getInformationFile(), configuration.getEncryptedFiles());
		// When the loader returns null, a fresh ArborInformation takes its place, so the calls
		// above never handle null.
		return information == null ? new ArborInformation() : information;
	}

	private void saveInformation(ArborInformation information) {
		new InformationLoader().saveInformation(information, getInformationFile(), configuration.getEncryptedFiles());
	}
}
