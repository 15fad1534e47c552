/*
 * Iterated salted hashing for HashingService implementations, built on the one-argument makeHash
 * that this abstract class leaves to its subclasses.
 */
package com.rentalor.arbor.services.utils.impl;

import com.rentalor.arbor.services.utils.HashingService;
import com.rentalor.arbor.services.utils.SaltingService;

/**
 * Base class for HashingService implementations.  Provides common utility methods.
 */
public abstract class BaseHashingService implements HashingService {

	protected SaltingService saltingService;

	public SaltingService getSaltingService() {
		return saltingService;
	}

	public void setSaltingService(SaltingService saltingService) {
		this.saltingService = saltingService;
	}

	@Override
	public String makeHash(String rawString, String saltString, Integer iterations) {
		// Each round hashes salt, a fixed string and the previous result, so 0 iterations return
		// rawString unchanged and a null Integer throws on unboxing.
		String result = rawString;
		for(int i = 0; i < iterations; i++)
			result = makeHash(saltString+"HASH_PEPPER_PLACEHOLDER"+result);
		return result;
	}
	
}
