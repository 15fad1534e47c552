/*
 * Encrypts an input stream into a file and decrypts a file back into a stream, using DESede in CBC
 * mode with PKCS5 padding. getSecretKey turns raw bytes into the SecretKey that both directions
 * take. A file decrypts correctly only with the same key and the same IV used to write it. Every
 * checked failure reaches callers wrapped in EncryptionException.
 */
package com.rentalor.arbor.services.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StreamUtils 
{
	public void encryptStreamToFile(InputStream is, String outputFile, SecretKey key) throws EncryptionException
	{
		// The IV must match the one in decryptedFileToStream, because CBC decryption with a
		// different IV garbles the first block.
		byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		Cipher cipher;
		try
		{
			cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(outputFile),cipher);
			byte[] arr = new byte[1024];
			int numRead = 0;
			// read returns -1 at end of stream; the loop writes only the bytes actually read.
			while((numRead = is.read(arr))>=0)
			{
				cos.write(arr, 0, numRead);
			}
			cos.flush();
			// Closing the cipher stream writes the final padded block, so the file is incomplete
			// until close runs. The input stream is left open for the caller.
			cos.close();
		}
		catch (Exception ex)
		{
			throw new EncryptionException(ex);
		}
	
	}
	
	/**
	 * Returns an open stream that decrypts while the caller reads it. The caller must close it,
	 * which also closes the underlying file.
	 */
	public InputStream decryptedFileToStream(String inputfile, SecretKey key) throws EncryptionException
	{
		byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		Cipher cipher;
		CipherInputStream cis;
		try
		{
			cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
			cis = new CipherInputStream(new FileInputStream(inputfile), cipher);
			return cis;
		}
		catch (Exception ex)
		{
			throw new EncryptionException(ex);
		}
	}
	
	/**
	 * DESedeKeySpec needs at least 24 bytes and uses the first 24, so an array of 1 to 23 bytes
	 * fails with a wrapped InvalidKeyException. An empty array fails with "Not a valid raw key",
	 * and a null array throws NullPointerException.
	 */
	public SecretKey getSecretKey(byte[] keyBytes) throws EncryptionException
	{
		SecretKeyFactory skf = null;
		SecretKey key = null;
		KeySpec keySpec = null;
		try
		{
			skf = SecretKeyFactory.getInstance("DESede");
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new EncryptionException(e);
		}
		if(keyBytes.length > 0)
		{
			try
			{
				keySpec = new DESedeKeySpec(keyBytes);
			}
			catch(InvalidKeyException e)
			{
					throw new EncryptionException(e);	
			}
			try
			{
				key = skf.generateSecret(keySpec);
			}
			catch(InvalidKeySpecException e)
			{
				throw new EncryptionException(e);
			}
		}
		else 
		{
			throw new EncryptionException("Not a valid raw key");
		}
		return key;
	}
	
	public static byte[] getPassPhraseInBytes()
	{
		// getBytes uses the platform default charset and builds a new array on each call.
		byte[] keyInByte = "CHANGE_ME_PASS_PHRASE_PLACEHOLDER".getBytes();
		return keyInByte;
	}
}
