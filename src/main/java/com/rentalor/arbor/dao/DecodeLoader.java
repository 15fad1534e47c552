/*
 * Builds DecodeDescriptor objects from XML decode files that a cached ArborIndex points to, for
 * memory, IO, MSR, CPUID and PCI decodes. The public load methods pick the index entries for their
 * kind and hand each one to parseDecodeFile. That method resolves the file path and reads the
 * file, decrypting it through StreamUtils when needed, then creates descriptors for its pci,
 * memory, repeat-memory, io, msr and cpuid sections. The map-def, register-def and
 * repeat-display-group maps are filled before include files are followed; parseDecode, parseMSR
 * and parseCpuId then fill in registers, versions, register repeats and field maps, and glossary,
 * check and script sections are attached to each descriptor. Errors are appended to the caller's
 * StringBuffer or printed, not thrown. For a single MemoryIO the descriptor is reloaded, and
 * processMemoryDescriptor expands its register repeats, picks among registers at one address by
 * version tests and resolves ${memory.*} and ${repeat.*} placeholders.
 */
package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.AddressBits;
import com.rentalor.arbor.domain.ArborCheckRule;
import com.rentalor.arbor.domain.ArborField;
import com.rentalor.arbor.domain.ArborFieldMap;
import com.rentalor.arbor.domain.ArborGlossaryEntry;
import com.rentalor.arbor.domain.ArborHeaderTest;
import com.rentalor.arbor.domain.ArborIndex;
import com.rentalor.arbor.domain.ArborIndexEntry;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborRegisterFieldTest;
import com.rentalor.arbor.domain.ArborScript;
import com.rentalor.arbor.domain.ArborTest;
import com.rentalor.arbor.domain.ArborValue;
import com.rentalor.arbor.domain.ArborVersion;
import com.rentalor.arbor.domain.CpuId;
import com.rentalor.arbor.domain.CpuIdArborRegister;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.MSR;
import com.rentalor.arbor.domain.MemoryIO;
import com.rentalor.arbor.domain.MemoryRepeat;
import com.rentalor.arbor.domain.PCIDevice;
import com.rentalor.arbor.domain.RegisterRepeat;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.EncryptionException;
import com.rentalor.arbor.services.utils.StreamUtils;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.services.utils.WebFactory;
import com.rentalor.arbor.services.utils.impl.WebCacheProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

/**
 * The purpose of this class is to encapsulate the loading of DecodeDescriptor objects.  The methods here will first load the index file,
 * and subsequently will pass the JDOM components of the decode XML configuration files off to parsing methods in order to build the domain
 * data structure(DecodeDescriptor) for later reference.
 * <p/>
 * Populate all decode descriptors in memory from Xml files.
 *
 */
public class DecodeLoader extends BaseLoader {
    /**
     * Commons Logging logger named after the runtime class, so a subclass logs under its own name;
     * this loader writes to it only at debug and error level.
     */
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Loads all memory type DecodeDescriptors based on the identified list of index entries
     *
     * @param parseMap            the parse map
     * @param decodeOptionsList   the decode option list
     * @param sbDebug             If an error occurs, it will appended into this to be logged by the calling method
     *
     * @return the list of MEMORY DecodeDescriptors
     */
    public List<DecodeDescriptor> loadMemoryDecodeDescriptors (Boolean parseMap, List<String> decodeOptionsList, StringBuffer sbDebug) {
        // Collects every descriptor parsed from the matching entries, whatever its type; the list
        // is filtered down to memory descriptors after parsing.
        List<DecodeDescriptor> descriptors   = new ArrayList<DecodeDescriptor>();
        // Served from the web cache when possible; a null index yields an empty result rather than
        // an exception.
        ArborIndex             index         = getArborIndex();

        if (index!=null) {
            // Memory and IO decodes share this single index query, so loadIoDecodeDescriptors
            // parses the same files; only the type filter at the end differs.
            List<ArborIndexEntry> memoryIndexEntries = index.findMemoryIODecodes(decodeOptionsList);

            log.debug("\t\tProcessing memory IndexEntries");

            for (int j=0;j<memoryIndexEntries.size();j++) {

                //Parse each XML decode file for the given ArborIndexEntry
                parseDecodeFile("raw_"+j, "General Memory", parseMap, descriptors, memoryIndexEntries.get(j),"raw", "", null, sbDebug);
            }
        }

        // Only descriptors whose type is "memory", in any case, are kept; io, msr or cpuid
        // sections found in the same files are parsed and then discarded.
        List<DecodeDescriptor> memDescriptors = new ArrayList<DecodeDescriptor>();

        for (DecodeDescriptor desc : descriptors) {
            if ("memory".equalsIgnoreCase(desc.getType())) {
                memDescriptors.add(desc);
            }
        }

        return memDescriptors;
    }

    /**
     * Loads all MSR type DecodeDescriptors based on the identified list of index entries
     *
     * @param parseMap            the parse map
     * @param decodeOptionsList   the decode option list
     * @param sbDebug             If an error occurs, it will appended into this to be logged by the calling method
     * @param compositeCode       the composite code, underscore separated; parts 1 to 3 are the processor, model and family
     *
     * @return the list of MSR DecodeDescriptors
     */
    public List<DecodeDescriptor> loadMSRDecodeDescriptors (String compositeCode, Boolean parseMap, List<String> decodeOptionsList, StringBuffer sbDebug) {
        // Collects the MSR descriptors from every matching index entry in index order.
        List<DecodeDescriptor> msrDescriptors = new ArrayList<DecodeDescriptor>();
        ArborIndex             index          = getArborIndex();

        if (index!=null) {
            // The composite code needs at least four underscore-separated parts, or the indexing
            // below throws; part 0 is not used. For "m_P_6_55" the index is queried with processor
            // "P", model "6h" and family "55h", since an "h" is appended to the last two.
            String[]              codes              = StringUtils.split(compositeCode, "_");
            List<ArborIndexEntry> msrIndexEntries = index.findMsrDecodes(codes[1], codes[2]+"h", codes[3]+"h", decodeOptionsList);

            for (int j=0;j<msrIndexEntries.size();j++) {

                //Parse each XML decode file for the given ArborIndexEntry
                parseDecodeFile(compositeCode, "MSR", parseMap, msrDescriptors, msrIndexEntries.get(j),"msr", "", null, sbDebug);
            }
        }

        return msrDescriptors;
    }

    /**
     * Loads all MSR type DecodeDescriptors based on the processor values provided
     *
     * @param proc                Processor
     * @param model               Processor Model
     * @param family              Processor Family
     * @param parseMap            the parse map
     * @param sbDebug             If an error occurs, it will appended into this to be logged by the calling method
     *
     * @return the list of MSR DecodeDescriptors
     */
    public List<DecodeDescriptor> loadMSRDecodeDescriptors (String proc, String model, String family, Boolean parseMap, StringBuffer sbDebug) {
        // Unlike the composite-code overload, proc, model and family go to the index as given,
        // with no "h" appended, and the null option list means no entry is filtered out by decode
        // option.
        List<DecodeDescriptor> msrDescriptors = new ArrayList<DecodeDescriptor>();
        ArborIndex             index          = getArborIndex();

        if (index!=null) {
            List<ArborIndexEntry> msrIndexEntries = index.findMsrDecodes(proc, model, family, null);

            for (int j=0;j<msrIndexEntries.size();j++) {

                //Parse each XML decode file for the given ArborIndexEntry
                parseDecodeFile(proc+"_"+model+"_"+family, "MSR", parseMap, msrDescriptors, msrIndexEntries.get(j),"msr", "", null, sbDebug);
            }
        }

        return msrDescriptors;
    }

    /**
     * Loads all CpuId type DecodeDescriptors based on the identified list of index entries
     *
     * @param parseMap            the parse map
     * @param decodeOptionsList   the decode option list
     * @param sbDebug             If an error occurs, it will appended into this to be logged by the calling method
     * @param compositeCode       the composite code, underscore separated; parts 1 to 3 are the processor, model and family
     *
     * @return the list of CPUID DecodeDescriptors
     */
    public List<DecodeDescriptor> loadCpuIdDecodeDescriptors (String compositeCode, Boolean parseMap, List<String> decodeOptionsList, StringBuffer sbDebug) {
        // Collects the CPUID descriptors from every matching index entry in index order.
        List<DecodeDescriptor> cpuIdDescriptors = new ArrayList<DecodeDescriptor>();
        ArborIndex             index          = getArborIndex();

        if (index!=null) {
            // Same layout as the MSR composite code: parts 1 to 3 are sent to the index, with "h"
            // appended to the model and family parts; fewer than four parts makes the indexing
            // throw.
            String[]              codes              = StringUtils.split(compositeCode, "_");
            List<ArborIndexEntry> cpuIdIndexEntries = index.findCpuIdDecodes(codes[1], codes[2]+"h", codes[3]+"h", decodeOptionsList);

            for (int j=0;j<cpuIdIndexEntries.size();j++) {

                //Parse each XML decode file for the given ArborIndexEntry
                parseDecodeFile(compositeCode, "CPUID", parseMap, cpuIdDescriptors, cpuIdIndexEntries.get(j),"cpuid", "", null, sbDebug);
            }
        }

        return cpuIdDescriptors;
    }

    /**
     * Loads all IO type DecodeDescriptors based on the identified list of index entries
     *
     * @param parseMap            the parse map
     * @param decodeOptionsList   the decode option list
     * @param sbDebug             If an error occurs, it will appended into this to be logged by the calling method
     *
     * @return the list of IO DecodeDescriptors
     */
    public List<DecodeDescriptor> loadIoDecodeDescriptors (Boolean parseMap, List<String> decodeOptionsList, StringBuffer sbDebug) {
        // Collects every descriptor from the memory/IO entries; only those of type io are
        // returned.
        List<DecodeDescriptor> descriptors   = new ArrayList<DecodeDescriptor>();
        ArborIndex             index         = getArborIndex();

        if (index!=null) {
            // The same query as for memory decodes; the io filter below is what separates the two
            // results.
            List<ArborIndexEntry> memoryIndexEntries = index.findMemoryIODecodes(decodeOptionsList);

            log.debug("\t\tProcessing IO IndexEntries");

            for (int j=0;j<memoryIndexEntries.size();j++) {

                //Parse each XML decode file for the given ArborIndexEntry
                parseDecodeFile("raw_"+j, "General IO", parseMap, descriptors, memoryIndexEntries.get(j),"raw", "", null, sbDebug);
            }
        }

        List<DecodeDescriptor> ioDescriptors = new ArrayList<DecodeDescriptor>();

        // Only descriptors whose type is "io", in any case, are kept; memory sections parsed from
        // the same files are dropped here.
        for (DecodeDescriptor desc : descriptors) {
            if ("io".equalsIgnoreCase(desc.getType())) {
                ioDescriptors.add(desc);
            }
        }

        return ioDescriptors;
    }

    /**
     * Loads all PCI type DecodeDescriptors based on the specific PCIDevice provided
     *
     * @param device              Specific PCIDevice
     * @param parseMap            the parse map
     * @param sbDebug             If an error occurs, it will appended into this to be logged by the calling method
     *
     * @return the list of PCI DecodeDescriptors
     */
    public List<DecodeDescriptor> loadPciDeviceDecodeDescriptors (PCIDevice device, Boolean parseMap, StringBuffer sbDebug) {
        //Build the compositeCode {vendor}_{device}_{bdf}-{classcode}-
        String vendorCode   = device.getVendor().getId();
        // Vendor and device ids come from the device's vendor objects and are used as text,
        // exactly as stored.
        String deviceCode   = device.getVendorDevice().getId();

        // Class code, subclass and programming interface are joined without separators, e.g. "06",
        // "01" and "00" give "060100".
        String classCode    = device.getClassCode().concat(device.getSubClassCode()).concat(device.getProgrammingInterface());
        // Bus, device and function are written as decimal numbers joined by colons, e.g. bus 0,
        // device 31, function 3 give "0:31:3".
        String bdf          = String.valueOf(device.getBus()).concat(":").concat(String.valueOf(device.getDevice())).concat(":").concat(String.valueOf(device.getFunction()));
        // Vendor "abcd", device "1234", bdf "0:31:3" and class "060100" give
        // "abcd_1234_0:31:3-060100-"; the trailing dash closes the class part and no capability
        // list is appended.
        String compositeCode = vendorCode.concat("_").concat(deviceCode).concat("_").concat(bdf).concat("-").concat(classCode).concat("-");

        // A null option list makes every section of the matching files load, with no option
        // filtering.
        return loadPciDecodeDescriptors(compositeCode, parseMap, null, sbDebug);
    }

    /**
     * Loads all PCI type DecodeDescriptors based on the identified list of index entries
     *
     * @param parseMap            the parse map
     * @param decodeOptions       the decode option list
     * @param sbDebug             If an error occurs, it will appended into this to be logged by the calling method
     * @param compositeCode       the composite code ({vendor}_{device}_{bdf}-{classCode}[-{capabilityList}])
     * <p/>
     * <li>capabilityList:
     * <ul>id*startAddress with each composed entry separated by an underscore ( _ )
     * <ul>id - 2 hex digit capability id or 4 hex digit extended capability id
     * <ul>startAddress - the capability offset, set as the start address of the related descriptors
     * <p/>
     *
     * @return the list of PCI DecodeDescriptors
     */
    public List<DecodeDescriptor> loadPciDecodeDescriptors (String compositeCode, Boolean parseMap, List<String> decodeOptions, StringBuffer sbDebug) {
        // Collects capability descriptors first, then the general device descriptors, in that
        // order.
        List<DecodeDescriptor>                  descriptors                 = new ArrayList<DecodeDescriptor>();
        ArborIndex                              index                       = getArborIndex();
        // Stays empty when the composite code has no capability part, so the capability loop below
        // runs zero times.
        String[]                                capabilities                = new String[]{};           //capability entries as defined in the capability section of the pci decode xml file definitions

        //Split the compositeCode into {vendor}_{device}_{bdf}-{classcode}-{capabilities}
        String[]                                codeParts           = StringUtils.split(compositeCode, "-");
        String[]                                vendorDeviceClass   = new String[3];                    //{vendor}_{device}_{classcode}

        // Vendor and device are the first two underscore parts of the first dash part; the third
        // underscore part, the bdf, is used later as the descriptor name.
        vendorDeviceClass[0] = StringUtils.split(codeParts[0], "_")[0];
        vendorDeviceClass[1] = StringUtils.split(codeParts[0], "_")[1];
        vendorDeviceClass[2] = codeParts[1];

        //isolate out the capabilities from the rest of the composite key
        if (codeParts.length>2) {
            // Each capability entry is an id and a start address joined by "*"; the example above
            // gives "05*50" and "0010*100".
            capabilities = codeParts[2].split("_");
        }

        //Parse each XML decode file for the given ArborIndexEntry
        if (index!=null) {

            //Load the capability descriptors separated from the general device descriptors...
            for (int i=0;i<capabilities.length;i++) {
                // A separate list per capability lets the start address be set only on the
                // descriptors that came from this capability.
                List<DecodeDescriptor> capDescriptors = new ArrayList<DecodeDescriptor>();

                //Load the capability descriptors
                //capabilities = "id*descriptorStartId"
                String[] code  = StringUtils.split(capabilities[i], "*");
                String   capId = "";
                String   ecapId = "";

                // A two-character id is queried as a capability id and anything else as an
                // extended capability id; the other query argument stays empty.
                if (code[0].length()==2) {
                    capId = code[0];
                }
                else {
                    ecapId = code[0];
                }

                // Vendor, device and class code narrow the index search, together with this
                // capability id and the caller's decode options.
                List<ArborIndexEntry> deviceIndexEntries = index.findDeviceDecodes(vendorDeviceClass[0], vendorDeviceClass[1], vendorDeviceClass[2], capId, ecapId, decodeOptions);

                for (ArborIndexEntry entry : deviceIndexEntries) {
                    if (code[0].length()==2) {
                        // The sub type "capability.05" becomes the descriptor type and id part in
                        // parseDecodeFile; the empty type argument means no PCI config space
                        // descriptor is created there, only memory, io, msr and cpuid sections.
                        parseDecodeFile(codeParts[0], StringUtils.split(codeParts[0], "_")[2], parseMap, capDescriptors, entry, "", "capability".concat(".").concat(code[0]), decodeOptions, sbDebug);
                    } else if (code[0].length()==4) {
                        // Four-character ids are tagged "ecapability", e.g. "ecapability.0010".
                        parseDecodeFile(codeParts[0], StringUtils.split(codeParts[0], "_")[2], parseMap, capDescriptors, entry, "", "ecapability".concat(".").concat(code[0]), decodeOptions, sbDebug);
                    } else {
                        // Ids of other lengths find index entries but parse nothing; each matching
                        // entry appends this message without a separator.
                        sbDebug.append("Unexpected code length: ").append(code[0].length());
                    }
                }

                //Now set the startAddress on any related decode descriptors...
                for (DecodeDescriptor desc : capDescriptors) {
                    // Every descriptor from this capability gets the text after the "*", e.g. "50"
                    // for "05*50", as its start address.
                    desc.setStartAddress(code[1]);
                }

                //Add these decode descriptors into the general pci list...
                descriptors.addAll(capDescriptors);
            }

            // Empty capability ids select the entries for the device itself; these descriptors are
            // appended after all capability descriptors.
            List<ArborIndexEntry> deviceIndexEntries = index.findDeviceDecodes(vendorDeviceClass[0], vendorDeviceClass[1], vendorDeviceClass[2], "", "", decodeOptions);

            for (ArborIndexEntry entry : deviceIndexEntries) {
                // The type "pci" lets parseDecodeFile build the config space descriptor, and the
                // bdf part, e.g. "0:31:3", becomes the name used in "PCI (0:31:3)".
                parseDecodeFile(codeParts[0], StringUtils.split(codeParts[0], "_")[2], parseMap, descriptors, entry, "pci", "", decodeOptions, sbDebug);
            }
        }

        return descriptors;
    }

