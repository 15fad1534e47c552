/*
 * Supplies Velocity templates with helpers that render register bit layouts as HTML div strings,
 * decode a hex register value into per-field numbers and matching value entries, and parse or
 * format hex, binary and version strings. The bar builders pass their field lists through
 * generateDynamicFields, which pairs each field with its neighbours and, when a split point n is
 * given, merges held-back side fields into one entry. Both decoders rely on
 * getBinaryStringFromHexString, so every field's stop and start are read as bit positions 0 to 63
 * of one 64-character string. The context is only read by setNull, so that method needs an
 * instance built with the context constructor.
 */
package com.rentalor.arbor.utils;

import com.rentalor.arbor.domain.ArborField;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborValue;
import com.rentalor.arbor.domain.DynamicArborField;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

public class ArborBaseTool
{

	/**
	 * Template context shared with the caller; setNull removes entries from it, and it stays null
	 * when the no-argument constructor is used.
	 */
	protected VelocityContext context;

	public ArborBaseTool( VelocityContext context )
	{
		this.context = context;
	}

	public ArborBaseTool()
	{
	}

	/**
	 * Index n labels a size of 2 to the power n bytes, so index 10 is "1 KB" and index 20 is "1
	 * MB"; the 70 entries cover indices 0 to 69, and getByteUnits throws
	 * ArrayIndexOutOfBoundsException for anything else.
	 */
	protected String[] byteUnits =
	        {
	                "1 byte",
	                "2 bytes",
	                "4 bytes",
	                "8 bytes",
	                "16 bytes",
	                "32 bytes",
	                "64 bytes",
	                "128 bytes",
	                "256 bytes",
	                "512 bytes",
	                "1 KB",
	                "2 KB",
	                "4 KB",
	                "8 KB",
	                "16 KB",
	                "32 KB",
	                "64 KB",
	                "128 KB",
	                "256 KB",
	                "512 KB",
	                "1 MB",
	                "2 MB",
	                "4 MB",
	                "8 MB",
	                "16 MB",
	                "32 MB",
	                "64 MB",
	                "128 MB",
	                "256 MB",
	                "512 MB",
	                "1 GB",
	                "2 GB",
	                "4 GB",
	                "8 GB",
	                "16 GB",
	                "32 GB",
	                "64 GB",
	                "128 GB",
	                "256 GB",
	                "512 GB",
	                "1 TB",
	                "2 TB",
	                "4 TB",
	                "8 TB",
	                "16 TB",
	                "32 TB",
	                "64 TB",
	                "128 TB",
	                "256 TB",
	                "512 TB",
	                "1 PB",
	                "2 PB",
	                "4 PB",
	                "8 PB",
	                "16 PB",
	                "32 PB",
	                "64 PB",
	                "128 PB",
	                "256 PB",
	                "512 PB",
	                "1 EB",
	                "2 EB",
	                "4 EB",
	                "8 EB",
	                "16 EB",
	                "32 EB",
	                "64 EB",
	                "128 EB",
	                "256 EB",
	                "512 EB"
	        };

	/**
	 * Emits the stop label, then stop - start - 1 plain cells from high to low, then the start
	 * label. Inside the loop, width - i is the bit number only when start is 0. Example: stop 7,
	 * start 0, n 3 gives width 6, and i = 3 is the one cell printing 3, so the output is label 7,
	 * three empty cells, a cell with 3, two empty cells and label 0. If stop - start is 1 or less,
	 * no middle cells are produced.
	 */
	public String buildNumberBar( Integer stop ,
	        Integer start ,
	        Integer n )
	{

		StringBuilder sb = new StringBuilder();
		sb.append( "<div class='border'>" ).append( stop ).append( "</div>" );

		int width = (stop - start) - 1;

		for (int i = 0 ; i < width ; i++)
		{
			if (n != null && (width - i) == n)
			{
				sb.append( "<div>" ).append( n ).append( "</div>" );
			}
			else if (n != null && (width - i) == (n - 1))
			{
				sb.append( "<div" ).append( "></div>" );
			}
			else
			{
				sb.append( "<div></div>" );
			}
		}
		sb.append( "<div class='border'>" ).append( start ).append( "</div>" );
		return sb.toString();
	};

