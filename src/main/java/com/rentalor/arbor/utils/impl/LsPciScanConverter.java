/*
 * Converts a text hex dump of PCI configuration space into an XML system description. In the dump,
 * each device starts with an address line such as 08:00.1 or 0000:08:00.1, followed by rows of an
 * offset and 16 byte values. isSupported checks the first lines and records in multiDomain whether
 * addresses carry a domain prefix; convert calls it first because it depends on that flag. convert
 * makes one pass to collect the distinct domain prefixes, then one more pass per domain, each
 * writing its own XML file with only that domain's devices.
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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LsPciScanConverter implements ScanConverter
{
	/**
	 * Number of domains counted by convert, one output file each; returned by getNumberOfDomains.
	 */
	int domainsNr=0;
	/**
	 * Set by isSupported when a matching line carries a domain prefix; it picks the address
	 * pattern convert uses and whether convert collects domains.
	 */
	boolean multiDomain=false;
	
	@Override
	public boolean isSupported(String rawScanFile) throws ConvertException 
	{
		BufferedReader br=null;
		String line=null;
		Pattern pattern = Pattern.compile("^[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F]\\.[0-9a-fA-F]");//match 08:00.1......
		Pattern pattern1 = Pattern.compile("^[0-9a-fA-F]{4,5}:[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F]\\.[0-9a-fA-F]");//match 0000:08:00.1
		Matcher m,m1;
		
		try {
			br=new BufferedReader(new FileReader(rawScanFile));
			int i=0;
			// Only the first 10 lines are examined, and the first matching line decides the
			// result.
			while ((line = br.readLine()) != null && i<10) {
				m=pattern.matcher(line);
				m1=pattern1.matcher(line);
				if (m.lookingAt() || m1.lookingAt())
				{
					if (m1.lookingAt())
					{
						multiDomain=true;
					}
					return true;
				}
				else
					i++;
			} 
		 			    	
		}
		catch(Exception ex)
		{
			// Any read failure, such as a missing file, makes the file unsupported instead of
			// raising ConvertException.
			return false;
		}
		finally
		{
			if (br!=null) {
				try {br.close();}
				catch(Exception ex){ex.printStackTrace();}
			}
		}
		
		return false;
	}
	
	@Override
	public void convert(String rawScanFile, String arbSysFile) throws ConvertException 
	{
		// Called for its side effect of setting multiDomain, which selects the pattern below; the
		// boolean result is ignored.
		isSupported(rawScanFile);
		
		BufferedWriter bw = null;
		BufferedReader br = null;
		
		try 
		{
			br = new BufferedReader(new FileReader(rawScanFile));
		
			boolean bdfStart = false;
			boolean inConfigSpace = false;
			String nextLine = null;
			Integer headerType = 0;
			
			String[] lineSplit=null;
			Pattern pattern = Pattern.compile("^[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F]\\.[0-9a-fA-F]");//match 08:00.1......
			if (multiDomain==true) {
				pattern = Pattern.compile("^[0-9a-fA-F]{4,5}:[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F]\\.[0-9a-fA-F]");//match 0000:08:00.1......
			}
			
			List<String> domains = new ArrayList<String>();
			while ((nextLine = br.readLine()) != null) {
				Matcher m=pattern.matcher(nextLine);
				if (m.lookingAt())
				{
					// The text before the first colon is the domain, e.g. 0000 for 0000:08:00.1.
					lineSplit=StringUtils.split(nextLine, ":");
					if ((multiDomain==true) && !(domains.contains(lineSplit[0]))){
						domains.add(lineSplit[0]);
						domainsNr++;
					}
				}
			}	
	 		br.close();
	 		
	 		// Without domains, a single empty domain makes the loop below run once and accept
	 		// every device.
	 		if (domains.size()==0)
	 		{
	 			domains.add("");
	 			domainsNr++;
	 		}
	 		
	 		for(int j=1;j<=domainsNr;j++) {
		 		inConfigSpace=false;
		 		int domainCurrent=0;
		 		boolean skipLine=false;
		 		br = new BufferedReader(new FileReader(rawScanFile));
		 		String newArbSysFile = arbSysFile;
		 		String domain=domains.get(j-1);
		 		if (domainsNr>1) {
		 			// File names are made distinct only when there is more than one domain, e.g.
		 			// scan.arbsys becomes scan_domain_2.arbsys for the second one.
		 			newArbSysFile=newArbSysFile.replaceAll(".arbsys", "_domain_"+String.valueOf(j)+".arbsys");
		 		}
		 		bw = new BufferedWriter(new FileWriter(newArbSysFile));		 		
			 		
		 		bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		 		bw.write("<system type='x86' version='1.0'>\n");
		 		bw.write("\t<pci>\n");
		 		bw.write("\t\t<timestamp></timestamp>\n");
			        	
		 		while ((nextLine = br.readLine()) != null) {
		 			Matcher m=pattern.matcher(nextLine);
		 			// A new address line ends the previous device, which is closed only if it was
		 			// written, that is, if it belonged to this pass's domain.
		 			if ((m.lookingAt()) && (inConfigSpace == true))
		 			{
		 				if (skipLine==false)
		 				{
		 					writeBars(bw, headerType);
		 					bw.write("\t\t\t</config>\n");
		 					bw.write("\t\t</device>\n");
		 				}
		 				bdfStart = true;
		 					
		 				lineSplit = StringUtils.split(nextLine, " ");		 					
		 				if (lineSplit.length > 0) {
		 					int beginIndex=0;
		 					if (domain.length()>0)
		 					{
		 						// Devices of other domains are skipped; for matching ones the
		 						// domain and its colon are cut off, so 0000:08:00.1 is passed on
		 						// as 08:00.1.
		 						if (lineSplit[0].startsWith(domain))
		 						{
		 							beginIndex=domain.length()+1;
		 							skipLine=false;
		 						}
		 						else
		 						{
		 							skipLine=true;
		 						}
		 					}
		 					else
		 					{
		 						skipLine=false;
		 					}
		 					
		 					inConfigSpace = true;
		 					if (skipLine==false) {
		 						writeBdfHeader(bw,lineSplit[0].substring(beginIndex));
		 					}
		 				}
		 			} else if (m.lookingAt()) {
		 				// First device of the pass, so there is no earlier device to close before
		 				// this one opens.
		 				bdfStart = true;	
			        			
		 				lineSplit = StringUtils.split(nextLine, " ");			        			
		 				if (lineSplit.length > 0) {
		 					int beginIndex=0;
		 					if (domain.length()>0)
		 					{
		 						if (lineSplit[0].startsWith(domain))
		 						{
		 							beginIndex=domain.length()+1;
		 							skipLine=false;
		 						}
		 						else
		 						{
		 							skipLine=true;
		 						}
		 					}
		 					else
		 					{
		 						skipLine=false;
		 					}
		 					inConfigSpace = true;
		 					if (skipLine==false) {
		 						writeBdfHeader(bw, lineSplit[0].substring(beginIndex));
		 					}
		 				}
		 			} else if ((inConfigSpace == true) && (skipLine==false)) {   
		 				lineSplit = StringUtils.split(nextLine, " ");
		 				
		 				// Only rows of an offset plus exactly 16 bytes are used; other lines
		 				// inside a device are ignored.
		 				if (lineSplit.length == 17) {
		 					// chop is expected to drop the colon from the offset token, turning
		 					// 00: into 00, because the result is compared and parsed as hex below.
		 					String start = StringUtils.chop(lineSplit[0]);
		 					
		 					if (start.equals("00")) {
	
		 						// The dump is little-endian, so each byte pair is swapped: a row
		 						// starting 00: 86 80 gives vendor 8086.
		 						String vendorCode = lineSplit[2] + lineSplit[1];
				        				
		 						String deviceCode = lineSplit[4] + lineSplit[3];
				        				
		 						String headerTypeString = lineSplit[15];
		 						// Token 15 is the byte at offset 0x0E; the 0x3F mask drops the
		 						// multifunction bit, so 0x80 gives type 0 and 0x81 gives type 1.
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
		 					// The stop offset is start plus 15 in unpadded lowercase hex, e.g.
		 					// start 10 gives 1f and start 00 gives f.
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
			        
		 		// Closes the last device of the pass, since no later address line closes it.
		 		if (inConfigSpace == true) {
		 			if (skipLine==false)
		 			{
		 				writeBars(bw, headerType);
		 				bw.write("\t\t\t</config>\n");
		 				bw.write("\t\t</device>\n");
			        		
		 			}
		 			inConfigSpace = false;
		 			bdfStart = false;
		 		}	        	
		 		bw.write("\t</pci>\n");
		 		bw.write("</system>\n");
		 		
		 		br.close();
		 		bw.flush();
		 		bw.close();
	 		}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
			throw new ConvertException("Scan conversion failed: " + ex.getMessage());
		}
		finally
		{
			// Also runs after a failure, so a partly written file is still flushed and closed.
			if (bw!=null) {
				try 
				{
					br.close();
					bw.flush();
					bw.close();
				}
				catch(Exception ex){ex.printStackTrace();}
			}
		}
	}
	
	
	private void writeBdfHeader(BufferedWriter bw, String bdf) throws IOException {		
		// Fixed character positions are used, so 0a:1f.3 gives bus 10, device 31 and function 3,
		// written in decimal.
		String bus = String.valueOf(Integer.parseInt(bdf.substring(0, 2), 16));
		String device = String.valueOf(Integer.parseInt(bdf.substring(3, 5), 16));
		String function = String.valueOf(Integer.parseInt(bdf.substring(6, 7), 16));
		
		bw.write("\t\t<device type='pci' bus='");
		bw.write(bus);
		bw.write("' device='");
		bw.write(device);
		bw.write("' function='");
		bw.write(function);
		bw.write("'>\n");		
	}
	
	private void writeBars(BufferedWriter bw, Integer headerType) throws IOException {	
		// Header type 0 gets six zero BARs and any other type gets two, as in the PCI layouts for
		// endpoints and bridges.
		int n = (headerType == 0) ? 6 : 2;
		for (int i = 0; i < n; i++) {
			bw.write("\t\t\t\t<bar id='");
			bw.write("" + i);
			bw.write("'>00 00 00 00</bar>\n");
		}	
	}
	
	@Override
	public int getNumberOfDomains() {
			return domainsNr;
	}

}
