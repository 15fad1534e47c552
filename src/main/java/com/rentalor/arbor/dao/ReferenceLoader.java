/*
 * Answers lookups against a reference index of processor entries and MSR set entries, matched on
 * proc, family and model strings. The index is fetched lazily on first use, from the web cache
 * provider bean under "referenceIndex" or else built by ReferenceIndexManager and cached, and then
 * kept in the arborIndex field for later calls on the same instance. An MSR set entry names an XML
 * file through a path placeholder and a file name. The placeholder is resolved through the static
 * pathResolver map, which is refreshed from the web configuration on every file load. The file's
 * msrList element is then parsed into an MSRSet with its register ranges, and getMsrSet narrows
 * the sets found for a processor to one by name.
 */
package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.ArborIndex;
import com.rentalor.arbor.domain.ArborIndexEntry;
import com.rentalor.arbor.domain.ArborMsrIndexEntry;
import com.rentalor.arbor.domain.ArborMsrSetIndexEntry;
import com.rentalor.arbor.domain.ArborProcessorIndexEntry;
import com.rentalor.arbor.domain.MSRRegisterRange;
import com.rentalor.arbor.domain.MSRSet;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.WebFactory;
import com.rentalor.arbor.services.utils.impl.WebCacheProvider;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ReferenceLoader extends BaseLoader {

    private Log log = LogFactory.getLog(getClass());

    private static final String PROC = "proc";
    private static final String FAMILY = "family";
    private static final String MODEL = "model";

    /**
     * Index held per instance; null until the first lookup that needs it, then reused without
     * checking the cache again.
     */
    ArborIndex arborIndex = null;

    /**
     * Shared by all instances: maps the three placeholder strings that index entries use as file
     * paths to absolute directories, rewritten by refreshPathResolver before each file is read.
     */
    static Map<String, String> pathResolver = new HashMap<String, String>();

    /**
     * The caller's proc, family and model are case-insensitive regular expressions searched with
     * find, not full matches, inside each processor entry's values, so an empty argument matches
     * every entry and family "6" finds both "06" and "16". Every entry is checked and the last
     * match's name wins; null when nothing matches.
     */
    public String getProcessorName(String proc, String family, String model){
        String name = null;
        if(arborIndex == null)
            arborIndex = getArborIndex();

        List<ArborIndexEntry> allEntries = arborIndex.getEntries();
        for(ArborIndexEntry entry : allEntries) {
            ArborProcessorIndexEntry procEntry = null;
            // Exact class comparison, so only entries whose runtime class is
            // ArborProcessorIndexEntry itself are considered, not subclasses.
            if(entry.getClass().equals(ArborProcessorIndexEntry.class)) {
                procEntry = (ArborProcessorIndexEntry)entry;
                String entryProc = procEntry.getProc();
                String entryFamily = procEntry.getFamily();
                String entryModel = procEntry.getModel();

                // A null entry value becomes empty text so the matcher always has a string to
                // search.
                entryProc = entryProc == null ? "" : entryProc;

                //Create pattern with the requested value and match it against the index entry
                Pattern procPattern = Pattern.compile(proc, Pattern.CASE_INSENSITIVE);
                Matcher procMatcher = procPattern.matcher(entryProc);

                entryFamily = entryFamily == null ? "" : entryFamily;

                Pattern famPattern = Pattern.compile(family, Pattern.CASE_INSENSITIVE);
                Matcher famMatcher = famPattern.matcher(entryFamily);

                entryModel = entryModel == null ? "" : entryModel;

                Pattern modPattern = Pattern.compile(model, Pattern.CASE_INSENSITIVE);
                Matcher modMatcher = modPattern.matcher(entryModel);

                // All three must match; the && stops at the first failed search.
                if(procMatcher.find() && famMatcher.find() && modMatcher.find()) {
                    name = procEntry.getName();
                }

            }
        }

        return name;
    }

    public List<ArborIndexEntry> getProcessors() {
        String name = null;
        if(arborIndex == null)
            arborIndex = getArborIndex();

        // Filtering is left entirely to the index's findProcessors.
        List<ArborIndexEntry> allEntries = arborIndex.findProcessors();

        return allEntries;
    }

    /**
     * Matching runs the opposite way from getProcessorName: each entry's own proc, family and
     * model are the case-insensitive patterns, searched inside the caller's values. An entry with
     * proc pattern "abc" and family pattern "^6$" matches proc "xabcx" with family "6" but not
     * family "16". Returns null only when no index is available; otherwise a list, possibly empty,
     * of the loaded sets in index order.
     */
    public List<MSRSet> getMsrSets(String proc, String family, String model){
        List<MSRSet> msrSets = new ArrayList<MSRSet>();
        if(arborIndex == null)
            arborIndex = getArborIndex();

        // Covers the case where the lazy load above still left no index.
        if(arborIndex == null){
            return null;
        } else {
            List<ArborIndexEntry> msrSetEntries = arborIndex.findMsrSets();
            for(ArborIndexEntry genericEntry : msrSetEntries){
                ArborMsrIndexEntry msrSetEntry = null;

                // Exact class check, as in getProcessorName, so only ArborMsrSetIndexEntry
                // instances are matched.
                if(genericEntry.getClass().equals(ArborMsrSetIndexEntry.class)) {
                    msrSetEntry = (ArborMsrSetIndexEntry)genericEntry;
                    String entryProc = msrSetEntry.getProc();
                    String entryFamily = msrSetEntry.getFamily();
                    String entryModel = msrSetEntry.getModel();

                    // An empty pattern finds a match in any string, so an entry without a proc
                    // applies to every proc; the same holds for family and model below.
                    entryProc = entryProc == null ? "" : entryProc;

                    //Create pattern with entry from index
                    Pattern procPattern = Pattern.compile(entryProc, Pattern.CASE_INSENSITIVE);
                    Matcher procMatcher = procPattern.matcher(proc);

                    entryFamily = entryFamily == null ? "" : entryFamily;

                    //Create pattern with entry from index
                    Pattern famPattern = Pattern.compile(entryFamily, Pattern.CASE_INSENSITIVE);
                    Matcher famMatcher = famPattern.matcher(family);

                    entryModel = entryModel == null ? "" : entryModel;

                    //Create pattern with entry from index
                    Pattern modPattern = Pattern.compile(entryModel, Pattern.CASE_INSENSITIVE);
                    Matcher modMatcher = modPattern.matcher(model);

                    if(procMatcher.find() && famMatcher.find() && modMatcher.find()) {
                        // getFullMSRSet returns null for a missing file; such an entry is left out.
                        MSRSet msrSet = getFullMSRSet(msrSetEntry.getFilePath(), msrSetEntry.getFileName());
                        if (msrSet != null) {
                            msrSets.add(msrSet);
                        }
                    }

                }
            }
        }

        return msrSets;
    }

    /**
     * Any exception from the cache lookup is logged at debug level and treated as a miss. On a
     * miss the index is built by ReferenceIndexManager and stored under the same key; a failed
     * store is only logged, and the freshly built index is still returned.
     */
    private ArborIndex getArborIndex(){
        WebCacheProvider cacheProvider = (WebCacheProvider)WebFactory.getBean("webCacheProvider");
        ArborIndex index = null;
        try {
            index = (ArborIndex)cacheProvider.getReferenceFromCache("referenceIndex");
        } catch (Exception e) {
            log.debug("Failed to retrieve ArborIndex from cache");
        }

        if(index == null){
            ReferenceIndexManager indexMgr = new ReferenceIndexManager();
            index = indexMgr.loadIndex();

            try {
                cacheProvider.putReferenceInCache("referenceIndex", index, 10000);
            } catch (Exception e) {
                log.debug("Failed to save ArborIndex to cache");
            }
        }

        return index;
    }

    /**
     * Returns null when path or filename is null, and also when the resolved file does not exist,
     * because msrset is only created after the file is found. The path must be one of the
     * placeholder keys known to pathResolver. From the msrList child of the root it takes the
     * proc, family and model attributes (trimmed), the trimmed name and description text, and
     * every registers child through parseRegisters.
     */
    private MSRSet getFullMSRSet(String path, String filename) {
        MSRSet msrset = null;

        WebConfigurationModel configuration = (WebConfigurationModel)WebFactory.getBean("webConfiguration");
        boolean encFiles = configuration.getEncryptedFiles();
        // Rebuilt on each call so the lookup below uses the current configuration values.
        refreshPathResolver(configuration);

        //Warning: encrypted files not supported yet
        if(path != null && filename != null){
            String realPath = pathResolver.get(path);
            File file = new File(realPath + File.separator + filename);
            InputStream cis = null;
            if(file.exists()) {
                SAXBuilder builder = new SAXBuilder();
                InputSource is = new InputSource();
                try {
                    is.setCharacterStream(new FileReader(file));
                } catch (IOException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }

                Document document = null;
                try {
                    document = builder.build(is);
                } catch (IOException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                } catch (JDOMException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }

                Element root = document.getRootElement();
                Element msrSetEl = root.getChild("msrList");
                String proc = msrSetEl.getAttributeValue("proc");
                String family = msrSetEl.getAttributeValue("family");
                String model = msrSetEl.getAttributeValue("model");

                String name = msrSetEl.getChildTextTrim("name");
                String description = msrSetEl.getChildTextTrim("description");

                List registersEls = msrSetEl.getChildren("registers");

                msrset = new MSRSet();
                // Attributes or children missing from msrList leave the matching MSRSet fields at
                // their defaults.
                if(proc != null)
                    msrset.setProc(proc.trim());
                if(family != null)
                    msrset.setFamily(family.trim());
                if(model != null)
                    msrset.setModel(model.trim());
                if(name != null)
                    msrset.setName(name);
                if(description != null)
                    msrset.setDescription(description);

                for(Object registersObj : registersEls){
                    Element registersEl = null;

                    // getChildren gives a raw list, so each item is checked to be an Element
                    // before the cast.
                    if(registersObj.getClass().equals(Element.class)){
                        registersEl = (Element)registersObj;
                        msrset.addMSRRegisterRanges(parseRegisters(registersEl));
                    }

                }
            }
        } else
            return null;

        return msrset;
    }

    /**
     * Turns the address attribute, a comma-separated list of single addresses or start-stop pairs,
     * into one MSRRegisterRange per item; underscores are removed and the text is converted by
     * getLongValue. The element's proc, family and model attributes are copied untrimmed onto
     * every range. Example: "10,2_0-2_F" gives one range from "10" to "10" and one from "20" to
     * "2F", as converted. No address attribute gives an empty list.
     */
    private List<MSRRegisterRange> parseRegisters(Element registers){
        //Attributes of interest: proc, family, model
        List<MSRRegisterRange> ranges = new ArrayList<MSRRegisterRange>();

        String fullAddressString = registers.getAttributeValue("address");
        String proc = registers.getAttributeValue("proc");
        String family = registers.getAttributeValue("family");
        String model = registers.getAttributeValue("model");

        if(fullAddressString != null){
            String [] addressArray = fullAddressString.split(",");
            for(String addressString : addressArray){
                long start;
                long stop;

                if(addressString.contains("-")){
                    // Only the first two parts are used; text after a second hyphen is ignored.
                    String[] hexaddrs = addressString.split("-");

                    if(hexaddrs[0].contains("_")){
                        hexaddrs[0] = hexaddrs[0].replace("_", "");
                    }

                    if(hexaddrs[1].contains("_")){
                        hexaddrs[1] = hexaddrs[1].replace("_", "");
                    }

                    start = getLongValue(hexaddrs[0]);
                    stop = getLongValue(hexaddrs[1]);
                } else {
                    if(addressString.contains("_")){
                        addressString = addressString.replace("_", "");
                    }

                    start = getLongValue(addressString);
                    // A single address is a range of one register, so start and stop are equal.
                    stop = start;
                }

                MSRRegisterRange range = new MSRRegisterRange(start, stop);
                if(proc != null)
                    range.setProc(proc);
                if(family != null)
                    range.setFamily(family);
                if(model != null)
                    range.setModel(model);
                ranges.add(range);
            }
        }

        return ranges;
    }

    // Maps the path placeholders used in the index to absolute locations from the configuration
    private static void refreshPathResolver(WebConfigurationModel configuration) {
        // The base directory and the relative data path are joined by plain string concatenation,
        // so any separator between them has to come from the configuration values themselves.
        String path1 = new File(configuration.getDocDir() + configuration.getNormalRentaLorDataPath()).getAbsolutePath();
        String path2 = new File(configuration.getAppDir() + configuration.getEncryptedRentaLorDataPath()).getAbsolutePath();
        String path3 = new File(configuration.getDocDir() + configuration.getNormalUserDataPath()).getAbsolutePath();

        pathResolver.put("{docDir}/{normalRentaLorDataPath}", path1);
        pathResolver.put("{appDir}/{encryptedRentaLorDataPath}", path2);
        pathResolver.put("{docDir}/{normalUserDataPath}", path3);

    }

    /**
     * Searches the sets getMsrSets finds for the processor and returns the first whose name equals
     * msrSetKey ignoring case; null when none has that name.
     */
    public MSRSet getMsrSet(String processorType, String processorFamily, String processorModel, String msrSetKey) {

        List<MSRSet> msrSets = getMsrSets(processorType, processorFamily, processorModel);
        for(MSRSet msrSet : msrSets) {

            if(msrSetKey.equalsIgnoreCase(msrSet.getName())) {
                return msrSet;
            }
        }

        return null;
    }
}