	/**
	 * Each multi-bit field yields stop - start + 1 cells: a top label, then empty cells, then a
	 * bottom label. For example, bits 7..4 give "7", two empty cells and "4". The top label is
	 * left blank when the field has a labelStop or when stop equals n - 1. The bottom label
	 * prefers labelStart over start. A field whose stop is not above its start yields one bordered
	 * cell showing stop. A null list returns null.
	 */
	public String buildNumberBar( List<ArborField> fields ,
	        Integer n )
	{

		if (fields == null)
			return null;

		List<DynamicArborField> dynamicFields = generateDynamicFields( fields , n );

		StringBuilder sb = new StringBuilder();

		for (DynamicArborField field : dynamicFields)
		{
			if (field.getStop() > field.getStart())
			{
				if (!Validator.isNullOrEmpty( field.getLabelStop() ))
				{
					sb.append( "<div></div>" );
				}
				else
				{
					if (n != null && field.getStop() == (n - 1))
						sb.append( "<div></div>" );
					else
						sb.append( "<div class='border'>" ).append( field.getStop() ).append( "</div>" );

				}

				int width = (field.getStop() - field.getStart()) - 1;

				for (int i = 0 ; i < width ; i++)
				{
					sb.append( "<div></div>" );
				}

				if (!Validator.isNullOrEmpty( field.getLabelStart() ))
				{
					sb.append( "<div class='border'>" ).append( field.getLabelStart() ).append( "</div>" );
				}
				else
				{
					sb.append( "<div class='border'>" ).append( field.getStart() ).append( "</div>" );
				}
			}
			else
			{
				sb.append( "<div class='border'>" ).append( field.getStop() ).append( "</div>" );
			}
		}

		return sb.toString();
	};

	/**
	 * Wraps each field with its previous and next neighbours, which are null at the ends of the
	 * list. With n null, every field is kept in order. Otherwise, a field flagged right-hand side
	 * is tested first and held in rhs, and one flagged left-hand side is held in lhs. As soon as
	 * both are held, a single DynamicArborField(lhs, rhs) is appended at that point and both slots
	 * clear. A held field whose partner never arrives is not added, and a second field on the same
	 * side replaces the first.
	 */
	protected List<DynamicArborField> generateDynamicFields( List<ArborField> fields ,
	        Integer n )
	{
		List<DynamicArborField> dynamicFields = new ArrayList<DynamicArborField>();

		ArborField lhs = null;
		ArborField rhs = null;

		for (int i = 0 ; i < fields.size() ; i++)
		{
			ArborField field = fields.get( i );
			ArborField nextField = null;
			ArborField prevField = null;
			if (i < (fields.size() - 1))
				nextField = fields.get( i + 1 );

			if (i > 0)
				prevField = fields.get( i - 1 );

			DynamicArborField dynamicField = new DynamicArborField( field , prevField , nextField , n );

			if (n != null)
			{
				if (dynamicField.getRightHandSide())
				{
					rhs = field;
				}
				else if (dynamicField.getLeftHandSide())
				{
					lhs = field;
				}
				else
				{
					dynamicFields.add( dynamicField );
				}
				if (rhs != null && lhs != null)
				{
					dynamicField = new DynamicArborField( lhs , rhs );
					dynamicFields.add( dynamicField );
					rhs = null;
					lhs = null;
				}
			}
			else
			{
				dynamicFields.add( dynamicField );
			}
		}

		return dynamicFields;
	}

	/**
	 * Same as the two-argument form with no split point, so no fields are merged and no labels are
	 * suppressed.
	 */
	public String buildNumberBar( List<ArborField> fields )
	{
		return buildNumberBar( fields , null );
	}

