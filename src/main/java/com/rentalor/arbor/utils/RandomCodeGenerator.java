package com.rentalor.arbor.utils;

import java.security.SecureRandom;
import java.util.Random;

public class RandomCodeGenerator {

	public static char[] numbers = {'0','1','2','3','4','5','6','7','8','9'};
	public static char[] letters = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
	
	/**
	 * Generate a number of random codes of a specific length
	 * @param count
	 * @param codeLength
	 * @return
	 */
	public static String[] generateRandomCodeArray(int count, int codeLength) {

		// A negative count throws NegativeArraySizeException. The same builder is reused and
		// cleared after each code.
		String[] ret = new String[count];
		StringBuilder sb = new StringBuilder(); 
		Random random = new SecureRandom();

		for (int k = 0; k < count; k++) {
			for (int i = 0; i < codeLength; i++) {

				// Branches on the parity of a number in 0..5. Odd picks a digit, even a letter, so
				// each character has an equal chance of being either. Every outcome appends, so
				// codes are exactly codeLength long.
				int n = random.nextInt(6);
				if (n == 1 || n == 3 || n == 5) {
					n = random.nextInt(numbers.length);
					sb.append(numbers[n]);
				} else if (n == 0 || n == 2 || n == 4) {
					n = random.nextInt(letters.length);
					sb.append(letters[n]);
				}
			}
			// Codes are not checked against each other, so duplicates can occur.
			ret[k] = sb.toString();
			sb.setLength(0);
		}
		return ret;
	}	
	
	/**
	 * Generate a number of random codes with specific prefix/suffix length and separator
	 * @param count
	 * @param alphaPrefixLength
	 * @param numericSuffixLength
	 * @param separator
	 * @return
	 */
	public static String[] generateRandomCodeArray(int count, int alphaPrefixLength, int numericSuffixLength, String separator) {
		// Each code is letters, then the separator, then digits. For 3, 4 and "-" a code looks
		// like "ABC-1234".
		String[] ret = new String[count];
		StringBuilder sb = new StringBuilder(); 
		Random random = new SecureRandom();

		for (int k = 0; k < count; k++) {
			for (int i = 0; i < alphaPrefixLength; i++) {		
				int n = random.nextInt(letters.length);
				sb.append(letters[n]);
			}
			sb.append(separator);
			for (int i = 0; i < numericSuffixLength; i++) {		
				int n = random.nextInt(numbers.length);
				sb.append(numbers[n]);
			}	
			ret[k] = sb.toString();
			sb.setLength(0);
		}
		return ret;
		
	}	
}
