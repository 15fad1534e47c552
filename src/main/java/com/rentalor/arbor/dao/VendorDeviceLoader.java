/*
 * Handles a PCI vendor and device list in two forms: load reads a companies XML file, plain or
 * encrypted, into a map of vendors with their devices, and updateFromSigFile turns a tab-indented
 * plain-text list into that XML. The XML written by updateFromSigFile has the companies, company,
 * name and device layout that load reads back. Errors are printed rather than thrown, so callers
 * get whatever was built before the failure.
 */
package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.PCIVendor;
import com.rentalor.arbor.domain.PCIVendorDevice;
import com.rentalor.arbor.services.utils.EncryptionException;
import com.rentalor.arbor.services.utils.StreamUtils;
import com.rentalor.arbor.services.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class VendorDeviceLoader {

    /**
     * The map is keyed by the upper-cased company id, so a repeated id replaces the earlier
     * vendor; device ids are upper-cased too. Each company and device element needs an id
     * attribute and a name child. On an I/O, parse or decryption error the map built so far,
     * possibly empty, is returned.
     */
    public Map<String,PCIVendor> load(String file, Boolean encrypted) {
        Map<String,PCIVendor> map = new HashMap<String,PCIVendor>();
        InputStream cis = null;
        try {
            SAXBuilder builder = new SAXBuilder();
            InputSource is = new InputSource();
            if(!encrypted){
                is.setCharacterStream(new FileReader(file));
            } else {
                StreamUtils su = new StreamUtils();
                // An encrypted file is decrypted with a key built by StreamUtils from its pass
                // phrase bytes and handed to the parser as a byte stream; a plain file goes
                // through a character reader instead.
                SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());
                cis = su.decryptedFileToStream(file, key);
                is.setByteStream(cis);
            }
            Document document = builder.build(is);
            Element root = document.getRootElement();

            List companyNodes = root.getChildren("company");

            for (int n = 0; n < companyNodes.size(); n++) {
                Element companyElement = (Element)companyNodes.get(n);
                // Example: id "ab12" becomes key "AB12".
                String companyId = companyElement.getAttribute("id").getValue().toUpperCase();
                String companyName = companyElement.getChild("name").getTextTrim();
                PCIVendor vendor = new PCIVendor(companyId,companyName);
                map.put(companyId,vendor);

                List deviceRows = companyElement.getChildren("device");
                for (int i = 0; i < deviceRows.size(); i++) {
                    Element deviceElement = (Element)deviceRows.get(i);
                    String deviceId = deviceElement.getAttribute("id").getValue().toUpperCase();
                    String deviceName = deviceElement.getChild("name").getTextTrim();
                    vendor.addPCIVendorDevice(new PCIVendorDevice(deviceId,deviceName));
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (EncryptionException e) {
            e.printStackTrace();
        } finally {
            // Only the decrypting stream is closed here, and any failure while closing is ignored.
            try {
                if(cis!=null){
                    cis.close();
                }
            } catch (Exception e) {

            }
        }

        return map;
    }

    /**
     * Lines starting with "#" are comments, lines starting with two tabs are subsystems and are
     * dropped. Lines starting with one tab are devices of the last vendor. Other non-blank lines
     * are vendors, with a four-character id and the name starting at position 5.
     */
    public void updateFromSigFile(String sourceFile, String targetFile) {
        // Vendors are collected in file order and written only after the whole source has been
        // read.
        List<PCIVendor> vendorList = new ArrayList<PCIVendor>();
        try {
            BufferedReader fileReader = new BufferedReader(new FileReader(sourceFile));
            String textLine = null;
            PCIVendor vendor = null;
            while((textLine = fileReader.readLine()) != null) {
                if (textLine.startsWith("#")){
                    continue; //comment
                }
                // Must be tested before the single-tab case, because a two-tab line also starts
                // with one tab.
                if (textLine.startsWith("\t\t")){
                    continue; //subsystem line
                }
                if (textLine.startsWith("\t")){
                    //This is a device line
                    if (vendor == null) continue; //Current vendor is null for whatever reason...

                    // The id comes from StringUtils.getLeft up to the first space and is trimmed;
                    // the name is everything after that space, trimmed, so "\tXXXX  Some device"
                    // gives the name "Some device".
                    int index = textLine.indexOf(" ");
                    String id = StringUtils.getLeft(textLine, index);
                    String name = textLine.substring(index + 1);
                    // The five XML special characters become entities so the name can be written
                    // straight into element text; "&" is replaced first so the ampersands of the
                    // new entities are not escaped again.
                    PCIVendorDevice device = new PCIVendorDevice(
                            id.trim(),
                            name.trim()
                                    .replace("&","&amp;")
                                    .replace("'","&apos;")
                                    .replace("\"","&quot;")
                                    .replace("<","&lt;")
                                    .replace(">","&gt;")
                    );

                    vendor.addPCIVendorDevice(device);

                } else if (textLine.trim().length() == 0) {
                    continue; //This is just an empty line
                } else {
                    //This is a vendor line
                    String id = StringUtils.getLeft(textLine, 4);
                    String name = textLine.substring(5);
                    vendor = new PCIVendor(
                            id.trim(),
                            name.trim()
                                    .replace("&","&amp;")
                                    .replace("'","&apos;")
                                    .replace("\"","&quot;")
                                    .replace("<","&lt;")
                                    .replace(">","&gt;")
                    );
                    vendorList.add(vendor);
                }
            }

            BufferedWriter fileWriter = new BufferedWriter(new FileWriter(targetFile));
            fileWriter.write("<?xml version='1.0' encoding='UTF-8'?>\n");
            fileWriter.write("<companies>\n");
            for (PCIVendor nextVendor : vendorList) {
                // Vendors whose trimmed id still contains a space are left out of the XML together
                // with all their devices.
                if (nextVendor.getId().indexOf(" ") == -1) {
                    fileWriter.write("\t<company id='" + nextVendor.getId() + "'>\n");
                    fileWriter.write("\t\t<name>" + nextVendor.getName() + "</name>\n");
                    for (PCIVendorDevice vendorDevice : nextVendor.getDevices()) {
                        fileWriter.write("\t\t<device id='" + vendorDevice.getId() + "'>\n");
                        fileWriter.write("\t\t\t<name>" + vendorDevice.getName() + "</name>\n");
                        fileWriter.write("\t\t</device>\n");
                    }
                    fileWriter.write("\t</company>\n");
                }
            }
            fileWriter.write("</companies>\n");
            fileWriter.flush();
            fileReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
