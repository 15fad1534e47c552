/*
 * Converts a PCI configuration listing into the same XML system description as the other
 * converters. In the listing, each device starts with a "PCI config space for" line, then a dashed
 * separator, then rows of an address range and four 32-bit words. isSupported accepts a file when
 * a line starting with "PCI 0/0/0:" appears early. convert reads the input once and steps through
 * two flags: bdfStart is set after a device header and inConfigSpace after its separator. A device
 * is closed by a row that ends at 0FFF, and all devices go to one output file.
 */
package com.rentalor.arbor.utils.impl;

import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.utils.ConvertException;
import com.rentalor.arbor.utils.ScanConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

public class NetAppScanConverter implements ScanConverter {

    @Override
    public boolean isSupported(String rawScanFile) throws ConvertException {
        BufferedReader br = null;
        
        try {
            br = new BufferedReader(new FileReader(rawScanFile));  
            
            String nextLine = null;
            int i = 0;
            // Only the first 20 lines are checked for the marker.
            while (((nextLine = br.readLine()) != null) && (i < 20)) {   
                if (nextLine.startsWith("PCI 0/0/0:")) {
                    return true;
                } else {
                    i++;
                }
            }   
        }
        catch(Exception ex) {
            // Unreadable files count as unsupported instead of raising ConvertException.
            return false;
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return false;
    }

    @Override
    public void convert(String rawScanFile, String arbSysFile) throws ConvertException {
        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter(new FileWriter(arbSysFile));
                
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            bw.write("<system type='x86' version='1.0'>\n");
            bw.write("\t<pci>\n");
            bw.write("\t\t<timestamp></timestamp>\n");
            
            BufferedReader br = new BufferedReader(new FileReader(rawScanFile));
                
            boolean bdfStart = false;
            boolean inConfigSpace = false;
            String nextLine = null;
            Integer headerType = 0;
                    
            while ((nextLine = br.readLine()) != null) {
                if (nextLine.startsWith("PCI config space for ")) {
                    bdfStart = true;

                    String[] lineSplit = StringUtils.split(nextLine, " ");
                    // A header with fewer than 8 tokens opens no device element, yet bdfStart is
                    // already set, so its rows are still converted once the separator appears.
                    if (lineSplit.length >= 8) {
                        // Token 5 without its last character is the bus, and token 7 holds
                        // device/function; all three are written as they appear, not parsed as
                        // hex.
                        String bus = StringUtils.chop(lineSplit[5]);
                        
                        String df[] = StringUtils.split(lineSplit[7], "/");
                        String device = df[0];
                        String function = df[1];
                        
                        bw.write("\t\t<device type='pci' bus='");
                        bw.write(bus);
                        bw.write("' device='");
                        bw.write(device);
                        bw.write("' function='");
                        bw.write(function);
                        bw.write("'>\n");  
                    }
                } else if (bdfStart && nextLine.equals("------------------------------------------------")) {
                    // The separator starts the rows, and headerType is reset so that a device
                    // without an offset 0000 row gets six BARs.
                    inConfigSpace = true;
                    headerType = 0;
                } else if (inConfigSpace == true) {   
                    String[] lineSplit = StringUtils.split(nextLine, " ");
                    
                    // Rows need exactly five tokens: the address range and four words.
                    if (lineSplit.length == 5) {
                        String addressRange = lineSplit[0];
                        // The row lists words from the highest address down, so they are reversed
                        // to put the word at the lowest address first.
                        String dWords[] = {lineSplit[4], lineSplit[3], lineSplit[2], lineSplit[1]};
                        
                        // The range is given high end first, so the second part, with its last
                        // character chopped, is the start and the first part is the stop.
                        String addressSplit[] = StringUtils.split(addressRange, "...");
                        String start = StringUtils.chop(addressSplit[1]);
                        String stop  = addressSplit[0];
                        
                        if (start.equals("0000")) {
                            // Words are big-endian hex text, so for 12348086 the low half 8086 is
                            // the vendor and the high half 1234 is the device.
                            String vendorCode = StringUtils.getRight(dWords[0], 4);
                            String deviceCode = StringUtils.getLeft(dWords[0], 4);
                            // Characters 2 to 3 of the word at 0x0C are the byte at 0x0E, the
                            // header type; the 0x3F mask drops the multifunction bit.
                            String headerTypeString = dWords[3].substring(2, 4);
                            headerType = Integer.parseInt(headerTypeString, 16) & 0x3F;
                            
                            bw.write("\t\t\t<device>");  	
                            bw.write(deviceCode);
                            bw.write("</device>\n");
                            
                            bw.write("\t\t\t<vendor>");  	
                            bw.write(vendorCode);
                            bw.write("</vendor>\n");
                            bw.write("\t\t\t<config>\n");                            
                        }
                        
                        bw.write("\t\t\t\t<bytes start='");                 
                        bw.write(start.toLowerCase());                   
                        bw.write("h' stop='");                            
                        bw.write(stop.toLowerCase());                            
                        bw.write("h'>");  
                        
                        String bytes = "";
                        for (int i = 0; i < 4; i++) {
                            // Each word's bytes are written lowest first, so 12348086 becomes 86
                            // 80 34 12, the byte order of a plain dump.
                            for (int j = 3; j >= 0; j--) {
                                bytes += (dWords[i].substring(j*2, j*2 + 2) + " ");
                            }
                        }
                        bw.write(StringUtils.chop(bytes));  
                        
                        bw.write("</bytes>\n"); 
                        
                        // A device is closed only by a row whose stop is exactly 0FFF, the last
                        // byte of the 4 KiB extended configuration space.
                        if (stop.equals("0FFF")) {
                            int n = (headerType == 0) ? 6 : 2;
                            for (int i = 0; i < n; i++) {
                                bw.write("\t\t\t\t<bar id='");
                                bw.write("" + i);
                                bw.write("'>00 00 00 00</bar>\n");
                            }
                            bw.write("\t\t\t</config>\n");
                            bw.write("\t\t</device>\n");
                            
                            inConfigSpace = false;
                            bdfStart = false;
                        }
                    }
                }      	
            }
            
            bw.write("\t</pci>\n");
            bw.write("</system>\n");            
	} catch (Exception ex) {
            ex.printStackTrace();
            throw new ConvertException("Scan conversion failed: " + ex.getMessage());
	} finally {
            // Also runs after a failure, so partial output is flushed and closed.
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getNumberOfDomains() {
        // Every device is written to a single file.
        return 1;
    }
}
