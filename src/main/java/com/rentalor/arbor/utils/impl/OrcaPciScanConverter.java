/*
 * Converts a register dump into the XML system description. In the dump, each device starts with a
 * "PCI Registers for Bus[..], Dev[..], Func[..]" line, followed by rows of a row number and 16
 * byte values. isSupported looks for that header near the top of the file. convert makes a single
 * pass in which each header closes the previous device and opens the next, writing everything to
 * one file.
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

public class OrcaPciScanConverter implements ScanConverter {
	@Override
	public boolean isSupported(String rawScanFile) throws ConvertException {
		BufferedReader br = null;
		String line = null;
		Pattern pattern = Pattern.compile("PCI Registers for");
		Matcher m;

		try {
			br = new BufferedReader(new FileReader(rawScanFile));
			int i = 0;
			// Only the first 10 lines are checked, and lookingAt requires the marker at the start
			// of a line.
			while ((line = br.readLine()) != null && i < 10) {
				m = pattern.matcher(line);
				if (m.lookingAt()) {
					return true;
				} else {
					i++;
				}
			}
		} catch (Exception ex) {
			return false;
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
	public void convert(String rawScanFile, String arbSysFile) throws ConvertException {
		BufferedWriter bw = null;
		BufferedReader br = null;

		try {
			bw = new BufferedWriter(new FileWriter(arbSysFile));

			bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			bw.write("<system type='x86' version='1.0'>\n");
			bw.write("\t<pci>\n");
			bw.write("\t\t<timestamp></timestamp>\n");

			br = new BufferedReader(new FileReader(rawScanFile));

			boolean bdfStart = false;
			boolean inConfigSpace = false;
			String nextLine = null;
			Integer headerType = 0;

			Pattern pattern = Pattern.compile("PCI Registers for");
			Matcher m;

			while ((nextLine = br.readLine()) != null) {
				// Trimming and collapsing runs of spaces lets the header match at the line start
				// and makes the splits below give one token per value.
				nextLine = nextLine.trim().replaceAll(" +", " ");
				m = pattern.matcher(nextLine);
				
				// A new header first closes the device in progress, writing its BARs.
				if (m.lookingAt() && inConfigSpace == true) {
					writeBars(bw, headerType);
					bw.write("\t\t\t</config>\n");
					bw.write("\t\t</device>\n");

					bdfStart = true;

					String[] lineSplit = StringUtils.split(nextLine, " ");
					if (lineSplit.length > 0) {
						writeBdfHeader(bw, nextLine);
						inConfigSpace = true;
					}
				} else if (m.lookingAt()) {
					bdfStart = true;

					String[] lineSplit = StringUtils.split(nextLine, " ");
					if (lineSplit.length > 0) {
						writeBdfHeader(bw, nextLine);
						inConfigSpace = true;
					}
				} else if (inConfigSpace == true) {
					String[] lineSplit = StringUtils.split(nextLine, " ");

					if (lineSplit.length == 17) {
						String start = StringUtils.chop(lineSplit[0]);
						
						// A one-character first token chops to empty and the row is skipped.
						if (start.length() > 0) {
						
							// The first token is a row number rather than a byte offset: one
							// leading zero is dropped and a 0 appended, so 01: gives 10, 10: gives
							// 100, and 00: gives the 00 tested below.
							if (start.startsWith("0")) {
								start = StringUtils.getRight(start, start.length() - 1);
							}
							start = start.concat("0");
							
							if (start.equals("00")) {
		
								// Byte pairs are swapped out of little-endian order, e.g. 86 80
								// gives vendor 8086.
								String vendorCode = lineSplit[2] + lineSplit[1];
		
								String deviceCode = lineSplit[4] + lineSplit[3];
		
								String headerTypeString = lineSplit[15];
								// Token 15 is the header type byte at 0x0E; the 0x3F mask drops
								// the multifunction bit.
								headerType = Integer.parseInt(headerTypeString, 16) & 0x3F;
		
								bw.write("\t\t\t<device>");
								bw.write(deviceCode.toUpperCase());
								bw.write("</device>\n");
		
								bw.write("\t\t\t<vendor>");
								bw.write(vendorCode.toUpperCase());
								bw.write("</vendor>\n");
								bw.write("\t\t\t<config>\n");
							}
		
							bw.write("\t\t\t\t<bytes start='");
							bw.write(start.toLowerCase());
							bw.write("h' stop='");
							// Stop is start plus 15 in lowercase hex, e.g. 10 gives 1f.
							bw.write(Integer.toHexString(Integer.parseInt(start, 16) + 15));
							bw.write("h'>");
		
							String bytes = "";
							for (int i = 0; i < 16; i++) {
								bytes += (lineSplit[i + 1] + " ");
							}
							bw.write(StringUtils.chop(bytes.toUpperCase()));
		
							bw.write("</bytes>\n");
						}
					}
				}
			}

			// The last device has no following header to close it.
			if (inConfigSpace == true) {
				writeBars(bw, headerType);
				bw.write("\t\t\t</config>\n");
				bw.write("\t\t</device>\n");

				inConfigSpace = false;
				bdfStart = false;
			}

			bw.write("\t</pci>\n");
			bw.write("</system>\n");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ConvertException("Scan conversion failed: " + ex.getMessage());
		} finally {
			if (bw != null) {
				try {
					br.close();
					bw.flush();
					bw.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private void writeBdfHeader(BufferedWriter bw, String s) throws IOException {
		// Once commas are removed, tokens 3 to 5 are Bus[..], Dev[..] and Func[..]; Bus[1A]
		// Dev[00] Func[0] gives bus 26, device 0 and function 0, written in decimal.
		s = s.replaceAll(",", "");
		String bdfStringArray[] = StringUtils.split(s, " ");

		String bus = bdfStringArray[3].replace("Bus[", "").replace("]", "");
		String device = bdfStringArray[4].replace("Dev[", "").replace("]", "");
		String function = bdfStringArray[5].replace("Func[", "").replace("]", "");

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
	}

	private void writeBars(BufferedWriter bw, Integer headerType) throws IOException {
		// Six zero BARs for header type 0, two for any other type.
		int n = (headerType == 0) ? 6 : 2;
		for (int i = 0; i < n; i++) {
			bw.write("\t\t\t\t<bar id='");
			bw.write("" + i);
			bw.write("'>00 00 00 00</bar>\n");
		}
	}

	@Override
	public int getNumberOfDomains() {
		// Every device is written to a single file.
		return 1;
	}
}