    /**
     * Retrieves the decode index, <br/>NOTE: will attempt to retrieve the object from the cache and return it, otherwise it will create a new DecodeIndexManager, load the index
     * and save it to the cache for later retrieval.
     *
     * @return the loaded ArborIndex
     */
    public ArborIndex getArborIndex () {
        // The cache provider and, below, the index manager are resolved per call; nothing is held
        // in a field of this loader.
        WebCacheProvider cacheProvider = (WebCacheProvider) WebFactory.getBean("webCacheProvider");
        ArborIndex       index         = null;

        try {
            // Any exception from the cache lookup is logged at debug level and treated like a
            // miss.
            index = (ArborIndex) cacheProvider.getConfigFromCache("decodeIndex");
        }
        catch (Exception e) {
            log.debug("Failed to retrieve ArborIndex from cache");
        }

        // On a miss or a cache failure the index is rebuilt, so while the cache cannot store it
        // every call rebuilds it again.
        if (index==null) {
            DecodeIndexManager indexMgr = new DecodeIndexManager();
            index = indexMgr.loadIndex();

            try {
                // The last argument is passed to the cache as given; a failed put is only logged,
                // and the freshly loaded index is still returned.
                cacheProvider.putConfigInCache("decodeIndex", index, 10000);
            }
            catch (Exception e) {
                log.debug("Failed to save ArborIndex to cache");
            }
        }

        return (index);
    }

