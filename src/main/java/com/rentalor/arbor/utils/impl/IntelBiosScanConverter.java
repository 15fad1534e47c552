/*
 * Converts a PCI configuration dump into an XML description of PCI devices; each dump line holds a
 * 16-hex-digit packed location and four 32-bit words. isSupported looks for any line of that
 * shape. convert walks the lines in order and opens a device element at each register offset 0
 * whose first word is not all ones, then writes each later 16-byte row of that device as a bytes
 * element. A device is closed with placeholder BARs when the next offset 0 or the end of input
 * arrives; a function whose first word is ffffffff gets no element and its rows are skipped.
 */
package com.rentalor.arbor.utils.impl;

import com.rentalor.arbor.utils.ConvertException;
import com.rentalor.arbor.utils.ScanConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntelBiosScanConverter implements ScanConverter {
    /**
     * Matched with lookingAt, so only the start of a line must fit: a 4-hex-digit label with
     * colon, two spaces, a 16-digit packed location, then four 8-digit words separated by single
     * spaces; anything after the fifth group is ignored.
     */
    private final static Pattern pattern_ = Pattern.compile("^0x[0-9a-fA-F]{4}:  [0-9a-fA-F]{16} [0-9a-fA-F]{8} [0-9a-fA-F]{8} [0-9a-fA-F]{8} [0-9a-fA-F]{8}");

    public IntelBiosScanConverter() {
    }

    @Override
    public boolean isSupported(String input) throws ConvertException {
        BufferedReader br = null;

        Matcher m;
        // Returns true at the first matching line anywhere in the file and false at end of file; a
        // file that cannot be opened or read falls into the catch and also yields false.
        try {
            br = new BufferedReader(new FileReader(input));

            while (true) {
                String line;
                if ((line = br.readLine()) != null) {
                    m = pattern_.matcher(line);
                    if (!m.lookingAt()) {
                        continue;
                    }

                    return true;
                }

                return false;
            }
        } catch (Exception ex) {
            // unreadable input is not supported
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
            // The output file is created before the input is opened, so a missing input still
            // leaves a partly written output file behind when the ConvertException is thrown.
            bw = new BufferedWriter(new FileWriter(output));
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            bw.write("<system type='x86' version='1.0'>\n");
            bw.write("\t<pci>\n");

            String line;
            bw.write("\t\t<timestamp></timestamp>\n");
            br = new BufferedReader(new FileReader(input));
            // headerWritten says whether a device element is currently open and later rows belong
            // to it; first stays true until the first device is opened.
            boolean first = true;
            boolean headerWritten = false;
            Integer headerType = 0;

            while ((line = br.readLine()) != null) {
                if (!pattern_.matcher(line).lookingAt()) {
                    continue;
                }
                // Splitting on runs of spaces puts the label in fields[0], the packed location in
                // fields[1] and the four words in fields[2] to fields[5].
                String[] fields = line.split("[ ]+");
                // The 16-digit field after the colon holds bus, device, function and register
                // offset in one number, so it is parsed as hex; the four dwords follow it.
                BigInteger bdfo = new BigInteger(fields[1], 16);
                // Bits 20-26 give the bus, 15-19 the device, 12-14 the function and 0-11 the
                // register offset; for example 0000000000113010 is 0x113010, giving bus 1, device
                // 2, function 3 and offset 0x10.
                int bus = bdfo.shiftRight(20).and(new BigInteger("7F", 16)).intValue();
                int device = bdfo.shiftRight(15).and(new BigInteger("1F", 16)).intValue();
                int function = bdfo.shiftRight(12).and(new BigInteger("7", 16)).intValue();
                BigInteger offset = bdfo.and(new BigInteger("FFF", 16));
                int offsetInt = offset.intValue();
                String deviceCode;
                String vendorCode;
                // Offset 0 starts a new function, so any open device is finished first and each
                // device element is closed once before the next one opens.
                if (offsetInt == 0) {
                    if (headerWritten && !first) {
                        this.writeBars(bw, headerType);
                        bw.write("\t\t\t</config>\n");
                        bw.write("\t\t</device>\n");
                    }

                    // A first word of ffffffff means nothing answers at this location; clearing
                    // headerWritten makes its later rows be dropped until the next offset 0.
                    if (!fields[2].toLowerCase().equals("ffffffff")) {
                        this.writeBDFHeader(bw, bus, device, function);
                        // The first word is read as one 32-bit value, so its high four digits
                        // become the device code and its low four the vendor code: 12345678 gives
                        // device 1234 and vendor 5678.
                        deviceCode = fields[2].substring(0, 4).toUpperCase();
                        vendorCode = fields[2].substring(4, 8).toUpperCase();
                        this.writeDeviceVendor(bw, deviceCode, vendorCode);
                        headerWritten = true;
                        first = false;
                        this.writeBytes(bw, fields[2], fields[3], fields[4], fields[5], offset);
                    } else {
                        headerWritten = false;
                    }
                } else if (headerWritten) {
                    this.writeBytes(bw, fields[2], fields[3], fields[4], fields[5], offset);
                }
            }

            // The last open device is closed before the root elements; headerType stays 0, so
            // writeBars always writes six bars.
            if (headerWritten) {
                this.writeBars(bw, headerType);
                bw.write("\t\t\t</config>\n");
                bw.write("\t\t</device>\n");
            }
            bw.write("\t</pci>\n");
            bw.write("</system>");
        } catch (Exception e) {
            // Any failure, such as a malformed number, is reported as a ConvertException carrying
            // the cause's message, and the finally block still closes the streams that were
            // opened.
            e.printStackTrace();
            throw new ConvertException("Scan conversion failed: " + e.getMessage());
        } finally {
            // The reader is only opened after the writer exists, so checking bw first still
            // reaches every reader that was opened.
            if (bw != null) {
                try {
                    if (br != null) {
                        br.close();
                    }
                    bw.flush();
                    bw.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

    }

    private void writeBDFHeader(BufferedWriter writer, int bus, int dev, int fun) throws IOException {
        writer.write("\t\t<device type='pci' bus='");
        writer.write(Integer.toString(bus));
        writer.write("' device='");
        writer.write(Integer.toString(dev));
        writer.write("' function='");
        writer.write(Integer.toString(fun));
        writer.write("'>\n");
    }

    private void writeDeviceVendor(BufferedWriter writer, String devId, String vendId) throws IOException {
        writer.write("\t\t\t<device>");
        writer.write(devId);
        writer.write("</device>\n");
        writer.write("\t\t\t<vendor>");
        writer.write(vendId);
        writer.write("</vendor>\n");
        writer.write("\t\t\t<config>\n");
    }

    /**
     * Writes one row as a bytes element from start to start+15 in unpadded lower-case hex: offset
     * 0x10 gives start='10h' stop='1fh', offset 0 gives '0h' and 'fh'. The even-length check holds
     * for every line that passed the pattern, and a write error is printed here rather than passed
     * on, so convert carries on.
     */
    private void writeBytes(BufferedWriter writer, String dw1, String dw2, String dw3, String dw4, BigInteger start) {
        try {
            if (dw1.length() % 2 == 0) {
                writer.write("\t\t\t\t<bytes start='");
                writer.write(start.toString(16).toLowerCase() + "h' stop='");
                writer.write(start.add(new BigInteger("15")).toString(16).toLowerCase());
                writer.write("h'>");
                writer.write(this.spaceAndFixByteOrder(dw1) + " ");
                writer.write(this.spaceAndFixByteOrder(dw2) + " ");
                writer.write(this.spaceAndFixByteOrder(dw3) + " ");
                writer.write(this.spaceAndFixByteOrder(dw4));
                writer.write("</bytes>\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Reverses the byte order of a hex string and separates the bytes with spaces.
    private String spaceAndFixByteOrder(String hexString) {
        // Two characters per byte plus one space between neighbouring bytes: eight digits need 8 +
        // 4 - 1 = 11 characters.
        char[] charArr = new char[hexString.length() + hexString.length() / 2 - 1];

        int newindex = 0;
        int oldindex = hexString.length() - 2;

        // Pairs are copied from the end of the input to the front of the result, so 12345678
        // becomes 78 56 34 12; the length check skips the space after the final pair.
        while (oldindex >= 0) {
            hexString.getChars(oldindex, oldindex + 2, charArr, newindex);
            oldindex -= 2;
            newindex += 2;
            if (newindex < charArr.length) {
                charArr[newindex] = ' ';
                ++newindex;
            }
        }

        return new String(charArr);
    }

    /**
     * Writes zero-valued placeholder BAR elements: six for header type 0 and two for any other
     * value.
     */
    private void writeBars(BufferedWriter bw, Integer headerType) throws IOException {
        int n = headerType == 0 ? 6 : 2;

        for (int i = 0; i < n; ++i) {
            bw.write("\t\t\t\t<bar id='");
            bw.write("" + i);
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
