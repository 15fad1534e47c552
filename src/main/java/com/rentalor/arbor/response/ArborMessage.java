package com.rentalor.arbor.response;

/**
 * A message of a response: its key (such as "error.saveStream") and text.
 */
public class ArborMessage {

	protected String key;

	protected String message;

	/**
	 * Key and text are fixed once built; there are no setters.
	 */
	public ArborMessage(String key, String message) {
		this.key = key;
		this.message = message;
	}

	public String getKey() {
		return key;
	}

	public String getMessage() {
		return message;
	}

}
