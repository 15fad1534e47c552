package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.ArborCheckRule;
import com.rentalor.arbor.domain.ArborGlossaryEntry;
import com.rentalor.arbor.domain.ArborScript;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.services.utils.StreamUtils;
import com.rentalor.arbor.services.utils.StringUtils;

import java.io.FileReader;
import java.io.InputStream;
import java.util.List;

import javax.crypto.SecretKey;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Loads the combined PCI reference file (pciAll.xml, as ArborBuilder.doPciBuild writes it) into a
 * PCIConfigSpace. The root holds the <glossary>, optional <script_outputs>, the merged <checks> and
 * the <pci> section, whose <header id="0|1">, <capability id="XX"> and <ecapability id="XXXX">
 * children each carry an <address type="pciconfig"> element in the decode file vocabulary. All
 * element parsing is done by DecodeLoader.
 */
public class PCIConfigLoader {

    /**
     * Parse failures are printed and return whatever was loaded before the failure. appDir is
     * taken for the callers' signature; nothing in the file is resolved against it.
     */
    public PCIConfigSpace load(String file, Boolean encrypted, String appDir) {
        final PCIConfigSpace configSpace = new PCIConfigSpace();
        DecodeLoader decodeLoader = new DecodeLoader();
        StringBuffer sbDebug = new StringBuffer();
        InputStream cis = null;
        try {
            SAXBuilder builder = new SAXBuilder();
            InputSource is = new InputSource();
            // encrypted is unboxed here, so a null value throws inside the try, and load returns
            // an empty config space.
            if (!encrypted) {
                is.setCharacterStream(new FileReader(file));
            } else {
                StreamUtils su = new StreamUtils();
                SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());
                // Only this stream is closed in the finally block below.
                cis = su.decryptedFileToStream(file, key);
                is.setByteStream(cis);
            }
            Document document = builder.build(is);
            Element root = document.getRootElement();

            // DecodeLoader adds glossary entries, checks and scripts to a descriptor; this one hands
            // them on to the config space instead of keeping them.
            DecodeDescriptor sink = new DecodeDescriptor("pciconfig", "pci", "PCI Config Space") {
                public void addGlossaryEntry(ArborGlossaryEntry entry) { configSpace.addGlossaryEntry(entry); }
                public void addCheck(ArborCheckRule check) { configSpace.addCheck(check); }
                public void addScript(ArborScript script) { configSpace.addScript(script); }
            };
            // Glossary, checks and scripts are read before the pci section, so a malformed pci
            // element still leaves them loaded.
            if (root.getChild("glossary") != null) decodeLoader.processGlossary(sink, root.getChild("glossary"));
            if (root.getChild("checks") != null) decodeLoader.processCheckRules(sink, root.getChild("checks"));
            if (root.getChild("script_outputs") != null) decodeLoader.processScripts(sink, root.getChild("script_outputs"));

            Element pciNode = root.getChild("pci");
            if (pciNode != null) {
                for (Element node : (List<Element>) pciNode.getChildren("header")) {
                    // Header ids are only trimmed, not padded or upper-cased. Children are taken
                    // in document order, and a header without an id throws and ends the whole
                    // load.
                    configSpace.addPCIHeader(parseDescriptor(decodeLoader, node, node.getAttributeValue("id").trim(), "pci", sbDebug));
                }
                // Capability ids are keyed as PCIDevice looks them up: upper-case hex, 2 or 4 digits.
                for (Element node : (List<Element>) pciNode.getChildren("capability")) {
                    configSpace.addPCICapability(parseDescriptor(decodeLoader, node, hexId(node, 2), "capability", sbDebug));
                }
                for (Element node : (List<Element>) pciNode.getChildren("ecapability")) {
                    configSpace.addPCIExtendedCapability(parseDescriptor(decodeLoader, node, hexId(node, 4), "ecapability", sbDebug));
                }
            }
        } catch (Exception e) {
            // Read, parse and decryption failures, and runtime errors from malformed elements
            // (e.g. a body without <address> or an element without id), end the load here.
            e.printStackTrace();
        } finally {
            // A failure to close the stream is ignored and does not change what load returns.
            try {
                if (cis != null) {
                    cis.close();
                }
            } catch (Exception e) {

            }
        }
        // Messages that parseDecode gathered are printed once, even after a failed load.
        if (sbDebug.length() > 0) {
            System.err.println(sbDebug.toString());
        }

        // Never null; after a failure it holds only what was added before it.
        return configSpace;
    }

    /**
     * Reads one header or capability element: its <address> child through DecodeLoader.parseDecode
     * (with field maps), and its optional useChecks attribute.
     */
    private DecodeDescriptor parseDescriptor(DecodeLoader decodeLoader, Element node, String id, String type, StringBuffer sbDebug) {
        DecodeDescriptor descriptor = new DecodeDescriptor(id, type, "");
        // Without the attribute, useChecks keeps the value DecodeDescriptor starts with.
        if (node.getAttribute("useChecks") != null) {
            descriptor.setUseChecks(node.getAttributeValue("useChecks").trim());
        }
        decodeLoader.parseDecode(descriptor, node, true, sbDebug);
        return descriptor;
    }

    /**
     * "1", "01" and "01h" all give "01" for 2 digits; "10" gives "0010" for 4 digits.
     */
    private String hexId(Element node, int digits) {
        // The trailing H is stripped after upper-casing, so "1fh" and "1FH" both give "1F".
        String id = node.getAttributeValue("id").trim().toUpperCase().replaceAll("H$", "");
        // The id is padded with three zeros and the rightmost digits are kept: "100" becomes
        // "000100", then "0100" for 4 digits.
        return StringUtils.getRight("000" + id, digits);
    }
}
