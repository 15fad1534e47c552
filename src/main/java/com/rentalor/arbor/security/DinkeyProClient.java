package com.rentalor.arbor.security;

import com.rentalor.arbor.services.utils.StringUtils;

import org.javatuples.Triplet;

import uk.dorratra.dinkeydongle.DinkeyPro;

/**
 * Static helpers around the Dinkey Pro dongle API; each call builds a fresh DinkeyPro object, so
 * no dongle state is shared between calls.
 */
public class DinkeyProClient {

	/**
	 * DongleCheck and ReadBytes reject any attached dongle whose SDSN differs from this value.
	 */
	private static final int		MY_SDSN				= 12302;

	/**
	 * Returns whatever GetProdCode reports after a protection check; the check's return code is
	 * ignored, so the result is not proof that a valid dongle is attached.
	 */
	public static String getProductCode() {
		DinkeyPro dongle = new DinkeyPro();
		dongle.function = 1;
		dongle.flags = 16;
		byte data[] = new byte[1024];
		dongle.DDProtCheck(data);
		StringBuffer sb = dongle.GetProdCode();
		
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------
	// Performs a simple check to see whether a Dinkey Dongle is attached.
	// Returns 0 if everything is ok.
	// ---------------------------------------------------------------------------------
	public static int DongleCheck() {
		DinkeyPro dongle = new DinkeyPro();
		byte data[] = new byte[1024];

		// specify the dongle check function
		dongle.function = 7;
		dongle.flags = 16;
		int ret_code = dongle.DDProtCheck(data);

		// if ret_code is not 0 then a dongle with SDSN MY_SDSN was not found
		if (ret_code != 0) {
			// if an error occurs then display the details of the problem
			DisplayError(ret_code, dongle.ext_err);
		} else {
			// check the SDSN of the dongle detected! This may not be a problem
			// you just want to be aware of the fact so that you can prompt the
			// user to insert your dongle if it's not attached
			if (dongle.sdsn != MY_SDSN) {
				// The dongle detected has an SDSN other than MY_SDSN (this is
				// fine if you
				// want your software to work with other people's dongles, but
				// it's a problem otherwise!)
				System.out.println("Incorrect SDSN! Please modify your source code so that MY_SDSN is set to be your SDSN.");
				// Turns a found-but-foreign dongle into a failure, so callers only ever see 0 for
				// a dongle with MY_SDSN.
				ret_code = -1;
			}
		}
		// 0 means success; -1 means wrong SDSN; any other value is the dongle error code already
		// printed by DisplayError.
		return ret_code;
	}

	// ---------------------------------------------------------------------------------
	// Retrieves 20 bytes from address 0 in the dongle protection area
	// and returns them as a string, stopping at the first zero byte.
	// If an error occurs, this function returns an empty string
	// ---------------------------------------------------------------------------------
	public static String ReadBytes() {
		// The buffer length sets how much is read, so changing its size changes rw_length as well.
		DinkeyPro dongle = new DinkeyPro();

		// set up our buffer so we can access chunks of 20 bytes
		byte data[] = new byte[20];

		// specify the read function to read from address 0 and return 20 bytes
		// of data
		dongle.function = 4;
		dongle.flags = 16;
		dongle.rw_offset = 0; // read from offset 0 in the protection area
		dongle.rw_length = data.length; // read 20 bytes
		int ret_code = dongle.DDProtCheck(data);

		// if ret_code is not 0 then a dongle with SDSN MY_SDSN was not found
		if (ret_code != 0) {
			// if an error occurs then display the details of the problem
			DisplayError(ret_code, dongle.ext_err);
			// Every failure path returns an empty string, which getDongleInfo treats as no dongle
			// data.
			return "";
		} else {
			// check the SDSN of the dongle detected! This may not be a problem
			// you just want to be aware of the fact so that you can prompt the
			// user to insert your dongle if it's not attached
			if (dongle.sdsn != MY_SDSN) {
				// The dongle detected has an SDSN other than MY_SDSN (this is
				// fine if you
				// want your software to work with other people's dongles, but
				// it's a problem otherwise!)
				System.out.println("Incorrect SDSN! Please modify your source code so that MY_SDSN is set to be your SDSN.");
				return "";
			} else {
				// Check the return code (ret_code is set in the dongle
				// structure)
				if (dongle.ret_code == 0) {
					StringBuilder buffer = new StringBuilder();
					// Each byte is cast straight to a char, so only single-byte text reads back
					// correctly; all 20 bytes are used when no zero byte is present.
					for (int i=0;i < data.length && data[i] != 0x00;i++)
						buffer.append((char)data[i]);

					return buffer.toString();
				}
			}
		}

		// Reached only when the outer check passed but the structure's own ret_code is nonzero.
		System.out.println("Dinkey Dongle protection error");
		return "";
	}

	// ---------------------------------------------------------------------------------
	// Display a friendly error message for the ret_code error code specified
	// ---------------------------------------------------------------------------------
	public static void DisplayError(int ret_code, int ext_err) {
		String errString;
		// Codes not listed fall through to the generic message, which also prints the extended
		// error.
		switch (ret_code) {
		case 401:
			errString = new String("Error! No dongles detected!");
			break;
		case 403:
			errString = new String("Error! The dongle detected has a different type to the one specified in DinkeyAdd.");
			break;
		case 404:
			errString = new String("Error! A dongle detected has a different model to those specified in DinkeyAdd.");
			break;
		case 409:
			errString = new String("Error! The dongle detected has not been programmed by DinkeyAdd.");
			break;
		case 410:
			errString = new String("Error! The dongle detected has a different Product Code to the one specified in DinkeyAdd.");
			break;
		case 411:
			errString = new String("Error! This software's licence was not found in the dongle detected.");
			break;
		case 413:
			errString = new String("Error! This software has not been locked by DinkeyAdd. For guidance please read the DinkeyAdd chapter of the user manual.");
			break;
		case 417:
			errString = new String("Error! One or more of the parameters set in the DRIS is incorrect.\n"
					+ "It could also be caused if you are encrypting the DRIS in your code but did not specify DRIS encryption in DinkeyAdd - or vice versa.");
			break;
		case 423:
			errString = new String("Error! The number of network users has been exceeded.");
			break;
		case 435:
			errString = new String("Error! DinkeyServer has not been detected on the network.");
			break;
		default:
			// A general error occurred.
			errString = new String("An error occurred checking the dongle. Error: " + ret_code + "\nExtended Error: " + ext_err);
		}

		System.out.println(errString);
	}

	/**
	 * Returns (found, first field, second field); any failure gives (false, "", "").
	 */
	public Triplet<Boolean, String, String> getDongleInfo(){
		Triplet<Boolean, String, String> info = new Triplet<Boolean, String, String>(false,"", "");
		if (DongleCheck() != 0)
			return info;

		String data = ReadBytes();
		if(data.length() == 0)
			return info;
		
		// Data must hold exactly one "|" separator; any other count is treated as no dongle info.
		String[] dataParts = StringUtils.split(data, "|");
		if(dataParts.length == 2)
			return new Triplet<Boolean, String, String>(true
						, ((String)dataParts[0]).replaceAll("_", "")
						, ((String)dataParts[1]).replaceAll("_", ""));
		
		return info;
	}
}