    /**
     * Resolves the location of the decode file described by the indexEntry, parses it and adds the resulting
     * descriptors to the given list.
     *
     * @param id                 Base identifier for the created decode descriptors
     * @param name               Text descriptor (intended to be something that may be output along with the descriptor.
     * @param parseMap           Indicates that field maps should be parsed: true = parse, false = no parse(although provided for register definitions, there is no direct support for overall device decode descriptors)
     * @param descriptorList     List to add created descriptors too
     * @param indexEntry         Represents the top level indication of the location of the file and its characteristics
     * @param type               Decode type, ie. pci, msr, cpuid, raw
     * @param subType            Optional dot separated sub type, ie. capability.{id}
     * @param decodeOptions      Selected decode options, null to load everything
     * @param sbDebug            If an error occurs, it will appended into this to be logged by the calling method
     */
    public void parseDecodeFile (String id, String name, Boolean parseMap, List<DecodeDescriptor> descriptorList, ArborIndexEntry indexEntry, String type, String subType, List<String> decodeOptions, StringBuffer sbDebug) {
        // The web configuration bean supplies the encryption flag and the directories that replace
        // the path placeholders below.
        WebConfigurationModel configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration");
        // A file is read as encrypted only when the configuration enables encrypted files and the
        // entry's unresolved path contains the encrypted decode path placeholder; any other
        // placeholder means plain XML.
        boolean encrypted = configuration.getEncryptedFiles() && indexEntry.getFilePath().contains("{encryptedRentaLorDecodePath}");

        // Stored on the index entry so later loads through the same entry know how the file was
        // read.
        indexEntry.setEncrypted(encrypted);

        String filePath;

        // The resolved path is cached on the index entry, so placeholder replacement runs once per
        // entry; placeholders that do not occur are left alone, e.g. "{docDir}/decodes" with doc
        // dir "/opt/doc" becomes "/opt/doc/decodes".
        if (StringUtils.isEmpty(indexEntry.getResolvedFilePath())) {
            filePath = indexEntry.getFilePath()
                   .replace("{docDir}", configuration.getDocDir())
                   .replace("{appDir}", configuration.getAppDir())
                   .replace("{normalRentaLorDecodePath}", configuration.getNormalRentaLorDecodePath())
                   .replace("{encryptedRentaLorDecodePath}",configuration.getEncryptedRentaLorDecodePath())
                   .replace("{normalUserDecodePath}",configuration.getNormalUserDecodePath());

            indexEntry.setResolvedFilePath(filePath);
        }
        else {
            filePath = indexEntry.getResolvedFilePath();
        }

        // The decode file is the resolved directory plus the entry's file name; path keeps just
        // the directory, which glossary, check and script includes are resolved against.
        File        file = new File(filePath + File.separator + indexEntry.getFileName());
        File        path = new File(filePath);
        // Holds the decrypted stream, if any, so the finally block can close it whatever happens
        // while parsing.
        InputStream cis =null;

        try {
            SAXBuilder builder = new SAXBuilder();
            InputSource is     = new InputSource();

            if (!encrypted) {
                // Plain files are read through a FileReader, which uses the platform default
                // character set.
                is.setCharacterStream(new FileReader(file));
            }
            else {
                StreamUtils su = new StreamUtils();

                // The key is derived from the pass phrase that StreamUtils provides, and the whole
                // file is decrypted into a stream that JDOM parses as bytes.
                SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());

                cis = su.decryptedFileToStream(file.getAbsolutePath(), key);

                is.setByteStream(cis);
            }
            indexEntry.setEncrypted(encrypted);

            // Parse errors raise JDOMException and read errors IOException; both are caught at the
            // end and reported into sbDebug.
            Document                            document = builder.build(is);
            Element                             root     = document.getRootElement();
            Element                             msrNode;
            Element                             cpuIdNode;
            Element                             deviceNode;
            Element                             scriptsNode;
            Element                             glossaryNode;
            Element                             checkRulesNode;
            List<Element>                       memoryNodes;
            List<Element>                       memoryRepeatNodes;
            List<Element>                       ioNodes;
            Element                             nextNode;
            Map<String, ArborFieldMap>          mapDefMap;
            Map<String, List<ArborRegister>>    registerDefMap;
            Map<String, String>                 displayGroupMap;
            String[]                            subtypes;

            List mapDefNodes;
            List registerDefNodes;
            List displayGroupNodes;

            // msr, cpuid and device sections are always looked up on the document root, whether or
            // not a device element exists.
            msrNode  = root.getChild("msr");
            cpuIdNode        = root.getChild("cpuid");
            deviceNode       = root.getChild("device");

            //If exists, this will represent the main top level device descriptor
            if (deviceNode!=null) {
                // With a device element, the shared glossary, checks, scripts and definition lists
                // come from inside it.
                glossaryNode    = deviceNode.getChild("glossary");
                checkRulesNode  = deviceNode.getChild("checks");
                scriptsNode     = deviceNode.getChild("script_outputs");

                mapDefNodes     = deviceNode.getChildren("map-def");
                registerDefNodes= deviceNode.getChildren("register-def");
                displayGroupNodes= deviceNode.getChildren("repeat-display-group");
            }
            else {
                //Note: This would imply there is no robust top level device node defined, so there should be additional top level tags that should apply to ALL
                //'sub-device' configuration elements.
                glossaryNode    = root.getChild("glossary");
                // Without a device element the same sections are read from the document root and
                // apply to every section of the file.
                checkRulesNode  = root.getChild("checks");
                scriptsNode     = root.getChild("script_outputs");

                mapDefNodes     = root.getChildren("map-def");
                registerDefNodes= root.getChildren("register-def");
                displayGroupNodes= root.getChildren("repeat-display-group");
            }

            //These need to be loaded before including any external files as these maps may be used by the includes resources...
            mapDefMap = new HashMap<String, ArborFieldMap>();
            processMapDefs(mapDefMap, mapDefNodes);

            registerDefMap = new HashMap<String, List<ArborRegister>>();
            processRegisterDefs(registerDefMap, registerDefNodes);

            displayGroupMap = new HashMap<String, String>();
            processDisplayGroups(displayGroupMap, displayGroupNodes);

            // Lets the split below and the ids built later work when the caller passes no sub
            // type.
            if (subType==null) {
                subType="";
            }

            //Parse sub-Type...
            subtypes=StringUtils.split(subType, ".");

            if (deviceNode!=null) {
                List includeList=deviceNode.getChildren("include");

                if (includeList!=null && includeList.size()>0) {
                    // Includes run before this file's own sections, so descriptors from included
                    // files come first in descriptorList and their map definitions are already
                    // merged when the sections below are parsed.
                    parseDeviceIncludes(id, name, descriptorList, deviceNode, indexEntry, mapDefMap, registerDefMap, displayGroupMap, parseMap, encrypted, type, subType, decodeOptions, sbDebug);
                }

                nextNode = deviceNode.getChild("pci");

                // From here on memory, repeat-memory and io sections are taken from the device
                // element; without one they stay on the document root.
                root=deviceNode;

                // Only a type of "pci", in any case, creates the config space descriptor; the
                // capability loads pass an empty type, so they never reach this branch.
                if (nextNode!=null && type.equalsIgnoreCase("pci")) {
                    // The default id is the id base plus "!configspace", e.g.
                    // "abcd_1234_0:31:3!configspace".
                    DecodeDescriptor decodeDescriptor=new DecodeDescriptor(id+"!configspace", "pci", "PCI Config Space");

                    if (!StringUtils.isEmpty(subType)) {
                        // A non-empty sub type replaces the descriptor: "capability.05" gives id
                        // "05", type "capability" and an empty name; a sub type with fewer than
                        // two parts makes this indexing throw.
                        decodeDescriptor=new DecodeDescriptor(subtypes[1], subtypes[0], "");
                    }

                    //check for useChecks
                    if (nextNode.getAttribute("useChecks")!=null) {
                        decodeDescriptor.setUseChecks(nextNode.getAttribute("useChecks").getValue().trim());
                    }

                    // Added to the list before parsing, so a descriptor whose parseDecode stops
                    // early on a configuration error still ends up in the result.
                    descriptorList.add(decodeDescriptor);
                    decodeDescriptor.setMapDefMap(mapDefMap);
                    decodeDescriptor.setRegisterDefMap(registerDefMap);
                    decodeDescriptor.setDisplayGroupMap(displayGroupMap);
                    decodeDescriptor.setArborIndexEntry(indexEntry);
                    // parseDecode reads the device's <address> element, or its <pci> element when
                    // the descriptor type is pci and there is no address.
                    parseDecode(decodeDescriptor, deviceNode, parseMap, sbDebug);

                    if (scriptsNode!=null) {
                        // Scripts, glossary and checks are parsed for this descriptor in that
                        // order; each call re-reads any include file it names.
                        parseScripts(decodeDescriptor, scriptsNode, path, encrypted);
                    }

                    if (glossaryNode!=null) {
                        parseGlossary(decodeDescriptor, glossaryNode, path, encrypted);
                    }

                    if (checkRulesNode!=null) {
                        parseCheckRules(decodeDescriptor, checkRulesNode, path, encrypted);
                    }
                }
            }

            //set the type to be the first element in the subtype array...
            if (subtypes.length>1) {
                type       = subtypes[0];
                subType    = subtypes[1];
            }

            //Check decodeOptions to see whether or not they have selected the memory option for the decode descriptor load, if not, don't load memory bars from the decode file
            if ((decodeOptions==null) || decodeOptions.contains("memory") || (!StringUtils.isEmpty(indexEntry.getTag()) && decodeOptions.contains(indexEntry.getTag()))) {
                // One counter numbers plain and repeated memory sections together: two <memory>
                // elements and a repeat block with one <memory> give ordinals 0, 1 and 2.
                int memoryElements=0;

                memoryNodes=root.getChildren("memory");

                //Simple MMIO memory BAR identified - load as is, the normal way
                for (int i=0;i<memoryNodes.size();i++) {
                    // With type "pci" and an empty sub type the id is
                    // "abcd_1234_0:31:3!memory.pci..0"; loadMemoryDecodeDescriptor splits ids of
                    // this form to find the type again.
                    DecodeDescriptor decodeDescriptor = new DecodeDescriptor(id+"!memory."+type+"."+subType+"."+memoryElements, "memory", "PCI MMIO - "+memoryElements);
                    descriptorList.add(decodeDescriptor);
                    decodeDescriptor.setArborIndexEntry(indexEntry);
                    decodeDescriptor.setType("memory");
                    decodeDescriptor.setMapDefMap(mapDefMap);
                    decodeDescriptor.setRegisterDefMap(registerDefMap);
                    decodeDescriptor.setDisplayGroupMap(displayGroupMap);

                    parseDecode(decodeDescriptor, memoryNodes.get(i), parseMap, sbDebug);

                    if (glossaryNode!=null) {
                        parseGlossary(decodeDescriptor, glossaryNode, path, encrypted);
                    }

                    if (checkRulesNode!=null) {
                        parseCheckRules(decodeDescriptor, checkRulesNode, path, encrypted);
                    }

                    if (scriptsNode!=null) {
                        parseScripts(decodeDescriptor, scriptsNode, path, encrypted);
                    }

                    // The name is set after parseDecode, so for pci it replaces any <name> read
                    // from the address element, e.g. "PCI (0:31:3)".
                    if (type.equalsIgnoreCase("pci")) {
                        decodeDescriptor.setName("PCI ("+name+")");
                    }

                    // Capability descriptors keep their parsed name and get the name argument
                    // appended, e.g. "PCI MMIO - 0 (0:31:3)" when the address has no <name>.
                    if (type.contains("capability")) {
                        decodeDescriptor.setName(decodeDescriptor.getName()+" ("+name+")");
                    }

                    // Counts only descriptors actually created, so ordinals run without gaps
                    // across the section.
                    memoryElements++;
                }

                //Fragmented memory BAR(s) identified, need to update the relevant DecodeDescriptor with the proper memory elements, but must replicate for each repeat instance
                memoryRepeatNodes=root.getChildren("repeat-memory");

                for (int i=0;i<memoryRepeatNodes.size();i++) {
                    // One MemoryRepeat object is shared by every memory descriptor created inside
                    // this block.
                    MemoryRepeat memoryRepeat = new MemoryRepeat();
                    Element      memoryRepeatNode = memoryRepeatNodes.get(i);

                    if (memoryRepeatNode.getAttribute("decodeId")!=null) {
                        // Each attribute is trimmed; missing attributes leave the MemoryRepeat's
                        // own defaults.
                        memoryRepeat.setDecodeId(memoryRepeatNode.getAttribute("decodeId").getValue().trim());
                    }

                    if (memoryRepeatNode.getAttribute("type")!=null) {
                        memoryRepeat.setType(memoryRepeatNode.getAttribute("type").getValue().trim());
                    }

                    if (memoryRepeatNode.getAttribute("useDisplayGroup")!=null) {
                        memoryRepeat.setDisplayGroup(memoryRepeatNode.getAttribute("useDisplayGroup").getValue().trim());
                    }

                    if (memoryRepeatNode.getAttribute("scriptId")!=null) {
                        memoryRepeat.setScriptId(memoryRepeatNode.getAttribute("scriptId").getValue().trim());
                    }

                    //The next element(s) for a memory-repeat block will be one or more 'memory' elements
                    //NOTE: <memory> is fixed at being a direct child of this node...
                    memoryNodes=memoryRepeatNode.getChildren("memory");

                    for (int j=0;j<memoryNodes.size();j++) {
                        // Ids continue the same ordinal sequence as the plain memory sections, so
                        // they do not clash with them.
                        DecodeDescriptor decodeDescriptor = new DecodeDescriptor(id+"!memory."+type+"."+subType+"."+memoryElements, "memory", "PCI MMIO - "+memoryElements);
                        descriptorList.add(decodeDescriptor);
                        decodeDescriptor.setArborIndexEntry(indexEntry);
                        decodeDescriptor.setType("memory");
                        decodeDescriptor.setMapDefMap(mapDefMap);
                        decodeDescriptor.setRegisterDefMap(registerDefMap);
                        decodeDescriptor.setDisplayGroupMap(displayGroupMap);
                        // Links the descriptor to its repeat block so later processing can read
                        // the block's decode id, type, display group and script id.
                        decodeDescriptor.setMemoryRepeat(memoryRepeat);

                        parseDecode(decodeDescriptor, memoryNodes.get(j), parseMap, sbDebug);

                        if (glossaryNode!=null) {
                            parseGlossary(decodeDescriptor, glossaryNode, path, encrypted);
                        }

                        if (checkRulesNode!=null) {
                            parseCheckRules(decodeDescriptor, checkRulesNode, path, encrypted);
                        }

                        if (scriptsNode!=null) {
                            parseScripts(decodeDescriptor, scriptsNode, path, encrypted);
                        }

                        if (type.equalsIgnoreCase("pci")) {
                            decodeDescriptor.setName("PCI ("+name+")");
                        }

                        if (type.contains("capability")) {
                            decodeDescriptor.setName(decodeDescriptor.getName()+" ("+name+")");
                        }

                        memoryElements++;
                    }
                }
            }

            //Load the IO BARs only if no decode options were given or the IO option is selected
            if ((decodeOptions==null)|| decodeOptions.contains("io")) {
                ioNodes = root.getChildren("io");

                for (int i=0;i<ioNodes.size();i++) {
                    // IO ids contain only the ordinal, not the type or sub type, e.g. "raw_0!io.1"
                    // for the second io section.
                    DecodeDescriptor decodeDescriptor = new DecodeDescriptor(id+"!io."+i, "io", "PCI IO - "+i);
                    descriptorList.add(decodeDescriptor);
                    decodeDescriptor.setArborIndexEntry(indexEntry);
                    decodeDescriptor.setType("io");
                    decodeDescriptor.setMapDefMap(mapDefMap);
                    decodeDescriptor.setRegisterDefMap(registerDefMap);
                    decodeDescriptor.setDisplayGroupMap(displayGroupMap);

                    parseDecode(decodeDescriptor, ioNodes.get(i), parseMap, sbDebug);

                    if (glossaryNode!=null) {
                        parseGlossary(decodeDescriptor, glossaryNode, path, encrypted);
                    }

                    if (checkRulesNode!=null) {
                        parseCheckRules(decodeDescriptor, checkRulesNode, path, encrypted);
                    }

                    if (scriptsNode!=null) {
                        parseScripts(decodeDescriptor, scriptsNode, path, encrypted);
                    }

                    // IO descriptors get the "PCI (...)" name only for type pci; capability types
                    // keep the name from parsing.
                    if (type.equalsIgnoreCase("pci")) {
                        decodeDescriptor.setName("PCI ("+name+")");
                    }
                }
            }

            // The msr descriptor takes the id base unchanged as its id and the text of <name> as
            // its name, which is null when that child is missing.
            if (msrNode!=null) {
                DecodeDescriptor decodeDescriptor = new DecodeDescriptor(id, "msr", msrNode.getChildText("name"));
                descriptorList.add(decodeDescriptor);
                decodeDescriptor.setArborIndexEntry(indexEntry);
                // parseMSR follows includes and fills registers keyed by address; of the shared
                // sections only the glossary is applied to msr descriptors.
                parseMSR(decodeDescriptor, msrNode, parseMap, encrypted);

                if (glossaryNode!=null) {
                    parseGlossary(decodeDescriptor, glossaryNode, path, encrypted);
                }
            }

            if (cpuIdNode!=null) {
                // Like msr, the cpuid descriptor uses the id base as its id and gets only the
                // glossary.
                DecodeDescriptor decodeDescriptor = new DecodeDescriptor(id, "cpuid", cpuIdNode.getChildText("name"));
                descriptorList.add(decodeDescriptor);
                decodeDescriptor.setArborIndexEntry(indexEntry);
                parseCpuId(decodeDescriptor, cpuIdNode, parseMap, encrypted);

                if (glossaryNode!=null) {
                    parseGlossary(decodeDescriptor, glossaryNode, path, encrypted);
                }
            }
        }
        catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, since FileNotFoundException is a
            // subclass and would otherwise be unreachable.
            sbDebug.append("The decode file: ").append(file.getAbsolutePath()).append(" could not be found");
            e.printStackTrace();
        }
        catch (IOException | EncryptionException e) {
            // Angle brackets in the message are written as &lt; and &gt; so the text added to
            // sbDebug carries no markup; the whole buffer so far is printed to standard error.
            sbDebug.append("Error parsing decode file. [").append(file.getAbsolutePath()).append("] ").append(e.getMessage().replace("<", "&lt;").replace(">", "&gt;"));
            System.err.println(sbDebug.toString());
            e.printStackTrace();
        }
        catch (JDOMException e) {
            sbDebug.append("Error parsing decode file. [").append(file.getAbsolutePath()).append("] ").append(e.getMessage().replace("<", "&lt;").replace(">", "&gt;"));
            System.err.println(sbDebug.toString());
            e.printStackTrace();
        }
        catch (Throwable t) {
            // Any other failure, including runtime exceptions from malformed sections, is only
            // printed; descriptors already added to descriptorList stay there.
            t.printStackTrace();
        } finally {
            try {
                if (cis!=null) {
                    // Closes only the decrypted stream; a failure while closing is ignored so it
                    // cannot mask an earlier error.
                    cis.close();
                }
            } catch (Exception e) {
                //don't care about an exception - the close will be ok with errors/exceptions
            }
        }
    }

    /**
     * Only the first <map> of each map-def is parsed, with a bit count of 0 so no trailing
     * reserved field is added; a later map-def with the same id replaces the earlier one.
     */
    private void processMapDefs (Map<String, ArborFieldMap> mapDefMap, List mapDefNodes) {
        if (mapDefNodes==null)
            return;

        for (int i=0;i<mapDefNodes.size();i++) {
            Element mapDefElement = (Element) mapDefNodes.get(i);
            String  defId         = mapDefElement.getAttributeValue("id");

            // A map-def without a <map> child is skipped and adds no id.
            if (mapDefElement.getChildren("map").size()>0) {
                ArborFieldMap mapDef = parseMap((Element) mapDefElement.getChildren("map").get(0), 0);
                mapDefMap.put(defId, mapDef);
            }
        }
    }

    /**
     * Records the id of every register-def that has a <map> child; the value stored for each id is
     * null.
     */
    private void processRegisterDefs (Map<String, List<ArborRegister>> registerDefMap, List registerDefNodes) {
        if (registerDefNodes==null)
            return;

        for (int i=0;i<registerDefNodes.size();i++) {
            Element registerElement = (Element) registerDefNodes.get(i);
            String  defId           = registerElement.getAttributeValue("id");

            if (registerElement.getChildren("map").size()>0) {
                List<ArborRegister> registerDef = null;
                registerDefMap.put(defId, registerDef);
            }
        }
    }

    /**
     * Maps each repeat-display-group id to its script attribute; a missing script stores null, and
     * a duplicate id replaces the earlier entry.
     */
    private void processDisplayGroups (Map<String, String> displayGroupMap, List displayGroupNodes) {
        if (displayGroupNodes==null)
            return;

        for (int i=0;i<displayGroupNodes.size();i++) {
            Element displayGroupElement = (Element) displayGroupNodes.get(i);
            String  id                  = displayGroupElement.getAttributeValue("id");
            String  script              = displayGroupElement.getAttributeValue("script");

            displayGroupMap.put(id, script);
        }
    }

    /**
     * Include-file rules are added first and this node's rules after them; each call re-reads the
     * include file.
     */
    private void parseCheckRules (DecodeDescriptor descriptor, Element checkRulesNode, File path, boolean encrypted) throws DataConversionException {
        //Parse sub-file for checkRules
        if (checkRulesNode.getChild("include")!=null) {
            try {
                SAXBuilder builder          = new SAXBuilder();
                InputSource is              = new InputSource();
                InputStream cis             = null;
                String      newFilename     = checkRulesNode.getChild("include").getAttributeValue("file");
                // The include name is resolved against the decode file's directory.
                File        newFile         = new File(path, newFilename);

                if (!encrypted) {
                    is.setCharacterStream(new FileReader(newFile));
                }
                else {
                    StreamUtils su = new StreamUtils();

                    SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());

                    cis = su.decryptedFileToStream(newFile.getAbsolutePath(), key);

                    is.setByteStream(cis);
                }

                Document document            = builder.build(is);
                Element  root                = document.getRootElement();
                // Rules are read from the <checks> child of the include file's root element.
                Element  includedCheckRulesNode = root.getChild("checks");

                processCheckRules(descriptor, includedCheckRulesNode);
            }
            catch (Exception ex) {
                // Any failure in the include is printed and does not stop the node's own rules
                // from being read below.
                ex.printStackTrace();
            }
        }

        //Parse the existing rules defined for the device (priority over the included rules...)
        processCheckRules(descriptor, checkRulesNode);
    }

    protected void processCheckRules (DecodeDescriptor descriptor, Element includedCheckRulesNode) {
        // Rules are added to the descriptor in document order, once per <check> element.
        List entries = includedCheckRulesNode.getChildren("check");

        for (int i=0;i<entries.size();i++) {
            Element       entryElement = (Element) entries.get(i);
            String        name         = entryElement.getAttributeValue("name");
            String        type         = entryElement.getAttributeValue("type");
            ArborCheckRule check        = new ArborCheckRule(type, name);

            // The rule is attached before its optional attributes are read, so they are set on the
            // object already held by the descriptor.
            descriptor.addCheck(check);

            if (entryElement.getAttributeValue("severity")!=null) {
                check.setSeverity(entryElement.getAttributeValue("severity"));
            }

            if (entryElement.getChild("description")!=null) {
                check.setDescription(entryElement.getChild("description").getTextTrim());
            }

            if (entryElement.getAttributeValue("language")!=null) {
                check.setScriptLanguage(entryElement.getAttributeValue("language"));
            }

            // Only checks of type "script", in any case, take their trimmed element text as the
            // script body; other types keep no body.
            if (check.getType().equalsIgnoreCase("script")) {
                check.setScript(entryElement.getTextTrim());
            }
        }
    }

    /**
     * Same pattern as parseCheckRules: scripts from the include file are added before the node's
     * own scripts, and the include is re-read on every call.
     */
    private void parseScripts (DecodeDescriptor descriptor, Element scriptNode, File path, boolean encrypted) throws DataConversionException {
        //Parse sub-file for scripts
        if (scriptNode.getChild("include")!=null) {
            try {
                SAXBuilder builder          = new SAXBuilder();
                InputSource is              = new InputSource();
                InputStream cis             = null;
                String      newFilename     = scriptNode.getChild("include").getAttributeValue("file");
                File        newFile         = new File(path, newFilename);

                if (!encrypted) {
                    is.setCharacterStream(new FileReader(newFile));
                }
                else {
                    StreamUtils su = new StreamUtils();

                    SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());

                    cis = su.decryptedFileToStream(newFile.getAbsolutePath(), key);

                    is.setByteStream(cis);
                }

                Document document            = builder.build(is);
                Element  root                = document.getRootElement();
                // Scripts are read from the <script_outputs> child of the include file's root
                // element.
                Element  includedScriptNode  = root.getChild("script_outputs");

                processScripts(descriptor, includedScriptNode);
            }
            catch (Exception ex) {
                // A failing include is only printed; the node's own scripts still load below.
                ex.printStackTrace();
            }
        }

        //Parse the existing script defined for the device (priority over the included script...)
        processScripts(descriptor, scriptNode);
    }

    protected void processScripts (DecodeDescriptor descriptor, Element includedScriptNode) {
        // Each <output> element becomes one ArborScript, added in document order.
        List entries = includedScriptNode.getChildren("output");

        for (int i=0;i<entries.size();i++) {
            Element     entryElement = (Element) entries.get(i);
            String      name         = entryElement.getAttributeValue("name");
            String      type         = entryElement.getAttributeValue("type");
            ArborScript script       = new ArborScript(type, name);

            // Attached before its optional attributes are read, so language and debug settings
            // land on the object the descriptor holds.
            descriptor.addScript(script);

            if (entryElement.getAttributeValue("language")!=null) {
                script.setScriptLanguage(entryElement.getAttributeValue("language"));
            }

            if (entryElement.getAttributeValue("debug")!=null) {
                script.setDebug(entryElement.getAttributeValue("debug"));
            }

            // Only outputs of type "script", in any case, keep their trimmed element text as the
            // script body.
            if (script.getType().equalsIgnoreCase("script")) {
                script.setScript(entryElement.getTextTrim());
            }
        }
    }

    /**
     * Same pattern as parseCheckRules: glossary entries from the include come first, then the
     * node's own, with the include re-read on every call.
     */
    private void parseGlossary (DecodeDescriptor descriptor, Element glossaryNode, File path, boolean encrypted) throws DataConversionException {
        //Parse sub-file for the glossary
        if (glossaryNode.getChild("include")!=null) {
            try {
                SAXBuilder builder          = new SAXBuilder();
                InputSource is              = new InputSource();
                InputStream cis             = null;
                String      newFilename     = glossaryNode.getChild("include").getAttributeValue("file");
                File        newFile         = new File(path, newFilename);

                if (!encrypted) {
                    is.setCharacterStream(new FileReader(newFile));
                }
                else {
                    StreamUtils su = new StreamUtils();

                    SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());

                    cis = su.decryptedFileToStream(newFile.getAbsolutePath(), key);

                    is.setByteStream(cis);
                }

                Document document            = builder.build(is);
                Element  root                = document.getRootElement();
                // Entries are read from the <glossary> child of the include file's root element.
                Element  includedGlossaryNode= root.getChild("glossary");

                processGlossary(descriptor, includedGlossaryNode);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //Parse the existing glossary defined for the device (priority over the included glossary...)
        processGlossary(descriptor, glossaryNode);
    }

    protected void processGlossary (DecodeDescriptor descriptor, Element includedGlossaryNode) {
        // Each <entry> becomes one glossary entry, built from its match and matchvalue attributes,
        // which may be null.
        List entries = includedGlossaryNode.getChildren("entry");

        for (int i=0;i<entries.size();i++) {
            Element          entryElement = (Element) entries.get(i);
            String           match        = entryElement.getAttributeValue("match");
            String           matchValue   = entryElement.getAttributeValue("matchvalue");
            ArborGlossaryEntry entry        = new ArborGlossaryEntry(match, matchValue);

            // Attached first; name and description are filled in from child elements only when
            // present.
            descriptor.addGlossaryEntry(entry);

            if (entryElement.getChild("name")!=null) {
                entry.setName(entryElement.getChild("name").getTextTrim());
            }

            if (entryElement.getChild("description")!=null) {
                entry.setDescription(entryElement.getChild("description").getTextTrim());
            }
        }
    }

    //Parses the <address> element (or, for pci descriptors without one, the <pci> element) of the given node into the descriptor:
    //address attributes, versions with their tests, repeated registers and plain registers.
    protected void parseDecode (DecodeDescriptor descriptor, Element root, Boolean parseMap, StringBuffer sbDebug) {
        // The decode normally starts at <address>; only pci descriptors may fall back to the <pci>
        // element.
        Element addressNode = root.getChild("address");

        if (addressNode==null) {
            if ("pci".equals(descriptor.getType())) {
                //Case where the decode can start at the "pci" element
                descriptor.getAddress().setType("pciconfig");
                addressNode         = root.getChild("pci");
            }
            else {
                // Any other descriptor without an address element gets a message naming the
                // entry's unresolved path and file, and parsing of this descriptor stops.
                sbDebug.append("Decode file configuration error.  An &lt;address&gt; element is required to define the decode registers.  [path=")
                       .append(descriptor.getArborIndexEntry().getFilePath()).append(",file=")
                       .append(descriptor.getArborIndexEntry().getFileName()).append("]");
                return;
            }
        }
        else {
            if (addressNode.getAttribute("type")==null) {
                // A missing type attribute also stops parsing of this descriptor, leaving it
                // without versions or registers.
                sbDebug.append("address element requires a type attribute at '").append(descriptor.getName()).append("'");
                return;
            }

            descriptor.getAddress().setType(addressNode.getAttribute("type").getValue().trim());

            if (addressNode.getAttribute("value")!=null) {
                descriptor.getAddress().setValue(addressNode.getAttribute("value").getValue().trim());
            }

            if (addressNode.getAttribute("barid")!=null) {
                descriptor.getAddress().setBarId(addressNode.getAttribute("barid").getValue().trim());
            }

            if (addressNode.getAttribute("name")!=null) {
                // Both value and name attributes go to the address value; when both are present
                // the name attribute, set second, is what remains.
                descriptor.getAddress().setValue(addressNode.getAttribute("name").getValue().trim());
            }

            // Address type "bits" builds the address from <addrbits> parts, each saying where a
            // range of target bits comes from.
            if (descriptor.getAddress().getType().equalsIgnoreCase("bits")) {
                List<Element> bitNodes = addressNode.getChildren("addrbits");

                for (Element bitNode : bitNodes) {
                    AddressBits bits = new AddressBits();

                    // The entry is attached before its attributes are read, so a missing attribute
                    // leaves a partly filled entry on the address.
                    descriptor.getAddress().addAddressBits(bits);

                    try {
                        bits.setTargetBitStart(getIntValue(bitNode.getAttribute("bitStart").getValue()));
                        bits.setTargetBitStop(getIntValue(bitNode.getAttribute("bitStop").getValue()));
                        bits.setSourceType(bitNode.getAttribute("sourceType").getValue());

                        // "static" bits take a fixed value, "pciconfig" bits come from registers
                        // and bits of config space, and any other source also needs a base
                        // address.
                        if (bits.getSourceType().equalsIgnoreCase("static")) {
                            bits.setValue(getLongLongValue(bitNode.getAttribute("value").getValue()));
                        }
                        else if (bits.getSourceType().equalsIgnoreCase("pciconfig")) {
                            bits.setSourceRegStart(getIntValue(bitNode.getAttribute("sourceRegStart").getValue()));
                            bits.setSourceRegStop(getIntValue(bitNode.getAttribute("sourceRegStop").getValue()));
                            bits.setSourceBitStart(getIntValue(bitNode.getAttribute("sourceBitStart").getValue()));
                            bits.setSourceBitStop(getIntValue(bitNode.getAttribute("sourceBitStop").getValue()));
                        }
                        else {
                            bits.setSourceBaseAddress(bitNode.getAttribute("sourceBaseAddress").getValue());
                            bits.setSourceRegStart(getIntValue(bitNode.getAttribute("sourceRegStart").getValue()));
                            bits.setSourceRegStop(getIntValue(bitNode.getAttribute("sourceRegStop").getValue()));
                            bits.setSourceBitStart(getIntValue(bitNode.getAttribute("sourceBitStart").getValue()));
                            bits.setSourceBitStop(getIntValue(bitNode.getAttribute("sourceBitStop").getValue()));

                            // Only msr-sourced bits also read a cpuId attribute.
                            if (bits.getSourceType().equalsIgnoreCase("msr")) {
                                bits.setCpuId(getIntValue(bitNode.getAttribute("cpuId").getValue()));
                            }
                        }
                    }
                    catch (Exception ex) {
                        // A missing or unreadable attribute ends this entry only; the remaining
                        // <addrbits> elements are still processed.
                        ex.printStackTrace();
                        log.debug("Error processing bits section.");
                    }
                }
            }
        }

        // Name and description come from child elements of the address node, replacing any name
        // the descriptor was created with.
        if (addressNode.getChild("name")!=null) {
            descriptor.setName(addressNode.getChild("name").getTextTrim());
        }

        if (addressNode.getChild("description")!=null) {
            descriptor.setDescription(addressNode.getChild("description").getTextTrim());
        }

        if (addressNode.getChild("versions")!=null) {
            Element versions=addressNode.getChild("versions");

            if (versions!=null) {
                List versionNodes=versions.getChildren("version");

                for (int i=0;i<versionNodes.size();i++) {
                    Element      versionElement=(Element) versionNodes.get(i);
                    // A version is built from its value attribute plus name and description
                    // children, which default to empty strings.
                    ArborVersion version       =new ArborVersion(versionElement.getAttributeValue("value"),versionElement.getChild("name")!=null?versionElement.getChild("name").getTextTrim():"",versionElement.getChild("description")!=null?versionElement.getChild("description").getTextTrim():"");

                    List testNodes=versionElement.getChildren("test");

                    if (testNodes.size()>0) {
                        for (int k=0;k<testNodes.size();k++) {
                            Element   testElement=(Element) testNodes.get(k);

                            String    testType=testElement.getAttributeValue("type");
                            ArborTest test    =null;

                            // Test types are compared without case; types other than "rf" and
                            // "header" create no test and are skipped.
                            if (testType.equalsIgnoreCase("rf")) {
                                //<test type="rf"  register="d8h" field="31:0" equal="00008700" mask="FFFFFFFF" />
                                //<test type="rf" register="d8h" field="31:0" equal="00008700" not="true" capid="0010" />
                                String registerRange = testElement.getAttributeValue("register");
                                String fieldRange    = testElement.getAttributeValue("field");
                                String equal         = testElement.getAttributeValue("equal");
                                String mask          = testElement.getAttributeValue("mask");
                                String not           = testElement.getAttributeValue("not");
                                String capId         = testElement.getAttributeValue("capid");

                                // The register and field ranges, expected value and mask are
                                // passed as the raw attribute strings; a missing mask attribute
                                // passes null.
                                test = new ArborRegisterFieldTest(ArborTest.TestTypeEnum.REGISTERFIELD, registerRange, fieldRange, equal, mask);

                                //Check to see if the test being perform is for an exclusionary check(not equal to the testValue) rather than the default test(equal to the testValue)
                                if ("true".equalsIgnoreCase(not)) {
                                    ((ArborRegisterFieldTest) test).setNotEqual(true);
                                }

                                // The capability id is set only when the attribute is present and
                                // not empty.
                                if (!Validator.isNullOrEmpty(capId)) {
                                    ((ArborRegisterFieldTest) test).setCapId(capId);
                                }

                            }
                            else if (testType.equalsIgnoreCase("header")) {
                                //<test type="header" equal="00"
                                String value=testElement.getAttributeValue("equal");

                                // Header tests keep only the expected value from the equal
                                // attribute.
                                test = new ArborHeaderTest(ArborTest.TestTypeEnum.HEADERTYPE, value);
                            }

                            if (test!=null) {
                                version.addTest(test);
                            }
                        }
                    }

                    // A version is added even when it has no tests;
                    // isRegisterWithProclaimedVersion then treats it as always matching.
                    descriptor.addArborVersion(version);
                }
            }
        }

        //Process any repeat elements
        processRegisterRepeats(descriptor, addressNode, parseMap, null);

        // Repeat blocks are added before the plain registers, which are then added in document
        // order.
        List registerNodes = addressNode.getChildren("register");
        List<ArborRegister> registers = processRegisters(descriptor, registerNodes, parseMap);

        // processRegisters returns null when it meets a child that is not an Element, and then no
        // plain register is added.
        if (registers!=null) {
            for (ArborRegister reg : registers) {
                descriptor.addArborRegister(reg);
            }
        }
    } //end parseDecode()

    /**
     * Turns each <repeat-register> under the given node into RegisterRepeat objects, one per
     * version group, and recurses for nested repeats with the current repeat as parent.
     */
    private void processRegisterRepeats (DecodeDescriptor descriptor, Element rrParentNode, boolean parseMap, RegisterRepeat rrParent) {
        // getChildren returns JDOM's live child list, so the version-group element synthesised
        // below is inserted into the parsed document.
        List RegisterRepeatNodes = rrParentNode.getChildren("repeat-register");

        for (int i = 0; i < RegisterRepeatNodes.size(); i++) {
            Element registerRepeatNode = (Element) RegisterRepeatNodes.get(i);
            List VersionGroupNodes = registerRepeatNode.getChildren("version-group");
            // Computed before any element is added, so it records whether the file itself defined
            // version groups.
            boolean hasVersionNodes = !(VersionGroupNodes.size() == 0);
            if (!hasVersionNodes) {
                // Without explicit version groups one is synthesised so the loop below can treat
                // both layouts alike.
                Element versionNode = new Element("version-group");
                if (rrParent != null) {
                    // A nested repeat inherits its parent's version; its decode id comes from the
                    // enclosing version-group element when that is the parent node, otherwise from
                    // the repeat element itself.
                    versionNode.setAttribute("version", rrParent.getVersion());
                    if (rrParentNode.getName().equals("version-group")) versionNode.setAttribute("decodeId", rrParentNode.getAttribute("decodeId").getValue().trim());
                    else versionNode.setAttribute("decodeId", registerRepeatNode.getAttribute("decodeId").getValue().trim());
                }
                else {
                    // A top-level repeat without version groups gets the version "_unknown_" and
                    // its own decodeId attribute, which must be present or the lookup throws.
                    versionNode.setAttribute("version", "_unknown_");
                    versionNode.setAttribute("decodeId", registerRepeatNode.getAttribute("decodeId").getValue().trim());
                }
                VersionGroupNodes.add(versionNode);
            }

            // Used only for version groups that lack a version attribute, e.g. parent version "2"
            // and the second repeat (i = 1) give "2.1"; at top level the result is just "1".
            String ordinalVersion = (rrParent == null) ? "" : rrParent.getVersion() + ".";
            String parentId = (rrParent == null) ? "" : rrParent.getDecodeId();

            for (int j = 0; j < VersionGroupNodes.size(); j++) {
                RegisterRepeat registerRepeat = new RegisterRepeat();
                // A nested RegisterRepeat records its parent's decode id and is also added to the
                // parent, building a tree alongside the flat list on the descriptor.
                if (rrParent != null) {
                    registerRepeat.setParentId(parentId);
                    rrParent.addRegisterRepeat(registerRepeat);
                }

                Element versionNode = (Element) VersionGroupNodes.get(j);
                if (versionNode.getAttribute("version") != null) registerRepeat.setVersion(versionNode.getAttribute("version").getValue().trim());
                else registerRepeat.setVersion(ordinalVersion +  String.valueOf(i));

                List<Element> registerNodes, registerRepeatInnerNodes;
                Element parentNode;
                // Registers and inner repeats are read from the version group when the file
                // defined groups, otherwise straight from the repeat element.
                if (hasVersionNodes) {
                    registerNodes = versionNode.getChildren("register");
                    registerRepeatInnerNodes = versionNode.getChildren("repeat-register");
                    parentNode = versionNode;
                }
                else {
                    registerNodes =  registerRepeatNode.getChildren("register");
                    registerRepeatInnerNodes = registerRepeatNode.getChildren("repeat-register");
                    parentNode = registerRepeatNode;
                }

                if (registerRepeatNode.getAttribute("type") != null) registerRepeat.setType(registerRepeatNode.getAttribute("type").getValue().trim());

                // The script id is kept only on the first version group (j == 0); every other
                // group gets an empty script id so the script runs once per repeat.
                if ((registerRepeatNode.getAttribute("scriptId")) != null && j == 0) registerRepeat.setScriptId(registerRepeatNode.getAttribute("scriptId").getValue().trim());
                else registerRepeat.setScriptId("");                           //only want scripts to be executed on first version

                if (versionNode.getAttribute("decodeId") != null) registerRepeat.setDecodeId(versionNode.getAttribute("decodeId").getValue().trim());

                // Every RegisterRepeat, nested or not, is added to the descriptor's own collection
                // as well.
                descriptor.addRegisterRepeat(registerRepeat);

                List<ArborRegister> registers = processRegisters(descriptor, registerNodes, parseMap);
                if (registers != null) registerRepeat.setRegisters(registers);
                // Recursion passes the node holding the inner repeats and the current repeat as
                // parent, so inner versions and decode ids derive from it.
                if (registerRepeatInnerNodes.size() > 0) processRegisterRepeats(descriptor, parentNode, parseMap, registerRepeat);
            }
        }
    }


    /**
     * Builds an ArborRegister for each <register> element in order; registers with an id are also
     * registered on the descriptor by id.
     */
    private List<ArborRegister> processRegisters (DecodeDescriptor descriptor, List registerNodes, boolean parseMap) {
        List<ArborRegister> processedRegisters = new ArrayList<>();

        for (Object regObj: registerNodes) {
            // A child that is not an Element ends the method with null, discarding registers
            // already built in this call.
            if (!regObj.getClass().equals(Element.class)) return null;
            Element regElement = (Element) regObj;
            // rangeStart and rangeStop are required; a missing attribute throws here.
            Integer start = getIntValue(regElement.getAttribute("rangeStart").getValue().trim());
            Integer stop = getIntValue(regElement.getAttribute("rangeStop").getValue().trim());

            // The access size defaults to 1 when the attribute is absent.
            Integer accessSize = 1;
            if (regElement.getAttribute("accessSize") != null) accessSize = getIntValue(regElement.getAttribute("accessSize").getValue().trim());

            ArborRegister register = new ArborRegister(start, stop);
            register.setAccessSize(accessSize);

            if (regElement.getAttribute("id")!=null) {
                register.setId(regElement.getAttribute("id").getValue().trim());
            }

            if (regElement.getChild("output")!=null) {
                register.setDescriptionScript(regElement.getChild("output").getText());
            }

            if (regElement.getChild("name")!=null) {
                register.setName(regElement.getChild("name").getTextTrim());
            }

            if (regElement.getAttribute("id")!=null) {
                // This second assignment stores the id untrimmed, replacing the trimmed value set
                // above, and adds the register to the descriptor's by-id collection.
                register.setId(regElement.getAttribute("id").getValue());
                descriptor.addRegister(register);
            }

            if (regElement.getChild("description")!=null) {
                register.setDescription(regElement.getChild("description").getTextTrim());
            }

            if (regElement.getChild("abbr")!=null) {
                register.setAbbreviation(regElement.getChild("abbr").getTextTrim());
            }

            if (regElement.getAttribute("usechecks")!=null) {
                register.setUseChecks(regElement.getAttributeValue("usechecks").trim());
            }

            if (regElement.getAttribute("versions")!=null) {
                register.setVersions(regElement.getAttributeValue("versions").trim());
            }

            // Added to the result before its field maps are parsed, so the maps below land on the
            // same object.
            processedRegisters.add(register);

            // Without parseMap the register keeps no field maps at all, neither inline nor
            // included.
            if (parseMap) {
                List mapNodes = regElement.getChildren("map");
                for (Object mapObj2: mapNodes) {
                    if (!mapObj2.getClass().equals(Element.class)) return null;
                    Element mapElement = (Element) mapObj2;
                    // The map's bit count is getWidth() times 8, so parseMap pads any bits after
                    // the last field up to that total with a reserved field.
                    ArborFieldMap fieldMap = parseMap(mapElement, register.getWidth().intValue() * 8);
                    if (fieldMap!=null) {
                        register.addFieldMap(fieldMap);
                    }
                }

                //Add the field maps referenced from the map-def definitions
                List mapIncludeNodes = regElement.getChildren("map-include");
                // Map-def definitions come from the descriptor, so setMapDefMap must have run
                // before parseDecode reaches this point.
                Map<String, ArborFieldMap> mapDefMap = descriptor.getMapDefMap();
                for (int j = 0; j < mapIncludeNodes.size(); j++) {
                    Element mapElement = (Element) mapIncludeNodes.get(j);
                    String ref = mapElement.getAttributeValue("ref");
                    // Unknown references are skipped without any message.
                    if (mapDefMap.containsKey(ref)) register.addFieldMap(mapDefMap.get(ref));
                }
            }
        }

        return processedRegisters;
    }

    /**
     * Loads each <include> file of a device element, merges its definitions into the shared maps
     * and creates descriptors for its pci, memory and io sections, recursing for nested includes.
     */
    private void parseDeviceIncludes (String id, String name, List<DecodeDescriptor> decodeDescriptors, Element origDevice, ArborIndexEntry indexEntry, Map<String, ArborFieldMap> mapDefMap, Map<String, List<ArborRegister>> registerDefMap, Map<String, String> displayGroupMap, Boolean parseMap, boolean encrypted, String type, String subType, List<String> decodeOptions, StringBuffer sbDebug) {
        Element      includeNode;
        Element      includedRoot;
        InputStream  cis;

        List includeList = origDevice.getChildren("include");

        if (includeList!=null && includeList.size()>0) {
            includeNode = null;

            for (Object includeObj: includeList) {
                if (!includeObj.getClass().equals(Element.class)) {
                    // A non-Element child stops the whole method, so later includes are not
                    // loaded.
                    return;
                }
                else {
                    includeNode   =(Element) includeObj;
                    String newFilename=includeNode.getAttributeValue("file");

                    includedRoot= null;
                    cis         = null;

                    // Includes are resolved against the index entry's resolved path, which
                    // parseDecodeFile has set before calling here.
                    String pathStr = indexEntry.getResolvedFilePath();

                    try {
                        SAXBuilder builder = new SAXBuilder();
                        InputSource is     = new InputSource();
                        File        newFile = new File(pathStr, newFilename);

                        // The include is decrypted when the including file was.
                        if (!encrypted) {
                            is.setCharacterStream(new FileReader(newFile));
                        }
                        else {
                            StreamUtils su = new StreamUtils();

                            SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());

                            cis = su.decryptedFileToStream(newFile.getAbsolutePath(), key);

                            is.setByteStream(cis);
                        }

                        Document document  = builder.build(is);

                        includedRoot = document.getRootElement();
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (EncryptionException | JDOMException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (includedRoot==null) {
                        // If an include fails to load, the method returns, so the includes after
                        // it are not loaded either.
                        return;    //File did not load...
                    }

                    Element  includedDeviceNode = includedRoot.getChild("device");
                    Element  scriptsNode;
                    Element  glossaryNode;
                    Element  checkRulesNode;
                    List     mapDefNodes        = null;
                    List     registerDefNodes   = null;
                    List     displayGroupNodes  = null;

                    // A device element in the include supplies its own glossary, checks, scripts
                    // and definitions; without one they come from the include's root.
                    if (includedDeviceNode!=null) {
                        //This also implies there may be more than one device descriptor here, so the scripts and glossary need to be picked up from here...
                        scriptsNode     = includedDeviceNode.getChild("script_outputs");
                        glossaryNode    = includedDeviceNode.getChild("glossary");
                        checkRulesNode  = includedDeviceNode.getChild("checks");
                        mapDefNodes     = includedDeviceNode.getChildren("map-def");
                        registerDefNodes= includedDeviceNode.getChildren("register-def");
                        displayGroupNodes= includedDeviceNode.getChildren("repeat-display-group");
                    }
                    else {
                        scriptsNode     = includedRoot.getChild("script_outputs");
                        glossaryNode    = includedRoot.getChild("glossary");
                        checkRulesNode  = includedRoot.getChild("checks");
                        mapDefNodes     = includedRoot.getChildren("map-def");
                        registerDefNodes= includedRoot.getChildren("register-def");
                        displayGroupNodes= includedRoot.getChildren("repeat-display-group");
                    }

                    // Definitions are merged into the including file's map objects, so a later
                    // include with the same id replaces an earlier definition for all descriptors
                    // of the file.
                    processMapDefs(mapDefMap, mapDefNodes);
                    processRegisterDefs(registerDefMap, registerDefNodes);
                    processDisplayGroups(displayGroupMap, displayGroupNodes);

                    File        path = new File(pathStr);

                    if (includedDeviceNode!=null) {
                        //Only check for includes on the included node if the node represents a device descriptor
                        if (includedDeviceNode.getChild("include")!=null) {
                            // Nested includes are handled before this include's own sections, so
                            // their descriptors come first.
                            parseDeviceIncludes(id, name, decodeDescriptors, includedDeviceNode, indexEntry, mapDefMap, registerDefMap, displayGroupMap, parseMap, encrypted, type, subType, decodeOptions, sbDebug);
                        }

                        // Memory and io sections below are read from the device element; without
                        // one they are read from the include's root.
                        includedRoot = includedDeviceNode;
                        Element nextNode=includedRoot.getChild("pci");

                        if (subType==null) {
                            subType="";
                        }

                        String[] subtypes=StringUtils.split(subType,".");

                        // As in parseDecodeFile, only the pci type creates a config space
                        // descriptor, using the same id base and sub type rules.
                        if (nextNode!=null && type.equalsIgnoreCase("pci")) {
                            DecodeDescriptor decodeDescriptor=new DecodeDescriptor(id+"!configspace","pci","PCI Config Space");

                            if (!StringUtils.isEmpty(subType)) {
                                decodeDescriptor=new DecodeDescriptor(subtypes[1],subtypes[0],"");
                            }

                            //check for useChecks
                            if (nextNode.getAttribute("useChecks")!=null) {
                                decodeDescriptor.setUseChecks(nextNode.getAttribute("useChecks").getValue().trim());
                            }

                            decodeDescriptors.add(decodeDescriptor);
                            decodeDescriptor.setArborIndexEntry(indexEntry);
                            decodeDescriptor.setMapDefMap(mapDefMap);
                            decodeDescriptor.setRegisterDefMap(registerDefMap);
                            decodeDescriptor.setDisplayGroupMap(displayGroupMap);
                            parseDecode(decodeDescriptor, includedDeviceNode, parseMap, sbDebug);

                            try {
                                if (scriptsNode!=null) {
                                    parseScripts(decodeDescriptor, scriptsNode, path, encrypted);
                                }

                                if (glossaryNode!=null) {
                                    parseGlossary(decodeDescriptor, glossaryNode, path, encrypted);
                                }

                                if (checkRulesNode!=null) {
                                    parseCheckRules(decodeDescriptor, checkRulesNode, path, encrypted);
                                }
                            }
                            catch (JDOMException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Memory sections follow the same option rule as in parseDecodeFile: no
                    // options, "memory", or the entry's non-empty tag.
                    if ((decodeOptions==null) || decodeOptions.contains("memory") || (!StringUtils.isEmpty(indexEntry.getTag()) && decodeOptions.contains(indexEntry.getTag()))) {
                        List<Element> memoryNodes = includedRoot.getChildren("memory");

                        for (int i=0;i<memoryNodes.size();i++) {
                            // The ordinal is the position within this file's <memory> list and
                            // restarts at 0 for every include file.
                            DecodeDescriptor decodeDescriptor = new DecodeDescriptor(id+"!memory."+type+"."+subType+"."+i, "memory", "PCI MMIO - "+i);
                            decodeDescriptors.add(decodeDescriptor);
                            decodeDescriptor.setArborIndexEntry(indexEntry);
                            decodeDescriptor.setType("memory");
                            decodeDescriptor.setMapDefMap(mapDefMap);
                            decodeDescriptor.setRegisterDefMap(registerDefMap);
                            decodeDescriptor.setDisplayGroupMap(displayGroupMap);

                            parseDecode(decodeDescriptor, memoryNodes.get(i), parseMap, sbDebug);

                            try {
                                if (glossaryNode!=null) {
                                    parseGlossary(decodeDescriptor, glossaryNode, path, encrypted);
                                }

                                if (checkRulesNode!=null) {
                                    parseCheckRules(decodeDescriptor, checkRulesNode, path, encrypted);
                                }

                                if (scriptsNode!=null) {
                                    parseScripts(decodeDescriptor, scriptsNode, path, encrypted);
                                }
                            }
                            catch (JDOMException e) {
                                e.printStackTrace();
                            }

                            if (type.equalsIgnoreCase("pci")) {
                                decodeDescriptor.setName("PCI ("+name+")");
                            }

                            if (type.contains("capability")) {
                                decodeDescriptor.setName(decodeDescriptor.getName()+" ("+name+")");
                            }
                        }
                    }

                    if ((decodeOptions==null)|| decodeOptions.contains("io")) {
                        List<Element> ioNodes = includedRoot.getChildren("io");

                        for (int i=0;i<ioNodes.size();i++) {
                            // IO ids use only the ordinal within this file's <io> list.
                            DecodeDescriptor decodeDescriptor = new DecodeDescriptor(id+"!io."+i, "io", "PCI IO - "+i);
                            decodeDescriptors.add(decodeDescriptor);
                            decodeDescriptor.setArborIndexEntry(indexEntry);
                            decodeDescriptor.setType("io");
                            decodeDescriptor.setMapDefMap(mapDefMap);
                            decodeDescriptor.setRegisterDefMap(registerDefMap);
                            decodeDescriptor.setDisplayGroupMap(displayGroupMap);

                            parseDecode(decodeDescriptor, ioNodes.get(i), parseMap, sbDebug);

                            try {
                                if (glossaryNode!=null) {
                                    parseGlossary(decodeDescriptor, glossaryNode, path, encrypted);
                                }

                                if (checkRulesNode!=null) {
                                    parseCheckRules(decodeDescriptor, checkRulesNode, path, encrypted);
                                }

                                if (scriptsNode!=null) {
                                    parseScripts(decodeDescriptor, scriptsNode, path, encrypted);
                                }
                            }
                            catch (JDOMException e) {
                                e.printStackTrace();
                            }

                            if (type.equalsIgnoreCase("pci")) {
                                decodeDescriptor.setName("PCI ("+name+")");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a field map from the <field> children, adding "Reserved" fields for the gaps; fields
     * must be listed in ascending bit order for the gap check to work.
     */
    private ArborFieldMap parseMap (Element mapEl, int totalBits) {
        ArborFieldMap fieldMap = new ArborFieldMap();
        List          fieldNodes=mapEl.getChildren("field");

        // A map with no fields gives null, and callers then add no map.
        if (fieldNodes.size()==0) {
            return null;
        }

        // Tracks the previous field so a gap between two fields can be filled.
        ArborField lastField = null;
        for (Object fieldObj: fieldNodes) {
            if (!fieldObj.getClass().equals(Element.class)) return null;

            Element   fieldElement = (Element) fieldObj;
            Integer   start        = getIntValue(fieldElement.getAttributeValue("rangeStart").trim());
            Integer   stop         = getIntValue(fieldElement.getAttributeValue("rangeStop").trim());

            // For the first field, any bits below its start are covered by a reserved field from
            // bit 0.
            if (lastField == null) {
                if (start == null) {
                    log.debug("found null start value : " + fieldElement);
                }

                // A null start is only logged; unboxing it here would then throw.
                if (start > 0) {
                    ArborField fillerField = new ArborField(0, start - 1);
                    fillerField.setDescription("Reserved");
                    fillerField.setName("Reserved");
                    fillerField.setType("Rsvd");
                    fieldMap.addField(fillerField);
                }
            }
            else if ((lastField.getStop() + 1) != start) {
                // Fields 4-7 then 12-15 give a reserved field 8-11 between them.
                ArborField fillerField = new ArborField(lastField.getStop() + 1, start - 1);
                fillerField.setDescription("Reserved");
                fillerField.setName("Reserved");
                fillerField.setType("Rsvd");
                fieldMap.addField(fillerField);
            }

            // Fields 4-7 and 12-15 with 32 total bits give, in order, reserved 0-3, field 4-7,
            // reserved 8-11, field 12-15 and reserved 16-31.
            ArborField field=new ArborField(start,stop);
            lastField = field;
            fieldMap.addField(field);

            String nibbleBoundaries=fieldElement.getAttributeValue("nibbleBoundaries");

            if (nibbleBoundaries!=null) {
                field.setNibbleBoundaries(nibbleBoundaries);
            }

            if (fieldElement.getChild("name")!=null) {
                field.setName(fieldElement.getChild("name").getTextTrim());
            }

            if (fieldElement.getChild("type")!=null) {
                field.setType(fieldElement.getChild("type").getValue().trim());
            }

            // The default is read only when its text is not blank.
            if ((fieldElement.getChild("default")!=null)&&(!StringUtils.isEmpty(fieldElement.getChild("default").getValue().trim()))) {
                field.setDefaultValue(getIntValue(fieldElement.getChild("default").getTextTrim()));
            }

            if (fieldElement.getChild("description")!=null) {
                field.setDescription(fieldElement.getChild("description").getTextTrim());
            }

            if (fieldElement.getChild("output")!=null) {
                field.setDescriptionScript(fieldElement.getChild("output").getText());
            }

            if (fieldElement.getAttribute("usechecks")!=null) {
                field.setUseChecks(fieldElement.getAttributeValue("usechecks").trim());
            }

            if (fieldElement.getChild("footer")!=null) {
                field.setFooter(fieldElement.getChild("footer").getTextTrim());
            }

            //Values come either from an xpath cross reference or from the field's own <value> children
            List valueNodes=Collections.EMPTY_LIST;
            // An <xref> takes precedence: its path is an XPath evaluated against the whole
            // document, and <value> children of the field are then ignored.
            Element xref = fieldElement.getChild("xref");
            if (xref != null) {
                String xp = xref.getAttributeValue("path");
                if (xp != null) {
                    Document doc = mapEl.getDocument();
                    try {
                        // A failing expression is logged and leaves the value list empty, and an
                        // xref without a path also yields no values.
                        valueNodes = XPath.selectNodes(doc, xp);
                    } catch (JDOMException ex) {
                        log.error("error while parsing xpath", ex);
                    }
                }
            } else {
                valueNodes = fieldElement.getChildren("value");
            }

            for (Object valObj: valueNodes) {
                // Any selected node that is not an Element, such as an attribute matched by the
                // XPath, makes the whole map null.
                if (!valObj.getClass().equals(Element.class)) return null;

                Element    valElement=(Element) valObj;
                // Each value is keyed by its id attribute and added to the field before its
                // optional settings are read.
                ArborValue value     = new ArborValue(valElement.getAttributeValue("id"));

                field.addValue(value);

                if (valElement.getChild("description")!=null) {
                    value.setDescription(valElement.getChild("description").getTextTrim());
                }

                if (valElement.getChild("output")!=null) {
                    value.setDescriptionScript(valElement.getChild("output").getTextTrim());
                }

                // A bit attribute is kept only when Validator judges it numeric; otherwise it is
                // ignored.
                if (valElement.getAttribute("bit")!=null&&Validator.isNumeric(valElement.getAttributeValue("bit").trim())) {
                    value.setBit(Integer.parseInt(valElement.getAttributeValue("bit").trim()));
                }

                if (valElement.getAttribute("type")!=null) {
                    value.setType(valElement.getAttributeValue("type").trim());
                }

                if (valElement.getAttribute("usechecks")!=null) {
                    value.setUseChecks(valElement.getAttributeValue("usechecks").trim());
                }

                if (valElement.getAttribute("display")!=null) {
                    // Displayed is true only for "true" in any case; any other text sets it false.
                    value.setDisplayed(valElement.getAttributeValue("display").trim().equalsIgnoreCase("true"));
                }

                if (valElement.getAttribute("show")!=null) {
                    value.setShow(valElement.getAttributeValue("show"));
                }
            }
        }

        // A bit count of 0, as used for map-defs and CPUID, never adds a trailing reserved field.
        if ((lastField.getStop() + 1) < totalBits) {
            ArborField fillerField = new ArborField(lastField.getStop() + 1, totalBits - 1);
            fillerField.setDescription("Reserved");
            fillerField.setName("Reserved");
            fillerField.setType("Rsvd");
            fieldMap.addField(fillerField);
        }

        return fieldMap;
    }

    /**
     * Parses one decode file with field maps and no option filtering, then indexes the descriptors
     * by id; a later descriptor with the same id replaces an earlier one.
     */
    public Map<String, DecodeDescriptor> loadDecodeDescriptorMap (String id, String name, ArborIndexEntry arborIndexEntry, String type, String subType, StringBuffer sbDebug) {
        List<DecodeDescriptor>        descriptors   = new ArrayList<DecodeDescriptor>();
        Map<String, DecodeDescriptor> descriptorMap = new HashMap<String, DecodeDescriptor>();

        // parseMap is always true here, so field maps are built for every register.
        parseDecodeFile(id, name, true, descriptors, arborIndexEntry, type, subType, null, sbDebug);

        for (DecodeDescriptor descriptor: descriptors) {
            descriptorMap.put(descriptor.getId(), descriptor);
        }

        return descriptorMap;
    }

    public DecodeDescriptor loadMemoryDecodeDescriptor (MemoryIO memoryIO, StringBuffer sbDebug) {
        // The MemoryIO id has the form used in parseDecodeFile, e.g.
        // "abcd_1234_0:31:3!memory.pci..0", with the id base before "!".
        String[]                      idParts    = StringUtils.split(memoryIO.getId(), "!");
        // The third underscore part of the id base, e.g. "0:31:3", becomes the name; shorter id
        // bases use an empty name.
        String[]                      nameParts  = StringUtils.split(idParts[0], "_");
        // Element 1 of the part after "!" is taken as the type, the value parseDecodeFile placed
        // after "memory.".
        String                        type       = StringUtils.split(idParts[1], ".")[1];
        // The scan sub type stored on the MemoryIO is reused, so the file is parsed with the same
        // type and sub type and the ids come out the same.
        Map<String, DecodeDescriptor> desc       = loadDecodeDescriptorMap(idParts[0], (nameParts.length>2?nameParts[2]:""), memoryIO.getArborIndexEntry(), type, memoryIO.getScanSubType(), sbDebug);
        // For repeat MemoryIOs the ordinal text is removed from every place it occurs in the id
        // before the lookup.
        String                        id         = memoryIO.getId();

        //Try to assign the completed MemoryIO the repeat id mapping
        if (memoryIO.getRepeat()) {
            //Strip out the .ordinal from the id (repeat8.1 becomes repeat8 for example)
            id=id.replace(memoryIO.getOrdinal(),"");
        }

        // Null when no descriptor has this id; processMemoryDescriptor then falls back to the
        // MemoryIO's system name and description.
        DecodeDescriptor descriptor = desc.get(id);

        processMemoryDescriptor(memoryIO, descriptor);

        return descriptor;
    }

    public void loadCpuIdDecodeDescriptor (CpuId cpuId, StringBuffer sbDebug) {
        // Only the first matching index entry is used and only the first descriptor it yields is
        // applied to the CpuId.
        List<DecodeDescriptor> cpuIdDescriptors   = new ArrayList<DecodeDescriptor>();
        ArborIndex             index              = getArborIndex();

        if (index!=null) {
            // Proc, model and family are passed as the CpuId holds them, with no "h" added, and no
            // option filtering.
            List<ArborIndexEntry>  cpuIdIndexEntries = index.findCpuIdDecodes(cpuId.getProc(), cpuId.getModel(), cpuId.getFamily(), null);

            if (cpuIdIndexEntries.size()>0) {
                // The index entry is stored on the CpuId even when parsing then yields no
                // descriptor.
                cpuId.setArborIndexEntry(cpuIdIndexEntries.get(0));

                //Parse each XML decode file for the given ArborIndexEntry
                parseDecodeFile(cpuId.getId(), "CPUID", true, cpuIdDescriptors, cpuIdIndexEntries.get(0),"cpuid", "", null, sbDebug);
            }
        }

        // Descriptor and description are left unchanged when nothing was parsed.
        if (cpuIdDescriptors.size() > 0) {
            cpuId.setDescriptor(cpuIdDescriptors.get(0));
            cpuId.setDescription(cpuIdDescriptors.get(0).getDescription());
        }
    }

    public DecodeDescriptor loadMsrDecodeDescriptor (MSR msr, StringBuffer sbDebug) {
        // The MSR's own id is the id base, and msr descriptors take it unchanged, so the lookup
        // below finds the msr section of the file.
        Map<String, DecodeDescriptor> desc       = loadDecodeDescriptorMap(msr.getId(), "MSR", msr.getArborIndexEntry(), "msr", "", sbDebug);
        // Null when the file has no msr section or failed to parse.
        DecodeDescriptor              descriptor = desc.get(msr.getId());

        return descriptor;
    }

    //Applies the decode descriptor to the MemoryIO: resolves the name and description placeholders, expands the register repeats
    //of the MemoryIO into registers of the descriptor and resolves the placeholders of the correctly versioned registers.
    private void processMemoryDescriptor (MemoryIO memoryIO, DecodeDescriptor descriptor) {
        // Hold the descriptor's name and description, and are reused later for register and field
        // texts.
        String                                  desc;
        String                                  name;

        // Without a descriptor only the name placeholder is resolved and the description becomes
        // the system description.
        if (descriptor==null) {
            //If a descriptor cannot be identified, then set the MemoryIO description/name to the system values, and bail immediately, as this hierarchy is incomplete.
            memoryIO.setDescription(memoryIO.getSysDescription());
            memoryIO.setName(memoryIO.getName().replace("${memory.name}", memoryIO.getSysName()));
            return;
        }

        desc = descriptor.getDescription();

        //Replace the description with the default memory descriptor
        if(!Validator.isNullOrEmpty(desc)) {
            // Both ${memory.description} and ${memory.name} are resolved in the descriptor's
            // description; an empty one falls back to the system description.
            memoryIO.setDescription(desc.replace("${memory.description}", memoryIO.getSysDescription()).replace("${memory.name}", memoryIO.getSysName()));
        }
        else {
            memoryIO.setDescription(memoryIO.getSysDescription());
        }

        name = descriptor.getName();

        //Replace the name with the default memory descriptor
        if(!Validator.isNullOrEmpty(name)) {
            // Only ${memory.name} is resolved in the name; an empty name falls back to the system
            // name.
            memoryIO.setName(name.replace("${memory.name}", memoryIO.getSysName()));
        }
        else {
            memoryIO.setName(memoryIO.getSysName());
        }

        //Process the repeat displacement values for the repeat elements that may be included beneath this memory item...
        String[] subParts = StringUtils.split(descriptor.getId(), ".");

        // Repeats are expanded only for descriptor ids with more than two dot-separated parts, as
        // in memory ids.
        if (subParts.length>2) {
            try {
                // Only MemoryIOs with repeats add registers; the copies are added to the
                // descriptor's own register list.
                if (memoryIO.getRepeats().size() > 0) {
                    List<ArborRegister>              allRegisters         = descriptor.getArborRegisters();
                    List<RegisterRepeat>             repeats              = memoryIO.getRepeats();

                    for (RegisterRepeat registerRepeat: repeats) {
                        // The MemoryIO repeat's decode id selects the repeat parsed from the file;
                        // an unknown id makes the lookup below throw, which the catch at the end
                        // handles.
                        RegisterRepeat decodeRegisterRepeat = descriptor.getRegisterRepeatMap().get(registerRepeat.getDecodeId());
                        List<ArborRegister> decodeRepeats = decodeRegisterRepeat.getRegisters();
                        // Groups the repeat's registers by start:stop so one register per address
                        // can be picked by version.
                        Map<String, List<ArborRegister>> decodeVersionedMap = createVersionedRegisterMap(decodeRepeats);
                        // The offset is hex text with any "h" removed, e.g. "40h" becomes 64; a
                        // non-hex offset throws and is caught below.
                        Integer offset = Integer.parseInt(registerRepeat.getOffset().replace("h", ""), 16);

                        //Copy each register of the decode repeat, shifted by the repeat offset
                        for (ArborRegister decodeReg: decodeRepeats) {
                            // The tests behind the chosen version read the MemoryIO at addresses
                            // shifted by this offset.
                            ArborRegister versionedRegister = getCorrectlyVersionedRegister(memoryIO, descriptor, offset, decodeReg, decodeVersionedMap);

                            // Null both when no register is grouped under this address and when
                            // the address was already handled, so each address of a repeat is
                            // copied once.
                            if (versionedRegister == null) continue;

                            // The copy sits at the offset plus the original range, e.g. offset 64
                            // with range 4-7 gives 68-71.
                            ArborRegister reg = new ArborRegister(offset.intValue() + versionedRegister.getStart().intValue(), offset.intValue() + versionedRegister.getStop().intValue());

                            if (!Validator.isNullOrEmpty(versionedRegister.getName())) {
                                name = versionedRegister.getName().replace("${repeat.description}", registerRepeat.getDescription()).replace("${repeat.name}", registerRepeat.getName());
                                reg.setName(name);
                            }

                            if (!Validator.isNullOrEmpty(versionedRegister.getDescription())) {
                                String description = versionedRegister.getDescription().replace("${repeat.description}", registerRepeat.getDescription()).replace("${repeat.name}", registerRepeat.getName());
                                reg.setDescription(description);
                            }

                            if (!Validator.isNullOrEmpty(versionedRegister.getAbbreviation())) {
                                String abbr = versionedRegister.getAbbreviation().replace("${repeat.description}", registerRepeat.getDescription()).replace("${repeat.name}", registerRepeat.getName());
                                reg.setAbbreviation(abbr);
                            }

                            if (!Validator.isNullOrEmpty(versionedRegister.getDescriptionScript())) {
                                String script=versionedRegister.getDescriptionScript().replace("${repeat.description}", registerRepeat.getDescription()).replace("${repeat.name}", registerRepeat.getName());
                                reg.setDescriptionScript(script);
                            }

                            reg.setUseChecks(versionedRegister.getUseChecks());
                            // The copy goes into the descriptor's register list, the same list the
                            // second pass below walks.
                            allRegisters.add(reg);

                            // Field maps and fields are rebuilt so the ${repeat.*} texts can
                            // differ per repeat while the decode's originals stay unchanged.
                            for (ArborFieldMap fm: versionedRegister.getFieldMaps()) {
                                ArborFieldMap fmNew = new ArborFieldMap();

                                if (!Validator.isNullOrEmpty(fm.getName())) {
                                    fmNew.setName(fm.getName().replace("${repeat.description}", registerRepeat.getDescription()).replace("${repeat.name}", registerRepeat.getName()));
                                }

                                reg.addFieldMap(fmNew);
                                List<ArborField> arborFields = fm.getFields();

                                for (ArborField field: arborFields) {
                                    ArborField afNew = new ArborField(field.getStart(), field.getStop());

                                    if (!Validator.isNullOrEmpty(field.getDescription())) {
                                        String description = field.getDescription().replace("${repeat.description}", registerRepeat.getDescription()).replace("${repeat.name}", registerRepeat.getName());
                                        afNew.setDescription(description);
                                    }

                                    if (!Validator.isNullOrEmpty(field.getName())) {
                                        // Field names resolve only ${repeat.name}; descriptions
                                        // resolve both repeat placeholders.
                                        afNew.setName(field.getName().replace("${repeat.name}", registerRepeat.getName()));
                                    }

                                    afNew.setDescriptionScript(field.getDescriptionScript());
                                    afNew.setType(field.getType());
                                    afNew.setDefaultValue(field.getDefaultValue());
                                    afNew.setFooter(field.getFooter());
                                    afNew.setUseChecks(field.getUseChecks());
                                    afNew.setNibbleBoundaries(field.getNibbleBoundaries());
                                    afNew.setLabelStart(field.getLabelStart());
                                    afNew.setLabelStop(field.getLabelStop());
                                    afNew.setHardwire(field.getHardwire());
                                    afNew.setValues(field.getValues());
                                    fmNew.addField(afNew);
                                }
                            }
                        }
                    }

                    // if we added repeat ArborRegisters... resort them back into order
                    Collections.sort(allRegisters, ArborRegister.ArborAddressComparator);
                }
            }
            catch (Exception ex) {
                // Any failure ends the repeat expansion with a debug message; registers copied
                // before it stay, but the sort is skipped.
                log.debug("Error processing memoryIO with id="+memoryIO.getId() + " using decode descriptor " + descriptor.getUniqueName());
            }
        }

        // This list now includes the repeat copies, and the map below is built from it.
        List<ArborRegister> allRegisters = descriptor.getArborRegisters();
        Map<String, List<ArborRegister>> decodeVersionedMap = createVersionedRegisterMap(allRegisters);

        // Resolves ${memory.*} in place on one register per address, chosen by version; later
        // registers at an address already handled are skipped.
        for (ArborRegister reg: allRegisters) {
            // Offset 0 means the version tests read the MemoryIO at the test's own register
            // addresses.
            ArborRegister versionedRegister = getCorrectlyVersionedRegister(memoryIO, descriptor, 0, reg, decodeVersionedMap);
            if (versionedRegister == null) continue;

            // for regular mmio registers, any variables that are descendents of the same repeat get handled here
            name=versionedRegister.getName();
            String abbr = versionedRegister.getAbbreviation();
            desc=versionedRegister.getDescription();
            String dscript = versionedRegister.getDescriptionScript();

            if (!Validator.isNullOrEmpty(name)) {
                versionedRegister.setName(name.replace("${memory.name}", memoryIO.getSysName()).replace("${memory.description}", memoryIO.getSysDescription()));
            }
            if (!Validator.isNullOrEmpty(abbr)) {
                versionedRegister.setAbbreviation(abbr.replace("${memory.name}", memoryIO.getSysName()).replace("${memory.description}", memoryIO.getSysDescription()));
            }
            if (!Validator.isNullOrEmpty(desc)) {
                versionedRegister.setDescription(desc.replace("${memory.name}", memoryIO.getSysName()).replace("${memory.description}", memoryIO.getSysDescription()));
            }

            if (!Validator.isNullOrEmpty(dscript)) {
                versionedRegister.setDescriptionScript(dscript.replace("${memory.name}", memoryIO.getSysName()).replace("${memory.description}", memoryIO.getSysDescription()));
            }

            for (ArborFieldMap fm: versionedRegister.getFieldMaps()) {
                if (!Validator.isNullOrEmpty(fm.getName())) {
                    // Field map names use the MemoryIO's description for ${memory.description},
                    // whereas registers and fields use the system description.
                    fm.setName(fm.getName().replace("${memory.name}", memoryIO.getSysName()).replace("${memory.description}", memoryIO.getDescription()));
                }

                List<ArborField> arborFields = fm.getFields();

                for (ArborField field : arborFields) {
                    name=field.getName();
                    desc=field.getDescription();

                    if (!Validator.isNullOrEmpty(name)) {
                        field.setName(name.replace("${memory.name}", memoryIO.getSysName()).replace("${memory.description}", memoryIO.getSysDescription()));
                    }

                    if (!Validator.isNullOrEmpty(desc)) {
                        field.setDescription(desc.replace("${memory.name}", memoryIO.getSysName()).replace("${memory.description}", memoryIO.getSysDescription()));
                    }
                }
            }
        }
    }

    /**
     * Picks one register for the address of decodeReg from the registers grouped under it, then
     * removes that address from the map so it is handled only once.
     */
    private ArborRegister getCorrectlyVersionedRegister (MemoryIO memoryIO, DecodeDescriptor descriptor, Integer offset, ArborRegister decodeReg, Map<String, List<ArborRegister>> decodeVersionedMap) {
        // The key has the form start:stop, e.g. "4:7", matching the keys built in
        // createVersionedRegisterMap.
        String key = String.valueOf(decodeReg.getStart()).concat(":").concat(String.valueOf(decodeReg.getStop()));
        List<ArborRegister> registers = decodeVersionedMap.get(key);
        ArborRegister defaultRegister = null, versionedRegister = null;

        // No list means the address was already handled by an earlier call, or was never grouped.
        if (registers == null) {
            return null;
        }

        // Candidates are checked in list order; the first one whose versions match ends the
        // search.
        for (ArborRegister register : registers) {
            //default to initial versionedRegister in case we can't associate any to the current memoryIO...
            if (defaultRegister == null) defaultRegister = register;

            //if a register has no versions field, then it will be used as the default, if a versioned register is discovered later in the list, that will be chosen instead
            //as the current register if one wasn't previously selected as the 'correct' version...
            if (StringUtils.isEmpty(register.getVersions())) {
                // A register without a versions attribute becomes the default, replacing the first
                // register as the fallback; a later unversioned register replaces it again.
                defaultRegister = register;     //If a default versionedRegister is discovered...
                continue;
            }

            //Now process in accordance with the register versions attribute: versions="1,2,3"
            if (isRegisterWithProclaimedVersion(memoryIO, descriptor, register, offset)) {
                versionedRegister = register;
                break;
            }
        }

        //If no versioned register is chosen, then choose the default register...
        if (versionedRegister == null) {
            // If no version matched, the last unversioned register, or else the first register, is
            // used.
            versionedRegister = defaultRegister;
        }

        // Removing the key makes every later call for the same address return null.
        decodeVersionedMap.remove(key);
        return versionedRegister;
    }

    /**
     * Groups registers by their start:stop text, keeping list order within each group, e.g. two
     * registers at 4-7 end up together under "4:7".
     */
    private Map<String, List<ArborRegister>> createVersionedRegisterMap(List<ArborRegister> allRegisters) {
        Map<String, List<ArborRegister>>    decodeVersionedMap = new HashMap<>();
        for (ArborRegister decodeReg: allRegisters) {
            Integer                         start        = decodeReg.getStart();
            Integer                         stop         = decodeReg.getStop();
            String                          key          = String.valueOf(start).concat(":").concat(String.valueOf(stop));
            List<ArborRegister>             registers    = decodeVersionedMap.get(key);

            if (registers == null) {
                registers = new ArrayList<>();
                decodeVersionedMap.put(key, registers);
            }
            registers.add(decodeReg);
        }
        return(decodeVersionedMap);
    }

    //A register matches when one of its proclaimed versions belongs to a descriptor version whose register field tests all pass
    //for the MemoryIO (versions without tests always qualify).
    public boolean isRegisterWithProclaimedVersion (MemoryIO memoryIO, DecodeDescriptor descriptor, ArborRegister register, Integer offset) {
        // Versions are checked in the descriptor's order; the first one that both passes its tests
        // and is listed by the register gives true.
        for (ArborVersion version : descriptor.getArborVersions()) {
            // Stays null when none of the version's tests is a register field test; such a version
            // then does not count as current.
            Boolean isCurrentVersion = null;

            if (version.getTests().size() > 0) {
                for (ArborTest test : version.getTests()) {
                    // Only register field tests are evaluated; header tests are skipped here.
                    if (!test.getTestTypeEnum().equals(ArborTest.TestTypeEnum.REGISTERFIELD)) {
                        continue;
                    }

                    ArborRegisterFieldTest rftest = (ArborRegisterFieldTest) test;
                    // Reads the register and field from the MemoryIO at the test's range shifted
                    // by the offset, e.g. start 216 with offset 64 reads at 280.
                    Long regfield = memoryIO.getRegisterAndField(rftest.getRegisterStart().intValue() + offset.intValue(), rftest.getRegisterStop().intValue() + offset.intValue(), rftest.getFieldStart(), rftest.getFieldStop());

                    // With a mask, only the masked bits are compared.
                    if (rftest.getBitMask() != null) {
                        regfield = regfield & rftest.getBitMask();
                    }

                    // The test fails when the value differs and not is false, or when it equals
                    // and not is true; one failing test rejects the whole version.
                    if ((rftest.getNotEqual() || !regfield.equals(rftest.getTestValue())) && (!rftest.getNotEqual() || regfield.equals(rftest.getTestValue()))) {
                        isCurrentVersion = false;
                        break;
                    }

                    // The first passing test marks the version as current; later tests can only
                    // reject it.
                    if (isCurrentVersion == null) {
                        isCurrentVersion = true;
                        continue;
                    }

                    isCurrentVersion = isCurrentVersion & true;
                }

                // A tested version counts only if every register field test passed and the
                // register lists its value.
                if (isCurrentVersion != null && isCurrentVersion) {
                    String proclaimedVersions = register.getVersions();

                    if (listsVersion(proclaimedVersions, version.getValue())) {
                        return true;
                    }
                }

                // A tested version that fails never falls through to the untested check below.
                continue;
            }

            // Versions without tests count as current, so only the register's list decides.
            String proclaimedVersions = register.getVersions();

            if (listsVersion(proclaimedVersions, version.getValue())) {
                return true;
            }
        }

        return false;
    }

    // The versions attribute is a comma separated list and the version value must equal one
    // entry; for example, "2" is not found in "1,12".
    private static boolean listsVersion(String proclaimedVersions, String version) {
        // For versions "1, 3" and value "3 " the strings ",1,3," and ",3," are compared, and the
        // result is true.
        return ("," + proclaimedVersions.replace(" ", "") + ",").contains("," + version.trim() + ",");
    }

    /**
     * This class represents a file filter from which only arbor decode definition files (those that end with .arbdec) will be loaded.
     */
    class ArborDecodeFileFilter implements FileFilter {
        /**
         * Returns <code>true</code> if and only if the name of the file ends with the '.arbdec' suffix and the file is not a directory.
         *
         * @param f The file in question.
         */
        @Override
        public boolean accept (File f) {
            // A null file or a directory is rejected.
            if (f!=null) {
                if (f.isFile()) {
                    // The name is lowercased first, so "X.ARBDEC" is accepted as well.
                    if (f.getName().toLowerCase().endsWith(".arbdec")) {
                        return (true);
                    }
                }
            }

            return (false);
        }
    }

    /**
     * Accepts plain files whose names start with a given prefix, ignoring case.
     */
    class VendorDeviceFileFilter implements FileFilter {
        /**
         * The prefix is fixed at construction and must not be null, since accept calls toUpperCase
         * on it.
         */
        private final String fileStart;

        public VendorDeviceFileFilter (String filenameStart) {
            this.fileStart = filenameStart;
        }

        @Override
        public boolean accept (File f) {
            if (f!=null) {
                if (f.isFile()) {
                    // Both sides are uppercased, so the prefix "ABCD_" matches "abcd_1234.xml".
                    if (f.getName().toUpperCase().startsWith(fileStart.toUpperCase())) {
                        return (true);
                    }
                }
            }

            return (false);
        }
    }

    //Parses an <msr> element.  Each <include> file is parsed first (recursively if it has includes of its own), followed by the register
    //updates listed beneath the <include>; the registers defined directly on this element are applied last.
    private void parseMSR (DecodeDescriptor descriptor, Element topMsrNode, Boolean parseMap, boolean isEncrypted) {
        // Includes are processed in document order, and this element's own registers are applied
        // only after all of them.
        List        includeNodes   = topMsrNode.getChildren("include");
        Element     includeNode;
        Element     includedRootNode;
        InputStream inclcis;
        String      proc;
        String      model;
        String      family;

        // Without includes only this element's own name, description and registers are read.
        if (includeNodes!=null && includeNodes.size()>0) {
            for (Object includeObj: includeNodes) {
                // A non-Element child stops this method entirely, so neither later includes nor
                // this element's own registers are processed.
                if (!(includeObj instanceof Element)) {
                    return;
                }
                else {
                    includeNode       = (Element) includeObj;
                    includedRootNode  = null;
                    inclcis           = null;

                    try {
                        String newFilename = includeNode.getAttributeValue("file");
                        // Include names are resolved against the index entry's resolved path,
                        // which parseDecodeFile set before calling here.
                        File   newFile     = new File(descriptor.getArborIndexEntry().getResolvedFilePath(), newFilename);

                        SAXBuilder inclBuilder = new SAXBuilder();
                        InputSource inclis = new InputSource();

                        // Includes are decrypted exactly when the top-level file was.
                        if (!isEncrypted) {
                            inclis.setCharacterStream(new FileReader(newFile));
                        }
                        else {
                            StreamUtils su = new StreamUtils();
                            SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());

                            inclcis = su.decryptedFileToStream(newFile.getAbsolutePath(), key);
                            inclis.setByteStream(inclcis);
                        }

                        Document inclDocument = inclBuilder.build(inclis);

                        includedRootNode = inclDocument.getRootElement();
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (EncryptionException | JDOMException | IOException e) {
                        e.printStackTrace();
                    }

                    // A failed include is skipped and the next one is tried.
                    if (includedRootNode==null) {
                        continue;    //File did not load...
                    }

                    // Processor, model and family are copied from this element to the included
                    // <msr>, so a nested include receives the same values in turn.
                    proc     = topMsrNode.getAttributeValue("proc");
                    model    = topMsrNode.getAttributeValue("model");
                    family   = topMsrNode.getAttributeValue("family");
                    // The included file must have an <msr> child under its root; otherwise this
                    // call throws and the error reaches parseDecodeFile's catch.
                    includedRootNode.getChild("msr").setAttribute("proc",proc);
                    includedRootNode.getChild("msr").setAttribute("model",model);
                    includedRootNode.getChild("msr").setAttribute("family",family);

                    List nextIncludeList = includedRootNode.getChild("msr").getChildren("include");

                    // An included file with its own includes is parsed recursively, and the
                    // register updates under this <include> element are then skipped.
                    if (nextIncludeList!=null && nextIncludeList.size()>0) {
                        parseMSR(descriptor, includedRootNode.getChild("msr"), parseMap, isEncrypted);
                        continue;
                    }
                    else {
                        // Registers of the included file are added before the updates listed under
                        // the <include> element, so those updates can change them.
                        parseMSRRegisters(descriptor, includedRootNode.getChild("msr"), parseMap, null);
                    }

                    // Register updates listed inside the <include> element itself, keyed by
                    // address.
                    List includedRegUpdates = includeNode.getChildren("register");

                    if ((includedRegUpdates!=null) && (includedRegUpdates.size()>0)) {
                        for (Object regUpdateObj: includedRegUpdates) {
                            if (!regUpdateObj.getClass().equals(Element.class)) {
                                return;
                            }
                            else {
                                Element  regUpdateNode = (Element) regUpdateObj;
                                String   addressStr    = regUpdateNode.getAttributeValue("address");
                                Long     address       = null;

                                if (addressStr!=null) {
                                    // Underscores are removed before conversion, so an address may
                                    // be written in groups such as "0000_01A0".
                                    address = getLongValue(addressStr.trim().replace("_", ""));
                                }

                                // Updates without a usable address are ignored.
                                if (address!=null) {
                                    String newRegName      = regUpdateNode.getChildText("name");
                                    String newRegId        = "";

                                    // The id defaults to an empty string, so a register without id
                                    // attribute is not added to the by-id collection.
                                    if (regUpdateNode.getAttribute("id")!=null) {
                                        newRegId = regUpdateNode.getAttribute("id").getValue();
                                    }

                                    String newRegDesc      = regUpdateNode.getChildText("description");
                                    String newRegAbbr      = regUpdateNode.getChildText("abbr");
                                    String newRegScope     = regUpdateNode.getChildText("scope");
                                    String newRegDescScript= regUpdateNode.getChildText("output");
                                    // An address that is already known updates that register; any
                                    // other creates a new one.
                                    ArborRegister regToUpdate=descriptor.getArborRegisterByAddress(address);
                                    // MSR registers are always taken as range 0-7, so field maps
                                    // are sized at (7 - 0 + 1) * 8 = 64 bits.
                                    int      start=0;
                                    int      stop=7;

                                    //Update the register already known at this address
                                    if (regToUpdate!=null) {
                                        // Only elements present in the update change the register;
                                        // missing ones keep the earlier text.
                                        if (newRegName!=null) {
                                            regToUpdate.setName(newRegName.trim());
                                        }

                                        if (newRegDesc!=null) {
                                            regToUpdate.setDescription(newRegDesc.trim());
                                        }

                                        if (newRegAbbr!=null) {
                                            regToUpdate.setAbbreviation(newRegAbbr.trim());
                                        }

                                        if (newRegScope!=null) {
                                            regToUpdate.setScope(newRegScope.trim());
                                        }

                                        if (newRegDescScript!=null) {
                                            regToUpdate.setDescriptionScript(newRegDescScript.trim());
                                        }

                                        if (parseMap) {
                                            // With parseMap, the register's field maps are cleared
                                            // and replaced by the maps of the update, even if it
                                            // has none.
                                            regToUpdate.setFieldMaps(new ArrayList<ArborFieldMap>());
                                            List mapNodes=regUpdateNode.getChildren("map");

                                            for (Object mapObj2: mapNodes) {
                                                if (!mapObj2.getClass().equals(Element.class)) {
                                                    return;
                                                }
                                                else {
                                                    Element mapElement = (Element) mapObj2;
                                                    ArborFieldMap fieldMap = parseMap(mapElement, (stop - start + 1) * 8);

                                                    if (fieldMap!=null) {
                                                        regToUpdate.addFieldMap(fieldMap);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        //This is a new register definition, so create it here...
                                        ArborRegister newReg = new ArborRegister(start, stop);
                                        // The new register is keyed by the address, so later
                                        // updates at the same address find it.
                                        newReg.setAddress(address);

                                        if (newRegName!=null) {
                                            newReg.setName(newRegName.trim());
                                        }

                                        // Always true here, since the id defaults to an empty
                                        // string.
                                        if (newRegId!=null) {
                                            newReg.setId(newRegId.trim());
                                        }

                                        if (newRegDesc!=null) {
                                            newReg.setDescription(newRegDesc.trim());
                                        }

                                        if (newRegAbbr!=null) {
                                            newReg.setAbbreviation(newRegAbbr.trim());
                                        }

                                        if (newRegScope!=null) {
                                            newReg.setScope(newRegScope.trim());
                                        }

                                        if (newRegDescScript!=null) {
                                            newReg.setDescriptionScript(newRegDescScript.trim());
                                        }

                                        if (parseMap) {
                                            List mapNodes=regUpdateNode.getChildren("map");

                                            for (Object mapObj2: mapNodes) {
                                                if (!mapObj2.getClass().equals(Element.class)) {
                                                    return;
                                                }
                                                else {
                                                    Element      mapElement = (Element)      mapObj2;
                                                    ArborFieldMap fieldMap   = parseMap(mapElement, (stop - start + 1) * 8);

                                                    if (fieldMap!=null) {
                                                        newReg.addFieldMap(fieldMap);
                                                    }
                                                }
                                            }
                                        }

                                        // Every new register is added to the address list; only
                                        // those with a non-empty id are also registered by id.
                                        descriptor.addArborRegister(newReg);

                                        if (!StringUtils.isEmpty(newRegId)) {
                                            descriptor.addRegister(newReg);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // This element's own registers are applied after all includes, so its definitions win
            // over included ones at the same address.
            parseMSRRegisters(descriptor, topMsrNode, parseMap, null);
        }
        else {
            parseMSRRegisters(descriptor, topMsrNode, parseMap, null);
        }
    } //end parseMSR()

    //Reads the name, description and the <register> elements (identified by their address attribute) of an <msr> element.
    //Registers already known at the same address are updated, others are added to the descriptor.
    private void parseMSRRegisters (DecodeDescriptor descriptor, Element root, Boolean parseMap, StringBuffer sbDebug) {
        // Reads this element's name, description and registers; the sbDebug argument is not used.
        List        registers;
        Element     registerNode=null;
        String      name;
        String      desc;

        // The name is trimmed but the description is stored as read, including surrounding
        // whitespace.
        name=root.getChildText("name");
        desc=root.getChildText("description");

        if (name!=null) {
            descriptor.setName(name.trim());
        }

        if (desc!=null) {
            descriptor.setDescription(desc);
        }

        // Registers are processed in document order; a later one at an address already known
        // updates the earlier one.
        registers = root.getChildren("register");

        for (Object registerObj: registers) {
            // A non-Element child stops the method, leaving the remaining registers unread.
            if (!(registerObj instanceof Element)) {
                return;
            }
            else {
                registerNode=(Element) registerObj;

                String addressStr=registerNode.getAttributeValue("address");
                Long   address   =null;

                if (addressStr!=null) {
                    // Underscores are removed before the address is converted by getLongValue.
                    address=getLongValue(addressStr.trim().replace("_", ""));
                }

                // Every MSR register uses range 0-7, giving 64-bit field maps.
                Integer        start          = 0;
                Integer        stop           = 7;
                // The lookup runs even when the register has no address attribute, passing null.
                ArborRegister  existingReg    = descriptor.getArborRegisterByAddress(address);
                String         regName        = registerNode.getChildText("name");
                String         regId          = "";
                // A missing id attribute leaves an empty id, so the register is then kept only in
                // the address list.
                if (registerNode.getAttribute("id")!=null) {
                    regId = registerNode.getAttribute("id").getValue();
                }

                String         regDesc        = registerNode.getChildText("description");
                String         regAbbr        = registerNode.getChildText("abbr");
                String         regScope       = registerNode.getChildText("scope");
                String         regDescScript  = registerNode.getChildText("output");

                if (existingReg!=null) {
                    if (regName!=null) {
                        existingReg.setName(regName.trim());
                    }

                    if (regDesc!=null) {
                        existingReg.setDescription(regDesc.trim());
                    }

                    if (regAbbr!=null) {
                        existingReg.setAbbreviation(regAbbr.trim());
                    }

                    if (regScope!=null) {
                        existingReg.setScope(regScope.trim());
                    }

                    if (regDescScript!=null) {
                        existingReg.setDescriptionScript(regDescScript.trim());
                    }

                    if (parseMap) {
                        // With parseMap, the existing field maps are dropped and replaced by this
                        // element's maps, even when it has none.
                        existingReg.setFieldMaps(new ArrayList<ArborFieldMap>());
                        List mapNodes=registerNode.getChildren("map");

                        for (Object mapObj: mapNodes) {
                            if (!mapObj.getClass().equals(Element.class)) {
                                return;
                            }
                            else {
                                Element      mapElement = (Element)      mapObj;
                                ArborFieldMap fieldMap   = parseMap(mapElement, (stop - start + 1) * 8);

                                if (fieldMap!=null) {
                                    existingReg.addFieldMap(fieldMap);
                                }
                            }
                        }
                    }
                }
                else {
                    // A new register gets an address only when the attribute was given.
                    ArborRegister newReg=new ArborRegister(start, stop);

                    if (address!=null) {
                        newReg.setAddress(address);
                    }

                    if (regName!=null) {
                        newReg.setName(regName.trim());
                    }

                    if (regId!=null) {
                        newReg.setId(regId.trim());
                    }

                    if (regDesc!=null) {
                        newReg.setDescription(regDesc.trim());
                    }

                    if (regAbbr!=null) {
                        newReg.setAbbreviation(regAbbr.trim());
                    }

                    if (regScope!=null) {
                        newReg.setScope(regScope.trim());
                    }

                    if (regDescScript!=null) {
                        newReg.setDescriptionScript(regDescScript.trim());
                    }

                    if (parseMap) {
                        List mapNodes=registerNode.getChildren("map");

                        for (Object mapObj: mapNodes) {
                            if (!mapObj.getClass().equals(Element.class)) {
                                return;
                            }
                            else {
                                Element      mapElement = (Element)      mapObj;
                                ArborFieldMap fieldMap   = parseMap(mapElement, (stop - start + 1) * 8);

                                if (fieldMap!=null) {
                                    newReg.addFieldMap(fieldMap);
                                }
                            }
                        }
                    }

                    // Registers with a non-empty id are also added to the descriptor's by-id
                    // collection.
                    descriptor.addArborRegister(newReg);

                    if (!StringUtils.isEmpty(regId)) {
                        descriptor.addRegister(newReg);
                    }
                }
            }
        }
    } //end parseMSRRegisters()

    //Parses a <cpuid> element.  Each <include> file is parsed first (recursively if it has includes of its own), followed by the leaf
    //updates listed beneath the <include>; the leaves defined directly on this element are applied last.
    private void parseCpuId (DecodeDescriptor descriptor, Element topCpuIdNode, Boolean parseMap, boolean isEncrypted) {
        // Includes are processed in document order, and this element's own leaves are applied
        // after all of them.
        List        includeNodes   = topCpuIdNode.getChildren("include");
        Element     includeNode;
        Element     includedRootNode;
        InputStream inclcis;
        String      proc;
        String      model;
        String      family;

        // Without includes only this element's name, description and leaves are read.
        if (includeNodes!=null && includeNodes.size()>0) {
            for (Object includeObj: includeNodes) {
                if (!(includeObj instanceof Element)) {
                    return;
                }
                else {
                    includeNode       = (Element) includeObj;
                    // The decrypted stream variable is not cleared per include; each include that
                    // is decrypted assigns it again.
                    includedRootNode  = null;

                    try {
                        String newFilename = includeNode.getAttributeValue("file");
                        // Resolved against the index entry's resolved path, as for MSR includes.
                        File   newFile     = new File(descriptor.getArborIndexEntry().getResolvedFilePath(), newFilename);

                        SAXBuilder inclBuilder = new SAXBuilder();
                        InputSource inclis = new InputSource();

                        if (!isEncrypted) {
                            inclis.setCharacterStream(new FileReader(newFile));
                        }
                        else {
                            StreamUtils su = new StreamUtils();
                            SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());

                            inclcis = su.decryptedFileToStream(newFile.getAbsolutePath(), key);
                            inclis.setByteStream(inclcis);
                        }

                        Document inclDocument = inclBuilder.build(inclis);

                        includedRootNode = inclDocument.getRootElement();
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (EncryptionException | JDOMException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A failed include is skipped and the next one is tried.
                    if (includedRootNode==null) {
                        continue;    //File did not load...
                    }

                    // Processor, model and family are copied to the included <cpuid> element,
                    // which must exist or the call throws.
                    proc     = topCpuIdNode.getAttributeValue("proc");
                    model    = topCpuIdNode.getAttributeValue("model");
                    family   = topCpuIdNode.getAttributeValue("family");
                    includedRootNode.getChild("cpuid").setAttribute("proc",proc);
                    includedRootNode.getChild("cpuid").setAttribute("model",model);
                    includedRootNode.getChild("cpuid").setAttribute("family",family);

                    // An included file with its own includes is parsed recursively, and the leaf
                    // updates under this <include> element are then skipped.
                    List nextIncludeList = includedRootNode.getChild("cpuid").getChildren("include");

                    if (nextIncludeList!=null && nextIncludeList.size()>0) {
                        parseCpuId(descriptor, includedRootNode.getChild("cpuid"), parseMap, isEncrypted);
                        continue;
                    }
                    else {
                        // The included file's leaves are applied before the updates listed under
                        // the <include>, so those updates can change them.
                        parseCpuIdRegisters(descriptor, includedRootNode.getChild("cpuid"), parseMap, null);
                    }

                    // Leaf updates listed inside the <include> element, keyed by eax, ecx and
                    // register name.
                    List includedLeafUpdates = includeNode.getChildren("leaf");

                    if ((includedLeafUpdates!=null) && (includedLeafUpdates.size()>0)) {
                        for (Object leafUpdateObj: includedLeafUpdates) {
                            if (!leafUpdateObj.getClass().equals(Element.class)) {
                                return;
                            }
                            else {
                                Element    leafNode       = (Element) leafUpdateObj;
                                String     eaxAttr        = leafNode.getAttributeValue("eax");
                                String     ecxAttr        = leafNode.getAttributeValue("ecx");
                                // The eax attribute is converted by getLongLongValue as given.
                                BigInteger eax            = getLongLongValue(eaxAttr);
                                BigInteger ecx            = null;
                                String     ecxRules       = "";

                                // Without an ecx attribute, ecx stays null and the condition stays
                                // empty.
                                if (!StringUtils.isEmpty(ecxAttr)) {
                                    //Can have ranges separated by a '+', so break them in as the two separate bits...
                                    String[] ecxParts = ecxAttr.split("\\+");

                                    // "1+0" splits into "1" and "0", which are joined to "10"
                                    // before conversion, and the condition becomes ">=".
                                    if (ecxParts.length==2) {
                                        ecx = getLongLongValue(ecxParts[0]+ecxParts[1]);
                                        ecxRules = ">=";
                                    }
                                    else {
                                        // Any other form, including "5+" which split turns into a
                                        // single part, is converted whole.
                                        ecx    = getLongLongValue(ecxAttr);
                                    }
                                }

                                List      registers;
                                Element   registerNode=null;

                                registers = leafNode.getChildren("register");

                                for (Object registerObj: registers) {
                                    if (!(registerObj instanceof Element)) {
                                        return;
                                    }
                                    else {
                                        registerNode=(Element) registerObj;

                                        String     reg            = registerNode.getAttributeValue("reg");
                                        String     regName        = registerNode.getChildText("name");
                                        String     regDesc        = registerNode.getChildText("description");
                                        String     regAbbr        = registerNode.getChildText("abbr");
                                        String     regScope       = registerNode.getChildText("scope");
                                        String     regDescScript  = registerNode.getChildText("output");

                                        // The existing register is looked up by eax, ecx and reg
                                        // name; a match is updated in place.
                                        CpuIdArborRegister             existingReg    = (CpuIdArborRegister) descriptor.getCpuIdRegister(eax, ecx, reg, true);

                                        if (existingReg!=null) {
                                            // The ecx condition is always overwritten, set to
                                            // empty when this leaf has no "+" form.
                                            existingReg.setEcxCondition(ecxRules);

                                            if (reg!=null) {
                                                existingReg.setReg(reg.trim());
                                            }

                                            if (regName!=null) {
                                                existingReg.setName(regName.trim());
                                            }

                                            if (regDesc!=null) {
                                                existingReg.setDescription(regDesc.trim());
                                            }

                                            if (regAbbr!=null) {
                                                existingReg.setAbbreviation(regAbbr.trim());
                                            }

                                            if (regScope!=null) {
                                                existingReg.setScope(regScope.trim());
                                            }

                                            if (regDescScript!=null) {
                                                existingReg.setDescriptionScript(regDescScript.trim());
                                            }

                                            if (parseMap) {
                                                // With parseMap, the field maps are replaced; CPUID
                                                // maps are parsed with a bit count of 0, so no
                                                // trailing reserved field is added.
                                                existingReg.setFieldMaps(new ArrayList<ArborFieldMap>());
                                                List mapNodes=registerNode.getChildren("map");

                                                for (Object mapObj: mapNodes) {
                                                    if (!mapObj.getClass().equals(Element.class)) {
                                                        return;
                                                    }
                                                    else {
                                                        Element      mapElement = (Element)      mapObj;
                                                        ArborFieldMap fieldMap   = parseMap(mapElement, 0);

                                                        if (fieldMap!=null) {
                                                            existingReg.addFieldMap(fieldMap);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            // New registers are keyed by eax and ecx, with the reg
                                            // name set below.
                                            CpuIdArborRegister newReg=new CpuIdArborRegister(eax, ecx);
                                            newReg.setEcxCondition(ecxRules);

                                            if (reg!=null) {
                                                newReg.setReg(reg.trim());
                                            }

                                            if (regName!=null) {
                                                newReg.setName(regName.trim());
                                            }

                                            if (regDesc!=null) {
                                                newReg.setDescription(regDesc.trim());
                                            }

                                            if (regAbbr!=null) {
                                                newReg.setAbbreviation(regAbbr.trim());
                                            }

                                            if (regScope!=null) {
                                                newReg.setScope(regScope.trim());
                                            }

                                            if (regDescScript!=null) {
                                                newReg.setDescriptionScript(regDescScript.trim());
                                            }

                                            if (parseMap) {
                                                List mapNodes=registerNode.getChildren("map");

                                                for (Object mapObj: mapNodes) {
                                                    if (!mapObj.getClass().equals(Element.class)) {
                                                        return;
                                                    }
                                                    else {
                                                        Element mapElement = (Element) mapObj;
                                                        ArborFieldMap fieldMap = parseMap(mapElement, 0);

                                                        if (fieldMap!=null) {
                                                            newReg.addFieldMap(fieldMap);
                                                        }
                                                    }
                                                }
                                            }

                                            // CPUID registers are added only to the register list;
                                            // none is registered by id.
                                            descriptor.addArborRegister(newReg);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // This element's own leaves are applied after all includes, so they win over included
            // ones for the same eax, ecx and register.
            parseCpuIdRegisters(descriptor, topCpuIdNode, parseMap, null);
        }
        else {
            parseCpuIdRegisters(descriptor, topCpuIdNode, parseMap, null);
        }
    } //end parseCpuId()

    /**
     * Reads this element's name, description and every <leaf>, creating or updating a CPUID
     * register for each <register> in a leaf; the sbDebug argument is not used.
     */
    private void parseCpuIdRegisters (DecodeDescriptor descriptor, Element root, Boolean parseMap, StringBuffer sbDebug) {
        List        registers;
        Element     registerNode=null;
        Element     leafNode    =null;
        String      name;
        String      desc;

        // The name is trimmed but the description is stored as read.
        name=root.getChildText("name");
        desc=root.getChildText("description");

        if (name!=null) {
            descriptor.setName(name.trim());
        }

        if (desc!=null) {
            descriptor.setDescription(desc);
        }

        // Leaves are processed in document order; a leaf repeating an earlier eax, ecx and
        // register updates that register.
        List  leafs = root.getChildren("leaf");

        for (Object leafObj: leafs) {
            if (!(leafObj instanceof Element)) {
                return;
            }
            else {
                leafNode=(Element) leafObj;

                String     eaxAttr        = leafNode.getAttributeValue("eax");
                String     ecxAttr        = leafNode.getAttributeValue("ecx");
                // Each leaf's eax and ecx are shared by all registers inside it.
                BigInteger eax            = getLongLongValue(eaxAttr);
                BigInteger ecx            = null;
                String     ecxRules       = "";

                if (!StringUtils.isEmpty(ecxAttr)) {
                    //Can have ranges separated by a '+', so break them in as the two separate bits...
                    String[] ecxParts = ecxAttr.split("\\+");

                    // The two parts around "+" are joined, so "2+0" gives "20", and the condition
                    // ">=" is stored on each register of the leaf.
                    if (ecxParts.length==2) {
                        ecx = getLongLongValue(ecxParts[0]+ecxParts[1]);
                        ecxRules = ">=";
                    }
                    else {
                        ecx    = getLongLongValue(ecxAttr);
                    }
                }

                registers = leafNode.getChildren("register");

                for (Object registerObj: registers) {
                    if (!(registerObj instanceof Element)) {
                        return;
                    }
                    else {
                        registerNode=(Element) registerObj;

                        String     reg            = registerNode.getAttributeValue("reg");
                        String     regName        = registerNode.getChildText("name");
                        String     regDesc        = registerNode.getChildText("description");
                        String     regAbbr        = registerNode.getChildText("abbr");
                        String     regScope       = registerNode.getChildText("scope");
                        String     regDescScript  = registerNode.getChildText("output");

                        // A matching register is updated in place; otherwise a new one is created
                        // below.
                        CpuIdArborRegister             existingReg    = (CpuIdArborRegister) descriptor.getCpuIdRegister(eax, ecx, reg, true);

                        if (existingReg!=null) {
                            existingReg.setEcxCondition(ecxRules);

                            if (reg!=null) {
                                existingReg.setReg(reg.trim());
                            }

                            if (regName!=null) {
                                existingReg.setName(regName.trim());
                            }

                            if (regDesc!=null) {
                                existingReg.setDescription(regDesc.trim());
                            }

                            if (regAbbr!=null) {
                                existingReg.setAbbreviation(regAbbr.trim());
                            }

                            if (regScope!=null) {
                                existingReg.setScope(regScope.trim());
                            }

                            if (regDescScript!=null) {
                                existingReg.setDescriptionScript(regDescScript.trim());
                            }

                            if (parseMap) {
                                existingReg.setFieldMaps(new ArrayList<ArborFieldMap>());
                                List mapNodes=registerNode.getChildren("map");

                                for (Object mapObj: mapNodes) {
                                    if (!mapObj.getClass().equals(Element.class)) {
                                        return;
                                    }
                                    else {
                                        Element      mapElement = (Element)      mapObj;
                                        // A bit count of 0 means no trailing reserved field is
                                        // added to CPUID maps.
                                        ArborFieldMap fieldMap   = parseMap(mapElement, 0);

                                        if (fieldMap!=null) {
                                            existingReg.addFieldMap(fieldMap);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // New registers carry the leaf's eax and ecx values and its ecx
                            // condition.
                            CpuIdArborRegister newReg=new CpuIdArborRegister(eax, ecx);
                            newReg.setEcxCondition(ecxRules);

                            if (reg!=null) {
                                newReg.setReg(reg.trim());
                            }

                            if (regName!=null) {
                                newReg.setName(regName.trim());
                            }

                            if (regDesc!=null) {
                                newReg.setDescription(regDesc.trim());
                            }

                            if (regAbbr!=null) {
                                newReg.setAbbreviation(regAbbr.trim());
                            }

                            if (regScope!=null) {
                                newReg.setScope(regScope.trim());
                            }

                            if (regDescScript!=null) {
                                newReg.setDescriptionScript(regDescScript.trim());
                            }

                            if (parseMap) {
                                List mapNodes=registerNode.getChildren("map");

                                for (Object mapObj: mapNodes) {
                                    if (!mapObj.getClass().equals(Element.class)) {
                                        return;
                                    }
                                    else {
                                        Element mapElement = (Element) mapObj;
                                        ArborFieldMap fieldMap = parseMap(mapElement, 0);

                                        if (fieldMap!=null) {
                                            newReg.addFieldMap(fieldMap);
                                        }
                                    }
                                }
                            }

                            // CPUID registers are added only to the register list, never to the
                            // by-id collection.
                            descriptor.addArborRegister(newReg);
                        }
                    }
                }
            }
        }
    } //end parseCpuIdRegisters()
}
