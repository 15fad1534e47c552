/*
 * Builds arrays of random codes from the shared digit and uppercase-letter tables, using
 * SecureRandom. One overload mixes letters and digits at every position. The other builds letters,
 * then a separator, then digits. Neither checks for duplicate codes, so the same code can occur
 * twice in one array.
 */
package com.rentalor.arbor.services.utils;

import java.security.SecureRandom;
import java.util.Random;

public class RandomCodeGenerator
{
	public static char[] numbers = {'0','1','2','3','4','5','6','7','8','9'};
	public static char[] letters = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};

	public static String[] generateRandomCodeArray(int quantity, int length)
	{
		String[] ret = new String[quantity];
		StringBuilder sb = new StringBuilder();
		Random random = new SecureRandom();
		for(int k=0;k<quantity;k++)
		{
			int alphaNumeric = 0;
			for(int i=0;i<length;i++)
			{
				// nextInt(6) yields 0 to 5, and odd values pick a digit while even values pick a
				// letter, so every position is a digit with probability one half.
				alphaNumeric = random.nextInt(6);
				if((alphaNumeric == 1) || (alphaNumeric == 3) || (alphaNumeric == 5))
				{
					int num = random.nextInt(numbers.length);
					sb.append(numbers[num]);					
				}
				else if((alphaNumeric == 0) || (alphaNumeric == 2) || (alphaNumeric == 4))
				{
					int letter = random.nextInt(letters.length);
					sb.append(letters[letter]);
				}
			}
			ret[k] = sb.toString();
			// Resetting the shared builder keeps each code from starting with the previous one's
			// characters.
			sb.setLength(0);
		}
		return ret;
	}
	
	/**
	 * For example, quantity 1, prefixLength 3, suffixLength 4 and separator "-" produce something
	 * like "QKD-0472".
	 */
	public static String[] generateRandomCodeArray(int quantity, int prefixLength, int suffixLength, String separator)
	{
		String[] ret = new String[quantity];
		StringBuilder sb = new StringBuilder();
		Random random = new SecureRandom();
		for(int k=0;k<quantity;k++)
		{
			for(int i=0;i<prefixLength;i++)
			{
				int letter = random.nextInt(letters.length);
				sb.append(letters[letter]);
			}
			sb.append(separator);
			for(int i=0;i<suffixLength;i++)
			{
				int num = random.nextInt(numbers.length);
				sb.append(numbers[num]);					
			}
			ret[k] = sb.toString();
			sb.setLength(0);
		}
		return ret;
	}

}
