package com.rentalor.arbor.services.clients;

/**
 * Checked exception for a licensing server that could not be reached or did not answer.
 * Callers print getMessage() after their own "Error contacting licensing server." text.
 */
public class ArborServerClientException extends Exception {

	/**
	 * The cause keeps the underlying failure; callers show only the message.
	 */
	public ArborServerClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
