/*
 * Declares a hashing contract for plain or salted, iterated hashes, with a swappable
 * SaltingService that handles the salt.
 */
package com.rentalor.arbor.services.utils;

public interface HashingService 
{
	void setSaltingService(SaltingService saltingService);
	SaltingService getSaltingService();
	String makeHash(String plainText);
	String makeHash(String rawString, String saltString, Integer iterations);
	int getLength();
}
