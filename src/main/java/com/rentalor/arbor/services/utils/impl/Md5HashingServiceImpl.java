package com.rentalor.arbor.services.utils.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashing: the hash is the 32 character lower case hex digest of the text.
 */
public class Md5HashingServiceImpl extends BaseHashingService {

	@Override
	public String makeHash(String plainText) {
		try {
			// Hashes the UTF-8 bytes, so the result does not depend on the platform charset. A
			// null plainText throws NullPointerException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(plainText.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected in practice.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getLength() {
		return 32;
	}
}