	/**
	 * Each field produces stop - start borderless cells plus one bordered closing cell. Fields
	 * named "reserved" (any case) get the reserved class. When hardwire text is present, cell i
	 * shows its character i and the closing cell shows its last character. Any exception, such as
	 * hardwire text shorter than the width or a null list, is printed and turns into a null
	 * result.
	 */
	public String buildGridBar( List<ArborField> fields )
	{

		try
		{
			StringBuilder sb = new StringBuilder();

			for (ArborField field : fields)
			{
				int width = field.getStop() - field.getStart();

				for (int i = 0 ; i < width ; i++)
				{
					if ("reserved".equalsIgnoreCase( field.getName() ))
						sb.append( "<div class='noBorder reserved'></div>" );
					else if (Validator.isNullOrEmpty( field.getHardwire() ))
					{
						sb.append( "<div class='noBorder'></div>" );
					}
					else
					{
						sb.append( "<div class='noBorder'>" ).append( field.getHardwire().charAt( i ) ).append( "</div>" );
					}
				}

				if ("reserved".equalsIgnoreCase( field.getName() ))
					sb.append( "<div class='border reserved'></div>" );
				else if (Validator.isNullOrEmpty( field.getHardwire() ))
				{
					sb.append( "<div class='border'></div>" );
				}
				else
				{
					sb.append( "<div class='border'>" ).append( field.getHardwire().charAt( field.getHardwire().length() - 1 ) ).append( "</div>" );
				}
			}

			return sb.toString();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Renders the first field map's reversed fields with the decoded bits in two passes. The first
	 * pass builds one label string per displayed cell, using the same rules as buildNumberBar
	 * without n. The second pass walks the fields again with a running index, so that label k sits
	 * in the same cell as displayed bit k. Both passes add stop - start + 1 entries per multi-bit
	 * field and one entry per single-bit field, which keeps the index in step. A bad hex value or
	 * any other exception is printed and gives null.
	 */
	public String buildGridBar( ArborRegister register ,
	        String decodeValue )
	{

		try
		{
			StringBuilder sb = new StringBuilder();

			List<ArborField> fields = register.getFieldMaps().get( 0 ).getReversedFields();

			List<DynamicArborField> dynamicFields = generateDynamicFields( fields , null );

			List<String> fieldNumbers = new ArrayList<String>();

			String binaryValue = getBinaryStringFromHexString( decodeValue );

			// This is 63 for the 64-character string, so a string position equals 63 minus the bit
			// number.
			int length = binaryValue.length() - 1;

			for (DynamicArborField field : dynamicFields)
			{
				if (field.getStop() > field.getStart())
				{
					if (!Validator.isNullOrEmpty( field.getLabelStop() ))
					{
						fieldNumbers.add( "<div></div>" );
					}
					else
					{
						fieldNumbers.add( "<div class='registerNumberLabel'>".concat( field.getStop().toString() ).concat( "</div>" ) );
					}

					int width = (field.getStop() - field.getStart()) - 1;

					for (int i = 0 ; i < width ; i++)
					{
						fieldNumbers.add( "<div></div>" );
					}

					if (!Validator.isNullOrEmpty( field.getLabelStart() ))
					{
						fieldNumbers.add( "<div class='registerNumberLabel'>".concat( field.getLabelStart() ).concat( "</div>" ) );
					}
					else
					{
						fieldNumbers.add( "<div class='registerNumberLabel'>".concat( field.getStart().toString() ).concat( "</div>" ) );
					}
				}
				else
				{
					fieldNumbers.add( "<div class='registerNumberLabel'>".concat( field.getStop().toString() ).concat( "</div>" ) );
				}
			}

			int index = 0;

			for (DynamicArborField field : dynamicFields)
			{

				// The field's bits, highest bit first. For example, stop 7 and start 4 give
				// substring(56, 60), four characters with bit 7 at position 56.
				String binString = binaryValue.substring( (length - field.getStop()) , length - field.getStart() + 1 );

				int width = field.getStop() - field.getStart();

				// Counts the bits of non-reserved fields so that a light divider can be drawn at
				// nibble edges. With "right" boundaries the divider goes where width - bitCounter
				// + 1 is a multiple of 4, which aligns nibbles to the field's low end. Otherwise
				// it goes on every fourth cell from the top. Example with stop 5 and start 0
				// (width 5): "right" puts it on the second cell (bit 4), and the other mode puts
				// it on the fourth cell (bit 2). A null nibble setting ends in the catch.
				int bitCounter = 0;
				for (int i = 0 ; i < width ; i++)
				{
					if ("reserved".equalsIgnoreCase( field.getOriginalField().getName() ))
					{
						bitCounter = 0;
						sb.append( "<div class='bits reserved'>" );
					}
					else
					{
						bitCounter++;
						if (field.getOriginalField().getNibbleBoundaries().equalsIgnoreCase("right"))
						{
							int remainingBits = width - bitCounter + 1;
							if (remainingBits % 4 == 0 && bitCounter > 0)
							{
								sb.append( "<div class='bits' style='border-right: 1px solid lightgray; width: 12px;'>" );
							}
							else
							{
								sb.append( "<div class='bits'>" );
							}
						}
						else
						{
							if (bitCounter % 4 == 0 && bitCounter > 0)
							{
								sb.append( "<div class='bits' style='border-right: 1px solid lightgray; width: 12px;'>" );
							}
							else
							{
								sb.append( "<div class='bits'>" );
							}
						}
					}
					sb.append( fieldNumbers.get( index ) ).append(
					        "<span>" ).append( binString.charAt( i ) ).append( "</span> </div>" );
					index++;
				}

				if ("reserved".equalsIgnoreCase( field.getOriginalField().getName() ))
				{
					// The index is still 0 only when the very first field has no inner cells, and
					// only that closing cell gets the extra start class.
					if (index == 0)
						sb.append( "<div class='border reserved bits start'>" ).append( fieldNumbers.get( index ) ).append(
						        "<span>" ).append( binString.charAt( binString.length() - 1 ) ).append( "</span> </div>" );
					else
						sb.append( "<div class='border reserved bits'>" ).append( fieldNumbers.get( index ) ).append(
						        "<span>" ).append( binString.charAt( binString.length() - 1 ) ).append( "</span> </div>" );
				}
				else
				{
					if (index == 0)
						sb.append( "<div class='border bits start'>" ).append( fieldNumbers.get( index ) ).append(
						        "<span>" ).append( binString.charAt( binString.length() - 1 ) ).append( "</span> </div>" );
					else
						sb.append( "<div class='border bits'>" ).append( fieldNumbers.get( index ) ).append( "<span>" ).append(
						        binString.charAt( binString.length() - 1 ) ).append( "</span> </div>" );
				}
				index++;
			}

			return sb.toString();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * An empty decodeValue gives an empty map. Otherwise the map is keyed by value id. Example:
	 * decodeValue 0xA5 with bits 7..4 reads positions 56..59, which hold "1010", so the value is
	 * 10.
	 */
	public Map<String , ArborValue> getSelectedValueMap( ArborRegister register ,
	        ArborField field ,
	        String decodeValue )
	{

		Map<String , ArborValue> valueMap = new HashMap<String , ArborValue>();

		if (StringUtils.isEmpty( decodeValue ))
			return valueMap;

		Long value = null;

		String binaryValue = getBinaryStringFromHexString( decodeValue );

		// Extract the field's bits from the 64-bit binary string (bit 63 is at index 0)
		StringBuilder fieldData = new StringBuilder();
		for (int i = 63 - field.getStop() ; i < 63 - field.getStart() + 1 ; i++)
		{
			fieldData.append( binaryValue.charAt( i ) );
		}

		value = Long.parseUnsignedLong( fieldData.toString() , 2 );

		for (ArborValue arborValue : field.getValues())
		{
			if (!"valuebit".equalsIgnoreCase( arborValue.getType() ))
			{
				if (value.equals( arborValue.getValue() ))
				{
					valueMap.put( arborValue.getId() , arborValue );
				}
			}
			// "valuebit" entries match when any of their bits is set in the field value
			else
			{
				// For example, field value 6 (110b) matches a valuebit entry of 4 but not one of
				// 1, because 6 & 1 is 0.
				Long test = value & arborValue.getValue();
				if (test > 0)
					valueMap.put( arborValue.getId() , arborValue );
			}
		}
		return valueMap;
	}

	/**
	 * Uses the same bit extraction as getSelectedValueMap but returns the number as an unsigned
	 * decimal string. Example: 0xA5 with bits 7..4 gives "10", and an all-ones 64-bit field gives
	 * "18446744073709551615". An empty input returns null.
	 */
	public String getFieldValue( ArborRegister register ,
	        ArborField field ,
	        String decodeValue )
	{

		if (StringUtils.isEmpty( decodeValue ))
			return null;

		Long value = null;

		String binaryValue = getBinaryStringFromHexString( decodeValue );

		StringBuilder fieldData = new StringBuilder();
		for (int i = 63 - field.getStop() ; i < 63 - field.getStart() + 1 ; i++)
		{
			fieldData.append( binaryValue.charAt( i ) );
		}

		value = Long.parseUnsignedLong( fieldData.toString() , 2 );

		String sValue = null;

		try
		{
			sValue = Long.toUnsignedString( value );
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return sValue;
	}

	/**
	 * Removes every "0x" and parses the rest as hex. BigInteger drops leading zeros, so 64 zeros
	 * are prepended before StringUtils.getRight cuts the result to width 64. A string that is not
	 * valid hex throws NumberFormatException to the caller.
	 */
	private String getBinaryStringFromHexString( String hexString )
	{
		hexString = hexString.replace( "0x" , "" );
		String binary = new BigInteger( hexString , 16 ).toString( 2 );
		binary = StringUtils.getRight( "0000000000000000000000000000000000000000000000000000000000000000" + binary , 64 );
		return binary;
	}

	/**
	 * A trailing h or H means hex and a trailing b or B means binary; anything else is read as
	 * decimal. For example, "FFh" gives 255, "1011b" gives 11, and "1B" is read as binary "1",
	 * giving 1. Unparseable text gives -1, but a null string throws.
	 */
	public BigInteger getLongLongValue( String str )
	{
		BigInteger value;
		try
		{
			if (str.endsWith( "h" ) || str.endsWith( "H" ))
			{
				String hexStr = str.substring( 0 , str.length() - 1 );
				value = new BigInteger( hexStr , 16 );
			}
			else if (str.endsWith( "b" ) || str.endsWith( "B" ))
			{
				String binStr = str.substring( 0 , str.length() - 1 );
				value = new BigInteger( binStr , 2 );
			}
			else
			{
				value = new BigInteger( str );
			}
		}
		catch (NumberFormatException e)
		{
			value = new BigInteger( "-1" );
		}
		return value;
	}

	/**
	 * Gives lowercase hex with an "h" suffix, for example 255 becomes "ffh", a form that
	 * getLongLongValue reads back.
	 */
	public String getHexStringFromBigInteger( BigInteger value )
	{
		String hexString = value.toString( 16 ).concat( "h" );
		return hexString;
	}

	public Object getNullValue()
	{
		return null;
	}

	public Boolean getTrueValue()
	{
		return true;
	}

	public Boolean getFalseValue()
	{
		return false;
	}

	/**
	 * Format q_address with a space between each pair of characters.
	 * 
	 * @param rawHex - q_address
	 */
	public String formatRegisterHex( String rawHex )
	{
		// Splits the string into two-character groups separated by spaces without changing case,
		// so "1A2B" becomes "1A 2B". An odd length makes the last substring throw
		// StringIndexOutOfBoundsException.
		StringBuilder sb = new StringBuilder();
		for (int i = 0 ; i < rawHex.length() ; i += 2)
		{
			if (sb.length() > 0)
				sb.append( " " );
			sb.append( rawHex.substring( i , i + 2 ) );
		}
		return sb.toString();
	}

	/**
	 * Pads the hex string to a multiple of four digits and groups them with underscores.
	 */
	public String formatRegisterHexType2( String rawHex )
	{
		// Only a lowercase "h" suffix is removed. Example: "12345h" is padded to "00012345" and
		// returned as "0001_2345".
		if (rawHex.endsWith( "h" ))
			rawHex = rawHex.substring( 0 , rawHex.length() - 1 );

		int n = rawHex.length() % 4;
		if (n > 0)
		{
			rawHex = StringUtils.getRight( "0000" + rawHex , rawHex.length() + (4 - n) );
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0 ; i < rawHex.length() ; i += 4)
		{
			if (sb.length() > 0)
				sb.append( "_" );
			sb.append( rawHex.substring( i , i + 4 ).toUpperCase() );
		}
		return sb.toString();
	}

	/**
	 * Pads the hex string to an even number of digits and separates each byte with a space.
	 */
	public String formatRegisterHexTypeMSR( String rawHex )
	{
		// Example: "abc" is padded to "0abc" and returned as "0A BC".
		if (rawHex.endsWith( "h" ))
			rawHex = rawHex.substring( 0 , rawHex.length() - 1 );

		int n = rawHex.length() % 2;
		if (n > 0)
		{
			rawHex = StringUtils.getRight( "00" + rawHex , rawHex.length() + (2 - n) );
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0 ; i < rawHex.length() ; i += 2)
		{
			if (sb.length() > 0)
				sb.append( " " );
			sb.append( rawHex.substring( i , i + 2 ).toUpperCase() );
		}
		return sb.toString();
	}

	/**
	 * Prefixes the padding and keeps the rightmost `right` characters in uppercase, so (255, "0",
	 * 2) gives "FF". A negative value is shown as its 16-digit two's-complement hex. A null value
	 * gives dashes of the requested width.
	 */
	public String getHex( Long value ,
	        String padding ,
	        int right )
	{
		if (value != null)
		{
			return StringUtils
			        .getRight( padding + Long.toHexString( value ) , right )
			        .toUpperCase();
		}
		else
		{
			return StringUtils
			        .getRight(
			                "------------------------------------------------------------------------------------" , right )
			        .toUpperCase();
		}
	}

	public String getHex( Long valueLower ,
	        Long valueUpper ,
	        String padding ,
	        int right )
	{
		// Rotating by 32 moves the upper word's low half into bits 63..32 before the add. Example:
		// lower 1 and upper 2 give 0x200000001. Either argument being null throws on unboxing.
		Long value = valueLower + Long.rotateLeft( valueUpper , 32 );

		return StringUtils.getRight( padding + Long.toHexString( value ) , right ).toUpperCase();
	}

	public String getByteUnits( int n )
	{
		return byteUnits[ n ];
	}

	/**
	 * Uses regular expressions. If nothing changes (compared ignoring case), it retries with a
	 * pattern matching parentheses around a digit run, so "FIELD(5)" with a match value that is
	 * not found becomes "FIELD" followed by replaceValue. A bad pattern or a null argument returns
	 * the original.
	 */
	public String replace( String original ,
	        String matchValue ,
	        String replaceValue )
	{
		try
		{
			String ret = original.replaceAll( matchValue , replaceValue );

			if (ret.equalsIgnoreCase( original ))
			{
				String newMatchValue = "\\([0-9]*\\)";
				ret = original.replaceAll( newMatchValue , replaceValue );
			}

			return ret;
		}
		catch (Exception ex)
		{
			return original;
		}
	}

	/**
	 * A register flagged both dynamic and dynamic start opens a new group keyed by its key. Later
	 * dynamic registers join the most recent group even if non-dynamic registers appear between
	 * them. Dynamic registers before any start are skipped, and a repeated key replaces the
	 * earlier group.
	 */
	public Map<String , List<ArborRegister>> getDynamicRegisterGroups( List<ArborRegister> registers )
	{

		Map<String , List<ArborRegister>> map = new HashMap<String , List<ArborRegister>>();

		List<ArborRegister> lastGroup = null;

		for (ArborRegister register : registers)
		{
			if (register.getDynamic() && register.getDynamicStart())
			{
				lastGroup = new ArrayList<ArborRegister>();
				map.put( register.getKey() , lastGroup );
				lastGroup.add( register );
			}
			else if (register.getDynamic() && lastGroup != null)
			{
				lastGroup.add( register );
			}
		}
		return map;
	}

	/**
	 * Adds up the register counts across all groups; a null map counts as 0.
	 */
	public Integer getDynamicRegistersSize( Map<String , List<ArborRegister>> groupMap )
	{
		Integer count = 0;

		if (groupMap != null)
		{
			for (List<ArborRegister> registerList : groupMap.values())
			{
				count += registerList.size();
			}
		}

		return count;
	}

	/**
	 * Steps from start by size while below stop, so (0, 10, 4) gives [0, 4, 8].
	 */
	public List<Integer> getRegisterFillerIterator( Integer start ,
	        Integer stop ,
	        Integer size )
	{
		List<Integer> list = new ArrayList<Integer>();
		for (int i = start ; i < stop ; i += size)
			list.add( i );
		return list;
	}

	public List<Integer> getNumberIterator( Integer start ,
	        Integer stop )
	{
		List<Integer> list = new ArrayList<Integer>();
		for (int i = start ; i < stop ; i++)
			list.add( i );
		return list;
	}

	/**
	 * Keeps only the low 32 bits, so 0x100000005L becomes 5; a null value throws.
	 */
	public int longToInteger( Long value )
	{
		int result = value.intValue();
		return result;
	}

	/**
	 * Chooses 2, 3, 4 or 8 hex digits with strict limits, so 254 gives "FEh" but 255 already uses
	 * three digits and gives "0FFh".
	 */
	protected String renderRowLabel( Integer rowLabel )
	{
		if (rowLabel < 255)
			return "<div>" + this.getHex( rowLabel.longValue() , "0" , 2 ) + "h</div>";
		else if (rowLabel < 4095)
			return "<div>" + this.getHex( rowLabel.longValue() , "0" , 3 ) + "h</div>";
		else if (rowLabel < 65535)
			return "<div>" + this.getHex( rowLabel.longValue() , "0" , 4 ) + "h</div>";
		else
			return "<div>" + this.getHex( rowLabel.longValue() , "0" , 8 ) + "h</div>";
	}

	/**
	 * Trims and lowercases the input, then treats an "h" suffix as hex, so "1Fh" gives 31 and " 42
	 * " gives 42. Bad text throws NumberFormatException.
	 */
	public Long parseLong( String s )
	{
		if (s == null)
			return null;
		String s2 = s.trim().toLowerCase();
		if (s2.endsWith( "h" ))
		{
			s2 = s2.substring( 0 , s2.length() - 1 );
			return Long.parseLong( s2 , 16 );
		}
		else
		{
			return Long.parseLong( s2 , 10 );
		}
	}

	/**
	 * Same rules as parseLong but limited to the int range, so "FFFFFFFFh" throws
	 * NumberFormatException.
	 */
	public Integer parseInteger( String s )
	{
		if (s == null)
			return null;
		String s2 = s.trim().toLowerCase();
		if (s2.endsWith( "h" ))
		{
			s2 = s2.substring( 0 , s2.length() - 1 );
			return Integer.parseInt( s2 , 16 );
		}
		else
		{
			return Integer.parseInt( s2 , 10 );
		}
	}

	/**
	 * Uses form encoding, so a space becomes "+".
	 */
	public String urlEncode( String str ) throws UnsupportedEncodingException
	{
		return URLEncoder.encode( str , "UTF-8" );
	}

	public void setNull( String key )
	{
		// Throws NullPointerException if the tool was built without a context.
		if (key != null)
			context.remove( key );
	}

	/**
	 * Remove leading zeroes and underscores.
	 * 
	 * @param address
	 */
	public String chopLeadingZeroes( String address )
	{

		// Drops every '0' and '_' until the first other character, then copies the rest unchanged.
		// For example, "0000_00A0_0010" becomes "A0_0010", and an input made only of zeros and
		// underscores becomes "0".
		StringBuilder newAddress = new StringBuilder();

		boolean stopChopping = false;

		for (int i = 0 ; i < address.length() ; i++)
		{
			if (stopChopping)
			{
				newAddress.append( address.charAt( i ) );
			}
			else
			{
				if ((address.charAt( i ) != '0') && (address.charAt( i ) != '_'))
				{
					stopChopping = true;
					newAddress.append( address.charAt( i ) );
				}
			}
		}

		if (newAddress.length() == 0)
		{
			newAddress.append( "0" );
		}

		return newAddress.toString();
	}

	public ArborRegister createRegister( Integer start ,
	        Integer stop )
	{
		return new ArborRegister( start , stop );
	}

	/**
	 * Turns the version string to a numeric value. This assumes the input format 10.5.11
	 * @param stringVersion
	 */
	public Long getNumericVersion( String stringVersion )
	{
		// Computes major*10000 + minor*100 + patch, so "10.5.11" gives 100511. Input that does not
		// split into exactly three parts gives 0, and a non-numeric part throws
		// NumberFormatException.
		Long versionNumeric = 0L;

		if (!Validator.isNullOrEmpty( stringVersion ))
		{
			String[] versionParts = org.apache.velocity.util.StringUtils.split( stringVersion , "." );
			if (versionParts.length == 3)
			{
				versionNumeric = versionNumeric + (Long.parseLong( versionParts[ 0 ] ) * 10000);
				versionNumeric = versionNumeric + (Long.parseLong( versionParts[ 1 ] ) * 100);
				versionNumeric = versionNumeric + Long.parseLong( versionParts[ 2 ] );
			}
		}
		return versionNumeric;
	}

	/**
	 * Returns true if availableVersion is newer than currentVersion.
	 * 
	 * @param currentVersion
	 * @param availableVersion
	 */
	public boolean isUpdateAvailable( String currentVersion ,
	        String availableVersion )
	{
		// Example: current "10.5.11" (100511) against available "10.6.0" (100600) returns true. A
		// current version without three parts counts as 0.
		return getNumericVersion( availableVersion ) > getNumericVersion( currentVersion );
	}

}
