package com.rentalor.arbor.services.utils.impl;

import com.rentalor.arbor.services.utils.RandomCodeGenerator;
import com.rentalor.arbor.services.utils.SaltingService;

/**
 * Default salting (simple concatenation for build, substring for decode) 
 */
public class DefaultSaltingServiceImpl implements SaltingService {

	/**
	 * Random salt is the lower case of a single code from RandomCodeGenerator.
	 */
	@Override
	public String generateRandomSalt(int lengthBytes) {
		// Only the first entry of the one-element code array is used, lower-cased.
		String[] codes = RandomCodeGenerator.generateRandomCodeArray(1, lengthBytes);
		return codes[0].toLowerCase();
	}

	@Override
	public String addSaltToHash(String salt, String hash) {
		return salt+hash;
	}

	/**
	 * The salt is everything before the last keyLength characters. keyLength must match the hash
	 * length joined by addSaltToHash, and a keyLength longer than the string throws
	 * StringIndexOutOfBoundsException.
	 */
	@Override
	public String extractSaltFromSaltyHash(String hash, int keyLength) {
		return hash.substring(0, hash.length() - keyLength);
	}

	/**
	 * Returns the last keyLength characters, the counterpart of extractSaltFromSaltyHash.
	 */
	@Override
	public String extractHashFromSaltyHash(String hash, int keyLength) {
		return hash.substring(hash.length() - keyLength);
	}

}
