package com.rentalor.arbor.services.utils;

/**
 * Failure to encrypt or decrypt a stream, or to build its key.
 */
public class EncryptionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so encrypt and decrypt callers need not declare it.
	 */
	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(Throwable cause) {
		super(cause);
	}
}
