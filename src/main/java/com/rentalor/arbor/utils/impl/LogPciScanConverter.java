/*
 * Converts a text log of PCI configuration dumps into the same XML device description, one device
 * element per "PCI Dump for Bus" heading. Each line is first stripped of table-drawing characters
 * and has its spaces collapsed. A heading closes any open device and opens a new one from the bus,
 * device and function in parentheses, and each following five-field row becomes a bytes element;
 * the row at offset 000 also gives device, vendor and header type. A row containing eight dots
 * marks skipped zero rows, written as one repeated-zero range once the next row or the device end
 * shows where they stop.
 */
package com.rentalor.arbor.utils.impl;

import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.utils.ConvertException;
import com.rentalor.arbor.utils.ScanConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogPciScanConverter implements ScanConverter {
    /** Logging class. */
    static Log log = LogFactory.getLog(LogPciScanConverter.class);
	
	public LogPciScanConverter() {
	}
	
	@Override
	public boolean isSupported(String input) throws ConvertException {
        BufferedReader br = null;
        String bdfLinePattern = "PCI Dump for Bus";
        Pattern pattern = Pattern.compile(bdfLinePattern);
		
	    // Only the first ten lines are checked: one of them must start with the heading once pipes
	    // are removed and it is trimmed, so "| PCI Dump for Bus 0 (...) |" qualifies; the eleventh
	    // line returns false, and read errors also give false.
	    try {
	        br = new BufferedReader(new FileReader(input));
	        String line = null;
	        int lineNumber = 0;

	        while ((line = br.readLine()) != null) {
	        	if (lineNumber > 9) {
	        		return false;
	        	}
	        	
	            line = line.trim().replace("|", "");
	            line = line.trim().replaceAll(" +", " ");
	        	Matcher m = pattern.matcher(line);
	        	if (m.lookingAt()) {
	        		return true;
	        	}
	        	lineNumber++;
	        }
		} catch (Exception ex) {
            // we don't care
		} finally {
	        if (br != null) {
	            try {
	                br.close();
	            } catch (Exception ex) {
	                ex.printStackTrace();
	            }
	        }
        }
	    return false;
	}
	
	@Override
	public void convert(String input, String output) throws ConvertException {
	    BufferedWriter bw = null;
	    BufferedReader br = null;
	    
	    try {
	       bw = new BufferedWriter(new FileWriter(output));
	       bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	       bw.write("<system type='x86' version='1.0'>\n");
	       bw.write("\t<pci>\n");
	       bw.write("\t\t<timestamp></timestamp>\n");
	       
	       
	       String line = null;
	       br = new BufferedReader(new FileReader(input));
	       // inConfigSpace is true while a device element is open and fillZeroes marks a dotted
	       // block not yet written; lastWrittenRangeStart holds the hex offset of the last written
	       // row and is not reset between devices, and headerType keeps its value until an offset
	       // 000 row sets it.
	       boolean inConfigSpace = false;
	       boolean fillZeroes = false; 
	       Integer headerType = 0;
	       String lastWrittenRangeStart = "";
	       String bdfLinePattern = "PCI Dump for Bus";
	       Pattern pattern = Pattern.compile(bdfLinePattern);
	       while ((line = br.readLine()) != null) {
	    	   // Removing |, + and - drops table borders and separators, and collapsing spaces
	    	   // leaves data rows as tokens separated by single spaces.
	    	   line = line.trim().replace("|", "");
	    	   line = line.trim().replace("+", "");
	    	   line = line.trim().replaceAll("-", "");
	    	   line = line.trim().replaceAll(" +", " ");

	    	   Matcher m = pattern.matcher(line);
	           // A heading while a device is open finishes that device first: a pending zero block
	           // is extended to the ff0 row (stop fff), then the BARs and closing tags are
	           // written.
	           if (m.lookingAt() && inConfigSpace) {
	        	   // this is header of the next device
	        	   // complete pending device
	        	   if (fillZeroes && !"ff0".equalsIgnoreCase(lastWrittenRangeStart)) {
	        		   // If the last row was 0f0, the fill runs from 100h to fffh; when the last
	        		   // row already was ff0 there is nothing left to fill.
	        		   Integer startBytesAddress = Integer.parseInt(lastWrittenRangeStart, 16) + 16;
	        		   Integer lastStartBytesAddress = Integer.parseInt("ff0", 16);
	        		   writeRepeatZeroes(bw, startBytesAddress, lastStartBytesAddress);
	        	   }
	        	   fillZeroes = false;
	        	   writeBars(bw, headerType);
	        	   
	        	   bw.write("\t\t\t</config>\n");
	        	   bw.write("\t\t</device>\n");
	        	   
	        	   String[] lineSplit = StringUtils.split(line, " "); 
	        	   if (lineSplit.length > 0) {	        	   
	        		   writeBdfHeader(bw, line);
	        		   inConfigSpace = true;
	        	   }
	               continue;
	           } else if (m.lookingAt()) {
	        	   // this is header of the first device 
	        	   String[] lineSplit = StringUtils.split(line, " "); 
	        	   if (lineSplit.length > 0) {	        	   
	        		   writeBdfHeader(bw, line);
	        		   inConfigSpace = true;
	        	   }
	               continue;
	           }
	           if (inConfigSpace) {
	        	   // The dotted line itself writes nothing; the range it stands for is only known
	        	   // once the next row's offset is read.
	        	   if (line.contains("........")) {
	        		   // content of this line will be repeated zeroes, line will be covered by "repeat=true" and step size register block
	        		   fillZeroes = true;
	        		   continue;
	        	   }
	        	   String[] lineSplit = StringUtils.split(line, " ");
	        	   // Only rows with exactly five tokens count as data, an offset label and four
	        	   // 32-bit words; other lines inside a device are ignored.
	        	   if (lineSplit.length == 5) {
	        		   // The offset is the part after the colon in the first token, read as hex,
	        		   // for example 0f0.
	        		   String[] range = lineSplit[0].split(":");
	        		   if (range[1].equals("000")) {
	        			   // The last token is treated as the word at offset 0 and the first as
	        			   // the word at offset 0x0C; here the last token's low four digits give
	        			   // the vendor and its high four the device.
	        			   String vendorCode = lineSplit[4].substring(4);
		        		   String deviceCode = lineSplit[4].substring(0, 4);
		        		   
		        		   // Digits 2-3 of the first token give the header-type byte, and & 0x3F
		        		   // clears its top two bits, so 80 gives type 0 (six BARs) and 81 gives
		        		   // type 1 (two BARs).
		        		   headerType =Integer.parseInt(lineSplit[1].substring(2,4), 16) & 0x3F;
		        		 
		        		   bw.write("\t\t\t<device>");
		        		   bw.write(deviceCode.toUpperCase());
		        		   bw.write("</device>\n");
		        		   bw.write("\t\t\t<vendor>");
		        		   bw.write(vendorCode.toUpperCase());
		        		   bw.write("</vendor>\n");		        		   
		        		   bw.write("\t\t\t<config>\n");
	        		   } else if (fillZeroes) {
	        			   // A row after a dotted line first emits the skipped block: last row 0f0
	        			   // and current row 200 give a repeat range from 100h to 1ffh.
	        			   Integer startBytesAddress = Integer.parseInt(lastWrittenRangeStart, 16) + 16;
		        		   Integer lastStartBytesAddress = Integer.parseInt(range[1], 16) - 16;
	        			   writeRepeatZeroes(bw, startBytesAddress, lastStartBytesAddress);
	        			   fillZeroes = false;
	        		   }
					   // Set before this row is formatted, so the next zero fill starts 16 bytes
					   // after this row.
					   lastWrittenRangeStart = range[1];
					   
	        		   // Offsets are printed in lower-case hex without leading zeros and padded
	        		   // only up to two digits: 000 gives 00 to 0f, 010 gives 10 to 1f, ff0 gives
	        		   // ff0 to fff.
	        		   String start = Integer.toHexString(Integer.parseInt(range[1], 16));
	        		   String stop = Integer.toHexString(Integer.parseInt(range[1], 16) + 15 );
	        		   if (start.length() == 1) {
	        			   start = "0".concat(start);
	        		   }
	        		   if (stop.length() == 1) {
	        			   stop = "0".concat(stop);
	        		   }
	        		   bw.write("\t\t\t\t<bytes start='");
	        		   bw.write(start);
	        		   bw.write("h' stop='");
	        		   bw.write(stop);
	        		   bw.write("h'>");
	        		   
	        		   String bytes = "";
	        		   // start from the last dword
	        		   for (int i = 4; i > 0; i--) {
	        			   // Each word's bytes are emitted lowest first, so a last token of
	        			   // 12345678 at offset 0 is written 78 56 34 12, followed by the bytes of
	        			   // offset 4 and so on; the loop ends with one trailing space, and the
	        			   // string passes through StringUtils.chop before writing.
	        			   bytes += lineSplit[i].substring(6) + " " + lineSplit[i].substring(4, 6) + " " +
	        			   	        lineSplit[i].substring(2, 4) + " " + lineSplit[i].substring(0, 2) + " ";  
	        		   }
	        		   bw.write(StringUtils.chop(bytes.toUpperCase()));
	        		   bw.write("</bytes>\n");
	        	   }
	           }
	       }
	       // Only a following heading closes a device inside the loop, so the last device of the
	       // log is completed here.
	       if (inConfigSpace) {
	    	   // corner case -> fill and close the last device.
	    	   if (fillZeroes && !"ff0".equalsIgnoreCase(lastWrittenRangeStart)) {
	    		   Integer startBytesAddress = Integer.parseInt(lastWrittenRangeStart, 16) + 16;
        		   Integer lastStartBytesAddress = Integer.parseInt("ff0", 16);	        		   
        		   writeRepeatZeroes(bw, startBytesAddress, lastStartBytesAddress);
        		   fillZeroes = false;
	    	   }
        	   writeBars(bw, headerType);
        	   
        	   bw.write("\t\t\t</config>\n");
        	   bw.write("\t\t</device>\n");
        	   inConfigSpace = false;
	       }
           bw.write("\t</pci>\n");
           bw.write("</system>\n");

	    } catch (Throwable t) {
	    	// Any Throwable, such as an index or number error from a malformed row, is logged and
	    	// turned into a ConvertException with the cause's message.
	    	log.error(t);
	    	throw new ConvertException("Scan conversion failed: " + t.getMessage());
	    } finally {
		    if (bw != null) {
		        try {
		            if (br != null) {
		                br.close();
		            }
		        	bw.flush();
		            bw.close();
		        } catch (Exception ex) {
		        	log.error(ex);
		        }
		    }
	    }	    
	}
	
	/**
	 * Takes the last three comma-separated fields after the "(" as bus, device and function in hex
	 * with an optional 0x prefix and writes them in decimal: "(PCI Bridge, 0x1A, 3, 0)" gives bus
	 * 26, device 3, function 0. Parsing failures are logged and rethrown with the cause attached.
	 */
	private void writeBdfHeader(BufferedWriter bw, String s) throws Exception {
		// expected input: "| PCI Dump for Bus 0 (PCI Bridge, 0, 0, 0) |";
		String[] bdf = StringUtils.split(s, "(");
		try {
			String[] parts = StringUtils.split(bdf[1], ",");
			int n = parts.length;
			String bus = parts[n - 3].trim().replace("0x", "");
			String device = parts[n - 2].trim().replace("0x", "");
			String function = parts[n - 1].replace(")", "").trim().replace("0x", "");
			
			// convert to decimal values
			bus = String.valueOf(Integer.parseInt(bus, 16));
			device = String.valueOf(Integer.parseInt(device, 16));
			function = String.valueOf(Integer.parseInt(function, 16));
			
			bw.write("\t\t<device type='pci' bus='");
		    bw.write(bus);
		    bw.write("' device='");
		    bw.write(device);
		    bw.write("' function='");
		    bw.write(function);
		    bw.write("'>\n");
		} catch (Throwable t) {
			log.error(t);
			throw new Exception("Device header could not be parsed", t);
		}
	}
	
	/**
	 * Writes one bytes element with repeat='true' and the single value 00, from bytesStartAddress
	 * to lastBytesStartAddress + 15 in hex; each end is padded to two digits only when it has one.
	 */
	private void writeRepeatZeroes(BufferedWriter bw, Integer bytesStartAddress, Integer lastBytesStartAddress) throws Exception {
		try {
			String start = Integer.toHexString(bytesStartAddress);
 		    String stop = Integer.toHexString(lastBytesStartAddress.intValue() + 15);
 		    if (start.length() == 1) {
    		    start = "0".concat(start);
    	    }
    	    if (stop.length() == 1) {
    		    stop = "0".concat(stop);
    	    }
 		    bw.write("\t\t\t\t<bytes start='");
 		    bw.write(start);
 		    bw.write("h' stop='");
 		    bw.write(stop);
 		    bw.write("h' repeat='true'>00</bytes>\n");
		} catch (Throwable t) {
			log.error(t);
			throw new Exception("Device header could not be parsed", t);
		}
	}
	
	/**
	 * Writes zero-valued placeholder BARs: six when the header type from the offset 000 row is 0,
	 * two otherwise.
	 */
	private void writeBars(BufferedWriter bw, Integer headerType) throws IOException {
		int n = (headerType == 0) 	  ? 6 : 2;
		for (int i = 0; i < n ; i++) {
			bw.write("\t\t\t\t<bar id='");
			bw.write(""+i);
			bw.write("'>00 00 00 00</bar>\n");
		}
	}

	/**
	 * Reports a single domain for every input.
	 */
	@Override
	public int getNumberOfDomains() {
		return 1;
	}

}
