/*
 * Converts numeric text from loaded files into Integer, Long or BigInteger for subclasses. A
 * trailing h or H selects hex, a trailing b or B selects binary, and anything else is read as
 * decimal. The int and long variants retry failed text as unsuffixed hex and otherwise return -1.
 * The BigInteger variant returns -1 for any failure.
 */
package com.rentalor.arbor.dao;

import com.rentalor.arbor.services.utils.Validator;

import java.math.BigInteger;

public class BaseLoader
{
	/**
	 * Parses an integer given as decimal, hex (suffix h/H) or binary (suffix b/B).
	 */
	protected Integer getIntValue(String text)
	{
		Integer value = null;

		try
		{
			// The h test runs first, so 1Bh is hex 27, while a bare 1B takes the b branch and is
			// read as binary 1.
			if (text.endsWith("h") || text.endsWith("H"))
			{
				String hexStr = text.substring(0, text.length()-1);
				value = Integer.parseInt(hexStr, 16);
			}
			else if (text.endsWith("b") || text.endsWith("B"))
			{
				String binStr = text.substring(0, text.length()-1);
				value = Integer.parseInt(binStr, 2);
			}
			else
			{
				// Text that Validator.isNullOrEmpty rejects leaves value null, so the caller gets
				// null rather than -1.
				if (!Validator.isNullOrEmpty(text))
					value = Integer.parseInt(text);				
			}
		}
		catch (NumberFormatException e)
		{
			// Unsuffixed hex such as 1F fails decimal parsing and ends here as 31. Because b is a
			// hex digit, a failed binary such as 102b also matches and yields 0x102b, which is
			// 4139.
			if (text.matches("[0-9A-Fa-f]+"))
			{
				value = Integer.parseInt(text, 16);
			}
			else
			{
				e.printStackTrace();
				value = -1;
			}
		}		

		return value;
	}

	/**
	 * Parses a long given as decimal, hex (suffix h/H) or binary (suffix b/B).
	 */
	protected Long getLongValue(String text)
	{
		Long value = null;
		
		try
		{
			if (text.endsWith("h") || text.endsWith("H"))
			{
				String hexStr = text.substring(0, text.length()-1);
				value = Long.parseLong(hexStr, 16);
			}
			else if (text.endsWith("b") || text.endsWith("B"))
			{
				String binStr = text.substring(0, text.length()-1);
				value = Long.parseLong(binStr, 2);
			}
			else
			{
				// There is no empty-text guard here, so an empty string fails parsing, does not
				// match the hex pattern and ends as -1.
				value = Long.parseLong(text);				
			}
		}
		catch (NumberFormatException e)
		{
			if (text.matches("[0-9A-Fa-f]+"))
			{
				value = Long.parseLong(text, 16);
			}
			else
			{
				e.printStackTrace();
				value = new Long(-1);
			}
		}		

		return value;
	}
	
	/**
	 * Parses a big integer given as decimal, hex (suffix h/H) or binary (suffix b/B).
	 */
	protected BigInteger getLongLongValue(String text)
	{
		BigInteger value = null;
		
		try
		{
			if (text.endsWith("h") || text.endsWith("H"))
			{
				String hexStr = text.substring(0, text.length()-1);
				value = new BigInteger(hexStr, 16);
			}
			else if (text.endsWith("b") || text.endsWith("B"))
			{
				String binStr = text.substring(0, text.length()-1);
				value = new BigInteger(binStr, 2);
			}
			else
			{
				value = new BigInteger(text);				
			}
		}
		catch (NumberFormatException e)
		{
			// There is no hex retry here, so unsuffixed 1F returns -1.
			value = new BigInteger("-1");
		}		

		return value;
	}
}
