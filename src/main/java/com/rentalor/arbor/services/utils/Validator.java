package com.rentalor.arbor.services.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static string checks for form input; none of them throw on null or blank input.
 */
public class Validator
{
	static Log log = LogFactory.getLog(Validator.class);

	/**
	 * Is a given String object null or empty?
	 *
	 * @param s String object to test
	 * @return true if String is null, blank, "null" or "undefined" (ignoring case), else false
	 */
	public static boolean isNullOrEmpty(String s)
	{
		// The literal strings "null" and "undefined" count as empty, matching how such values
		// often arrive as text.
		if (s == null || s.trim().length() < 1 || "null".equalsIgnoreCase(s) || "undefined".equalsIgnoreCase(s))
		{
			return true;
		}
		return false;
	}

	/**
	 * Is a given String an integer between from and to, inclusive?,
	 * @param s String object to test
	 * @param from smallest integer permitted
	 * @param to largest integer permitted
	 * @return true if String is an integer between from and to, else false
	 */
	public static boolean isIntegerBetween(String s,  int from, int to)
	{
		if (!isNullOrEmpty(s))
		{
			try
			{
				// Decimal only; values outside the int range fail here and return false.
				Integer i = new Integer(s);
				if (i.intValue() < from || i.intValue() > to)
				{
					return false;
				}
				return true;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Is a given String object an Long?
	 *
	 * @param s String object to test
	 * @return true if String a whole Long, else false
	 */
	public static boolean isLong(String s)
	{
		if (!isNullOrEmpty(s))
		{
			try
			{
				// Only the parse result matters; the created value is discarded.
				new Long(s);
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Is a given String numeric?
	 *
	 * @param s String object to test
	 * @return true if String is numeric, else false
	 */
	public static boolean isNumeric(String s)
	{
		if (!isNullOrEmpty(s))
		{
			for (int i = 0; i < s.length(); i++)
			{
				char ch = s.charAt(i);
				// Checks characters only, so "1-2.3." and "-" pass; this is not a number parse.
				if (!StringUtils.isDigit(ch) && ch != '.' && ch != '-')
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Is a given String alphabetic?
	 *
	 * @param s String object to test
	 * @param includeWhiteSpace white space is OK, too
	 * @return true if String is alphabetic, else false
	 */
	public static boolean isAlpha(String s, boolean includeWhiteSpace)
	{
		if (!isNullOrEmpty(s))
		{
			for (int i = 0; i < s.length(); i++)
			{
				char ch = s.charAt(i);
				// With includeWhiteSpace false, any space makes the whole string fail.
				if (!StringUtils.isAlpha(ch))
				{
					if (includeWhiteSpace)
					{
						if (!StringUtils.isWhiteSpace(ch))
						{
							return false;
						}
					}
					else
					{
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Do the given day, month and year form a valid date?
	 *
	 * @param day day of month (1-31)
	 * @param month month (1-12)
	 * @param year year (1900 or later)
	 * @return true if the values form a valid date, else false
	 */
	public static boolean isValidDate(String day, String month, String year)
	{
		// The range checks guard the parseInt calls below from throwing.
		if (isIntegerBetween(day, 1, 31) && isIntegerBetween(month, 1, 12) && isIntegerBetween(year, 1900, Integer.MAX_VALUE))
		{
			int dd = Integer.parseInt(day);
			// Month is shifted to 0-based (e.g. "3" becomes 2) before the date check.
			int mm = Integer.parseInt(month) - 1;
			int yy = Integer.parseInt(year);
			// Arguments go in as year, day, month.
			return DateUtils.isValidDate(yy, dd, mm);
		}
		return false;
	}

	/**
	 * Is a given String a valid date in the default short date format?
	 *
	 * @param s date string
	 * @return true if String is a valid date, else false
	 */
	public static boolean isDate(String s)
	{
		if (!isNullOrEmpty(s))
		{
			try
			{
				// Short format depends on the default locale; the parser is lenient by default, so
				// out-of-range parts roll over rather than fail.
				DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT);
				Date d = f.parse(s);
				// DateFormat.parse throws instead of returning null, so in practice only the true
				// branch is reached.
				if (d != null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (ParseException e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Is a given String a valid date conforming to the given mask?
	 *
	 * @param s String date string
	 * @param mask String date mask
	 * @return true if String is a valid date, else false
	 */
	public static boolean isFancyDate(String s, String mask)
	{
		if (!isNullOrEmpty(s))
		{
			try
			{
				// An invalid mask throws IllegalArgumentException, which is not caught here.
				SimpleDateFormat sdf = new SimpleDateFormat(mask);
				Date d = sdf.parse(s);
				if (d != null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (ParseException e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Is a given file a PDF file?
	 *
	 * @param s file name
	 * @return true if String is a PDF file, else false
	 */
	public static boolean isPdfFile(String s)
	{
		if (!isNullOrEmpty(s))
		{
			// Upper-casing first makes the extension match case-insensitive; trim drops trailing
			// spaces.
			String tmpStr = s.toUpperCase().trim();
			return tmpStr.endsWith(".PDF");
		}
		return false;
	}

	/**
	 * Is a given file a DOC file?
	 *
	 * @param s file name
	 * @return true if String is a DOC file, else false
	 */
	public static boolean isDocFile(String s)
	{
		if (!isNullOrEmpty(s))
		{
			String tmpStr = s.toUpperCase().trim();
			return tmpStr.endsWith(".DOC");
		}
		return false;
	}
	/**
	 * Is a given file a RTF file?
	 *
	 * @param s file name
	 * @return true if String is a RTF file, else false
	 */
	public static boolean isRtfFile(String s)
	{
		if (!isNullOrEmpty(s))
		{
			String tmpStr = s.toUpperCase().trim();
			return tmpStr.endsWith(".RTF");
		}
		return false;
	}

	/**
	 * Is a given file a PPT file?
	 *
	 * @param s file name
	 * @return true if String is a PPT file, else false
	 */
	public static boolean isPPTFile(String s)
	{
		if (!isNullOrEmpty(s))
		{
			String tmpStr = s.toUpperCase().trim();
			return tmpStr.endsWith(".PPT");
		}
		return false;
	}

	/**
	 * Is a given file an image file (GIF, JPG or JPEG)?
	 *
	 * @param s file name
	 * @return true if String is an image file, else false
	 */
	public static boolean isImageFile(String s)
	{
		if (!isNullOrEmpty(s))
		{
			String tmpStr = s.toUpperCase().trim();
			return ((tmpStr.endsWith(".GIF") || tmpStr.endsWith(".JPG") || tmpStr.endsWith(".JPEG")));
		}
		return false;
	}
	/**
	 * Is a given String an integer contained in the given values?
	 * @param s String object to test
	 * @param testVals permitted values
	 * @return true if String is an integer found in testVals, else false
	 */
	public static boolean isInGroup(String s, int[] testVals)
	{
		// Full int range, so this is only an integer-parse test before the lookup.
		if (isIntegerBetween(s, Integer.MIN_VALUE, Integer.MAX_VALUE))
		{
			int test = Integer.parseInt(s);
			for (int i=0; i < testVals.length; i++)
			{
				if (testVals[i] == test)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Is a given String equal to one of the given values?
	 * @param s String object to test
	 * @param testValues permitted values
	 * @return true if String is found in testValues, else false
	 */
	public static boolean isInGroup(String s, String[] testValues)
	{
		// A null s never matches; a null entry in testValues throws NullPointerException.
		for (String test : testValues)
		{
			if (test.equals(s))
			{
				return true;
			}
		}
		return false;
	}

}
