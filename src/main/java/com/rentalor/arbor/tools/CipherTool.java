package com.rentalor.arbor.tools;

import com.rentalor.arbor.services.utils.StreamUtils;

import java.io.FileInputStream;

import javax.crypto.SecretKey;

/**
 * Utility to encrypt a file and write the result to an output file.
 *
 */
public class CipherTool
{

	/**
	 * Encrypts the file named by the first argument and writes the result to the file named by the
	 * second.
	 */
	public static void main( String[] args )
	{
		try
		{
			StreamUtils su = new StreamUtils();

			if (args.length < 2)
			{
				System.out.println("Usage: CipherTool inputfile outputfile");
			}
			else
			{
				FileInputStream fis = new FileInputStream(args[0]);
				// The key is derived from the pass phrase bytes before any output is written. Any
				// failure is only printed.
				SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());
				su.encryptStreamToFile(fis,args[1],key);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}		

}
