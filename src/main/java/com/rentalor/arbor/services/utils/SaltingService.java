/*
 * Defines a salt contract: makes random salts, joins a salt to a hash, and splits a salted hash
 * apart by salt length.
 */
package com.rentalor.arbor.services.utils;

public interface SaltingService 
{
	String generateRandomSalt(int saltLength);
	String addSaltToHash(String salt, String hash);
	String extractSaltFromSaltyHash(String saltyHash, int saltLength);
	String extractHashFromSaltyHash(String saltyHash, int saltLength);

}
