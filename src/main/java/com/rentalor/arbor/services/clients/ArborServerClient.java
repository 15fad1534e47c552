package com.rentalor.arbor.services.clients;

import com.rentalor.arbor.domain.VersionCheck;
import com.rentalor.arbor.response.StatusResponse;

/**
 * Calls to the licensing server. Licence answers are kept in the information file; an
 * unreachable server raises ArborServerClientException and leaves the file as it was.
 */
public interface ArborServerClient {

	/**
	 * Returns normally only when the server answered; the answer itself is not returned.
	 */
	void testConnection() throws ArborServerClientException;

	VersionCheck getLatestVersion() throws ArborServerClientException;

	/**
	 * A refused key comes back as a StatusResponse; the exception is for a server that could not
	 * be reached.
	 */
	StatusResponse attemptFullActivation(String machineKey, String licenseKey) throws ArborServerClientException;

	StatusResponse attemptTrialActivation(String parameter) throws ArborServerClientException;

	StatusResponse doValidation() throws ArborServerClientException;

	StatusResponse attemptDeactivation() throws ArborServerClientException;

	/**
	 * Sends the content of the feedback file and returns the server's answer
	 * ("Feedback received" when it was taken).
	 */
	String sendFeedback(String machineKey, String file) throws ArborServerClientException;
}
