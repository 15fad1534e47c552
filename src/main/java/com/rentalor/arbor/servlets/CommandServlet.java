/*
 * Dispatches HTTP requests on the "action" parameter to handlers that reload or rebuild reference
 * data, manage licence activation and status, return decode descriptors, report on and edit
 * scanned systems, convert scan files and set up network proxies. POST goes through the same
 * dispatcher as GET, so both verbs take identical parameters. Reference maps, per-scan check lists
 * and indexes live in the inherited cacheProvider, and activation state is read and written
 * through loadInformation and saveInformation. Most handlers answer with Gson JSON, while the
 * decode and latest-version handlers answer with XStream XML. Proxy choices are stored as JVM-wide
 * system properties, so they affect every later outbound connection in the process.
 */
package com.rentalor.arbor.servlets;

import com.google.gson.Gson;
import com.rentalor.arbor.builder.ArborBuilder;
import com.rentalor.arbor.dao.ClassCodeLoader;
import com.rentalor.arbor.dao.DecodeIndexManager;
import com.rentalor.arbor.dao.DecodeLoader;
import com.rentalor.arbor.dao.PCIConfigLoader;
import com.rentalor.arbor.dao.ReferenceIndexManager;
import com.rentalor.arbor.dao.VendorDeviceLoader;
import com.rentalor.arbor.domain.AddressBits;
import com.rentalor.arbor.domain.ArborEnumerations;
import com.rentalor.arbor.domain.ArborField;
import com.rentalor.arbor.domain.ArborFieldMap;
import com.rentalor.arbor.domain.ArborIndex;
import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.MSR;
import com.rentalor.arbor.domain.MSRRegister;
import com.rentalor.arbor.domain.MemoryIO;
import com.rentalor.arbor.domain.MemoryIORange;
import com.rentalor.arbor.domain.MemoryRepeat;
import com.rentalor.arbor.domain.PCIClass;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.domain.PCIDevice;
import com.rentalor.arbor.domain.PCIVendor;
import com.rentalor.arbor.domain.RegisterRepeat;
import com.rentalor.arbor.domain.VersionCheck;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.response.ConversionResponse;
import com.rentalor.arbor.response.StatusResponse;
import com.rentalor.arbor.security.DinkeyProClient;
import com.rentalor.arbor.services.clients.ArborServerClient;
import com.rentalor.arbor.services.clients.ArborServerClientException;
import com.rentalor.arbor.services.clients.CloudArborServerClient;
import com.rentalor.arbor.services.utils.FileUtils;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.WebFactory;
import com.rentalor.arbor.utils.ArborBaseTool;
import com.rentalor.arbor.utils.Proxy;
import com.rentalor.arbor.utils.ScanConverter;
import com.rentalor.arbor.utils.impl.IntelBiosScanConverter;
import com.rentalor.arbor.utils.impl.LogPciScanConverter;
import com.rentalor.arbor.utils.impl.LsPciScanConverter;
import com.rentalor.arbor.utils.impl.NetAppScanConverter;
import com.rentalor.arbor.utils.impl.OrcaPciScanConverter;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.javatuples.Triplet;

/**
 * Servlet whose handlers share the inherited configuration and cacheProvider fields;
 * setProxyValues can replace configuration while the servlet runs, so every later handler sees the
 * new bean.
 */
public class CommandServlet extends ArborServlet {

    /**
     * Instance logger named after the runtime class, used only for debug tracing of actions,
     * timings and proxy settings.
     */
    private Log log = LogFactory.getLog(getClass());

    /**
     * @see Servlet#init(ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // The superclass is initialised before load() reads configuration. Because load() catches
        // its own exceptions, a failed reference load still lets the servlet start; only the
        // elapsed milliseconds are logged.
        super.init(config);
        long loadTime = load();
        log.debug("Config Load Time: " + loadTime);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws
            ServletException, IOException {
        // POST is handled exactly like GET, so parameters may arrive in the query string or in a
        // form body.
        doGet(req, resp);

    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws
            ServletException, IOException {
        // A missing action gives null, and no branch matches because every comparison calls
        // equalsIgnoreCase on the literal; the response is then left empty. Matching ignores case,
        // so "SETUPPROXY" selects the same branch as "setupProxy".
        String action = req.getParameter("action");
        log.debug("CommandServlet-> " + action);
        // Statistical Debugging information
        StringBuffer sbDebug = new StringBuffer();
        // The branches are tested in order and only the first match runs; an unknown action
        // produces no output and no error status.
        if ("reload".equalsIgnoreCase(action)) {
            doReload(resp);
        } else if ("build".equalsIgnoreCase(action)) {
            doBuild(resp);
        } else if ("dongleactivate".equalsIgnoreCase(action)) {
            doDongleActivation(req, resp);
        } else if ("fullactivate".equalsIgnoreCase(action)) {
            doFullActivation(req, resp);
        } else if ("trialactivate".equalsIgnoreCase(action)) {
            doTrialActivation(req, resp);
        } else if ("deactivate".equalsIgnoreCase(action)) {
            doDeactivate(resp);
        } else if ("validate".equalsIgnoreCase(action)) {
            doValidation(resp);
        } else if ("status".equalsIgnoreCase(action)) {
            doStatus(req, resp);
        } else if ("latestversion".equalsIgnoreCase(action)) {
            doLatestVersion(req, resp);
        } else if ("getpcidecodeinfo".equalsIgnoreCase(action)) {
            // The shared StringBuffer is handed to the decode loaders to collect statistics, but
            // the dispatcher never reads it back or writes it to the response.
            doGetPciDecodeInfo(req, resp, sbDebug);
        } else if ("getmemoryiodecodeinfo".equalsIgnoreCase(action)) {
            doGetMemoryIoDecodeInfo(req, resp, sbDebug);
        } else if ("getmsrdecodeinfo".equalsIgnoreCase(action)) {
            doGetMsrDecodeInfo(req, resp, sbDebug);
        } else if ("getcpuiddecodeinfo".equalsIgnoreCase(action)) {
            doGetCpuIdDecodeInfo(req, resp, sbDebug);
        } else if ("getsysteminfo".equalsIgnoreCase(action)) {
            doGetSystemInfo(req, resp);
        } else if ("convertscan".equalsIgnoreCase(action)) {
            doConvert(req, resp);
        } else if ("check".equalsIgnoreCase(action)) {
            doRunCheck(req, resp);
        } else if ("setupProxy".equalsIgnoreCase(action)) {
            // Proxy setup includes a live connection test, so its wall-clock time is measured
            // around the call and logged.
            long start = System.currentTimeMillis();
            setupProxy(req,resp);
            long stop = System.currentTimeMillis();
            log.debug("Proxy setup time in " + (stop-start) + " milliseconds");
        } else if ("buildIndexes".equalsIgnoreCase(action)) {
            doIndexesBuild(resp);
        } else if ("systemRefresh".equalsIgnoreCase(action)) {
            doSystemRefresh(req,resp);
        } else if ("autoProxy".equalsIgnoreCase(action)) {
            doAutoProxy(req,resp);
        }
    }

    /**
     * Patches one register value inside a scanned system and stores the changed system back in the
     * cache. The "type" parameter selects PCI config space, memory, I/O or MSR data. Each branch
     * reads the system, edits it in place and calls saveSystemToCache. Any Throwable, including a
     * missing parameter that makes URLDecoder.decode fail or a number that fails to parse,
     * produces {"remoteServerConnection":"failure"}. An unrecognised type changes nothing but
     * still reports success.
     */
    private void doSystemRefresh(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Gson gson = new Gson();
        String type =  URLDecoder.decode(req.getParameter("type"), "UTF-8");
        String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");

        try {
            // The reload flag is false here; doGetSystemInfo and doRunCheck take the same flag
            // from the request instead.
            ArborSystem arborSystem = loadSystem(scanFile, false);
            if (type.equalsIgnoreCase("pci")) {
                String bdf = URLDecoder.decode(req.getParameter("bdf"), "UTF-8");
                // All numbers are parsed in base 10, so a value sent as hex text such as "0x1F"
                // throws and is reported as a failure.
                Long data = Long.parseLong(URLDecoder.decode(req.getParameter("data"), "UTF-8"));
                Integer offset = Integer.valueOf(URLDecoder.decode(req.getParameter("offset"), "UTF-8"));
                Integer size = Integer.valueOf(URLDecoder.decode(req.getParameter("size"), "UTF-8"));
                PCIDevice device = arborSystem.getPci().getDevice(bdf);
                // offset and size locate the bytes inside the device's config space, and data
                // supplies their new value. The device is found by its bdf string.
                device.setBytes(offset, data, size);
                // Every branch saves with the same expiry argument of 1000000000.
                saveSystemToCache(scanFile, arborSystem, 1000000000);
            } else if (type.equalsIgnoreCase("memory")) {
                Integer regstart = Integer.valueOf(URLDecoder.decode(req.getParameter("regstart"), "UTF-8"));
                String id = URLDecoder.decode(req.getParameter("id"), "UTF-8");
                Long data = Long.parseLong(URLDecoder.decode(req.getParameter("data"), "UTF-8"));
                List<MemoryIO> memoryList = arborSystem.getMemoryList();

                // Regions are matched by id ignoring case and ranges by exact start address. Every
                // matching region and range is rewritten, not just the first one found.
                for (MemoryIO memory : memoryList) {
                    if (memory.getId().equalsIgnoreCase(id)) {
                        List<MemoryIORange> ranges = memory.getRanges();
                        for (MemoryIORange range : ranges) {
                            if (range.getStart().intValue() == regstart.intValue()) {
                                List<Short> values = range.getBuffer();
                                // The old byte count is captured before clearing. At least one
                                // byte is always written back, and at most four. Example: a
                                // two-byte buffer and data 4660 (0x1234) become [52, 18], which is
                                // 0x34 then 0x12, least significant byte first. A one-byte buffer
                                // would receive only 52.
                                int size = values.size();
                                // clear() empties the same list object that getBuffer returned,
                                // and setBuffer is then handed that same list back.
                                values.clear();

                                values.add((short) (data & 0xFF));
                                if (size > 1)
                                    values.add((short) ((data >> 8) & 0xFF));
                                if (size > 2)
                                    values.add((short) ((data >> 16) & 0xFF));
                                if (size > 3)
                                    values.add((short) ((data >> 24) & 0xFF));
                                range.setBuffer(values);
                            }
                        }
                    }
                }
                saveSystemToCache(scanFile, arborSystem, 1000000000);
            } else if (type.equalsIgnoreCase("io")) {
                Integer regstart = Integer.valueOf(URLDecoder.decode(req.getParameter("regstart"), "UTF-8"));
                String id = URLDecoder.decode(req.getParameter("id"), "UTF-8");
                Long data = Long.parseLong(URLDecoder.decode(req.getParameter("data"), "UTF-8"));
                // Same byte-rewrite procedure as the memory branch, applied to the system's I/O
                // regions instead of its memory regions.
                List<MemoryIO> memoryList = arborSystem.getIoList();

                for (MemoryIO memory : memoryList) {
                    if (memory.getId().equalsIgnoreCase(id)) {
                        List<MemoryIORange> ranges = memory.getRanges();
                        for (MemoryIORange range : ranges) {
                            if (range.getStart().intValue() == regstart.intValue()) {
                                List<Short> values = range.getBuffer();
                                int size = values.size();
                                values.clear();

                                values.add((short) (data & 0xFF));
                                if (size > 1)
                                    values.add((short) ((data >> 8) & 0xFF));
                                if (size > 2)
                                    values.add((short) ((data >> 16) & 0xFF));
                                if (size > 3)
                                    values.add((short) ((data >> 24) & 0xFF));
                                range.setBuffer(values);
                            }
                        }
                    }
                }
                saveSystemToCache(scanFile, arborSystem, 1000000000);
            } else if (type.equalsIgnoreCase("msr")) {
                // msrNumber is compared with each register address in every MSR entry, and cpuId
                // is the index of the per-CPU slot to replace in that register's buffers.
                Long msrNumber = Long.valueOf(URLDecoder.decode(req.getParameter("msrNumber"), "UTF-8"));
                Long cpuId = Long.parseLong(URLDecoder.decode(req.getParameter("cpuId"), "UTF-8"));
                Long lowData = Long.parseLong(URLDecoder.decode(req.getParameter("lowData"), "UTF-8"));
                Long highData = Long.parseLong(URLDecoder.decode(req.getParameter("highData"), "UTF-8"));
                List<MSR> msrList = arborSystem.getMsrList();

                for (MSR msr : msrList) {
                    List<MSRRegister> msrRegisterList = msr.getRegisters();
                    for (MSRRegister register : msrRegisterList) {
                        if (register.getAddress().longValue() == msrNumber.longValue()) {
                            List<String> formattedHexData = new ArrayList<String>();
                            List<Long> dataHighBuffer = new ArrayList<Long>();
                            List<Long> dataLowBuffer = new ArrayList<Long>();

                            List<Long> currentDataHighBuffer = register.getDataHighBuffer();
                            List<Long> currentDataLowBuffer = register.getDataLowBuffer();
                            List<String> currentFormattedHexData = register.getFormatedHexData();

                            // New lists are rebuilt rather than edited in place. The length of the
                            // high buffer sets the iteration count, and the low and formatted
                            // lists are indexed in step with it. Example: three CPUs with cpuId 1
                            // keep slots 0 and 2 and replace slot 1. A cpuId outside the range
                            // copies every slot unchanged.
                            for (int i = 0; i < currentDataHighBuffer.size(); i++) {
                                if (i != cpuId.intValue()) {
                                    dataLowBuffer.add(currentDataLowBuffer.get(i));
                                    dataHighBuffer.add(currentDataHighBuffer.get(i));
                                    formattedHexData.add(currentFormattedHexData.get(i));
                                } else {
                                    dataLowBuffer.add(lowData);
                                    dataHighBuffer.add(highData);
                                    ArborBaseTool arborTool = new ArborBaseTool();
                                    // Each 32-bit half is rendered by getHex with an
                                    // eight-character width. The halves are joined high first, so
                                    // the register reads as one 64-bit hex string before
                                    // formatRegisterHex formats it.
                                    String hexHighData = arborTool.getHex(highData, "00000000", 8);
                                    String hexLowData = arborTool.getHex(lowData, "00000000", 8);
                                    formattedHexData.add(arborTool.formatRegisterHex(hexHighData+hexLowData));
                                }
                            }
                            // All three lists are replaced together so that the formatted text
                            // stays aligned with the raw high and low values for each CPU.
                            register.setFormatedHexData(formattedHexData);
                            register.setDataHighBuffer(dataHighBuffer);
                            register.setDataLowBuffer(dataLowBuffer);
                        }
                    }
                }
                saveSystemToCache(scanFile, arborSystem, 1000000000);
            }
        } catch (Throwable t) {
            // Every failure uses the same JSON key as the proxy connection test, and nothing about
            // the cause is logged.
            Map<String, String> map;
            map = new HashMap<String, String>();
            map.put("remoteServerConnection", "failure");
            resp.getOutputStream().print(gson.toJson(map));
            return;
        }

        // Success is reported once the chosen branch has saved, or immediately when the type
        // matched no branch.
        Map<String, String> map;
        map = new HashMap<String, String>();
        map.put("systemRefresh", "success");
        resp.getOutputStream().print(gson.toJson(map));
    }


    /**
     * Applies proxy settings from the request, or from the user properties file when the request
     * has no proxy parameters. It then runs a connection test through a freshly created server
     * client and answers {"remoteServerConnection":"success"} or "failure". The boolean returned
     * by setProxyValues is not consulted.
     */
    private void setupProxy(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        setProxyValues(req);
        Gson gson = new Gson();
        // The client is built from the configuration field as it stands after setProxyValues,
        // which may have just replaced that field.
        ArborServerClient serverClient = getArborServerClient(configuration);

        try {
            serverClient.testConnection();
        } catch (ArborServerClientException e) {
            Map<String, String> map;
            map = new HashMap<String, String>();
            map.put("remoteServerConnection", "failure");
            resp.getOutputStream().print(gson.toJson(map));
            return;
        }
        Map<String, String> map;
        map = new HashMap<String, String>();
        map.put("remoteServerConnection", "success");
        resp.getOutputStream().print(gson.toJson(map));

    }

    /**
     * Returns true when a proxy mode was applied, including DIRECT. All six socks, http and https
     * proxy properties are cleared first, so an earlier setting never survives this call. The
     * request values are used only when port, host, type and desc are all present. A type other
     * than DIRECT, HTTP or SOCKS then returns false with everything cleared. The https properties
     * are cleared here but never set.
     */
    private boolean setProxyValues(HttpServletRequest req) {

        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        boolean changed = false;
        // desc has to be present for the request values to be used, although its value is never
        // read.
        if(req.getParameter("port") != null && req.getParameter("host") != null && req.getParameter("type") != null && req.getParameter("desc") != null ){
            // DIRECT counts as a change even though it sets no property; having cleared everything
            // is what makes the connection direct.
            if (req.getParameter("type").equalsIgnoreCase("DIRECT")) {
                changed = true;
                log.debug("DIRECT Proxy Set");
            } else if (req.getParameter("type").equalsIgnoreCase("HTTP")) {
                System.setProperty("http.proxyHost", req.getParameter("host"));
                System.setProperty("http.proxyPort", req.getParameter("port"));
                changed = true;
                log.debug("HTTP Proxy Set: " + System.getProperty("http.ProxyHost") + ":" + System.getProperty("http.ProxyPort"));
            } else if (req.getParameter("type").equalsIgnoreCase("SOCKS")) {
                System.setProperty("socksProxyHost", req.getParameter("host"));
                System.setProperty("socksProxyPort", req.getParameter("port"));
                changed = true;
                log.debug("SOCKS Proxy Set: " + System.getProperty("socksProxyHost") + ":" + System.getProperty("socksProxyPort"));
            }
        }else{ //not passing in any values means that we are going to try to set the proxy we find in the user properties file.
            // Replaces the shared configuration field with the bean from WebFactory, so later
            // handlers also use this instance.
            configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration", true);
            Properties defaults = new Properties();

            try {
                String propertiesFile = configuration.getUserProperties();
                // A missing or unreadable properties file is only logged at debug level. The
                // defaults then stay empty and no proxy is set, which leaves the connection
                // direct.
                defaults.load(new FileInputStream(propertiesFile));
            } catch (Exception ex) {
                log.debug(ex.getMessage());
            }

            // When both keys exist, SOCKS wins over HTTP. Each host key is paired with its
            // matching port key from the same file.
            if(defaults.containsKey("web.socksProxyHost")){
                System.setProperty("socksProxyHost", defaults.getProperty("web.socksProxyHost"));
                System.setProperty("socksProxyPort", defaults.getProperty("web.socksProxyPort"));
                changed = true;
                log.debug("SOCKS Proxy Set: " + System.getProperty("socksProxyHost") + ":" + System.getProperty("socksProxyPort"));
            }else if(defaults.containsKey("web.httpProxyHost")){
                System.setProperty("http.proxyHost", defaults.getProperty("web.httpProxyHost"));
                System.setProperty("http.proxyPort", defaults.getProperty("web.httpProxyPort"));
                changed = true;
                log.debug("HTTP Proxy Set: " + System.getProperty("http.ProxyHost") + ":" + System.getProperty("http.ProxyPort"));
            }
        }
        return changed;
    }

    /**
     * Reports which viewer sections a scanned system contains, as JSON {"list":"a,b,..."}. It
     * first removes the check list that doRunCheck stored for this file. It then confirms the file
     * exists and loads the system. A section name is added for each kind of data that is present.
     */
    private void doGetSystemInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        Set<String> sectionList = new HashSet<String>();
        String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");

        // Only the text "true", in any case, enables reload; a missing parameter gives false.
        Boolean reload = "TRUE".equalsIgnoreCase(req.getParameter("reload")) ? true : false;
        try {
            // The map is keyed by scan file path and holds comma-joined check rule files. It is
            // shared with doRunCheck through the cache.
            @SuppressWarnings("unchecked")
            Map<String, String> allOpenedSystemsChecks = (Map<String, String>) cacheProvider.getConfigFromCache("allOpenedSystemsChecks");
            if (allOpenedSystemsChecks != null) {
                // Opening the system again discards the checks that doRunCheck accumulated earlier
                // for this file.
                allOpenedSystemsChecks.remove(scanFile);
            }
            // The map is written back under the same key and expiry that doRunCheck uses, even
            // when it was not found in the cache.
            cacheProvider.putConfigInCache("allOpenedSystemsChecks", allOpenedSystemsChecks, 100000000);
            // The reader is opened and closed at once only to probe that the path exists. A
            // missing file raises FileNotFoundException, which leads to the dedicated message
            // below.
            FileReader reader = new FileReader(scanFile);
            reader.close();
            ArborSystem arborSystem = loadSystem(scanFile, reload);

            // A PCI section enables three views at once: summary, map and pci.
            if (arborSystem.getPci().getDevices().size() > 0) {
                sectionList.add("summary");
                // Only let the Map through if there is a PCI section
                sectionList.add("map");
                sectionList.add("pci");
            }

            if (arborSystem.getMemoryList().size() > 0) {
                // Each memory region is classified by its index tag. nvme, ahci and xhci (which
                // includes xhci_lite) get their own sections. Only regions with any other tag add
                // "memory", so a scan containing just NVMe regions reports "nvme" without
                // "memory".
                for (MemoryIO memIo : arborSystem.getMemoryList()) {
                    if ("nvme".equalsIgnoreCase(memIo.getArborIndexEntry().getTag())) {
                        sectionList.add("nvme");
                    } else if ("ahci".equalsIgnoreCase(memIo.getArborIndexEntry().getTag())) {
                        sectionList.add("ahci");
                    } else if ("xhci".equalsIgnoreCase(memIo.getArborIndexEntry().getTag()) || "xhci_lite".equalsIgnoreCase(memIo.getArborIndexEntry().getTag())) {
                        sectionList.add("xhci");
                    } else {
                        sectionList.add("memory");
                    }
                }
            }

            if (arborSystem.getIoList().size() > 0) {
                sectionList.add("io");
            }

            if (arborSystem.getMsrList().size() > 0) {
                sectionList.add("msr");
            }

            if (arborSystem.getCpuIdList().size() > 0) {
                sectionList.add("cpuid");
            }


        } catch (FileNotFoundException fex) {
        	
        	// Neither catch returns. Execution continues to the JSON output below, so the sections
        	// gathered before the failure are still written after the error text and sendError.
        	fex.printStackTrace();
            resp.getOutputStream().println("Filename passed does not exist.  Make sure it specifies the absolute path of the file you are looking for.");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Filename passed does not exist.  Make sure it specifies the absolute path of the file you are looking for.");
        } catch (Exception ex) {
        	ex.printStackTrace();
            resp.getOutputStream().println("Error processing request");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        Gson gson = new Gson();
        Map<String, String> map;
        map = new HashMap<String, String>();
        // A HashSet has no defined order, so the comma-joined section names can come out in any
        // order. Duplicates cannot occur.
        List<String> list = new ArrayList<String>(sectionList);
        map.put("list", StringUtils.join(list, ","));
        resp.getOutputStream().print(gson.toJson(map));

    }

    /**
     * Returns memory and I/O decode descriptors as XML. The comma-separated "scan.decode" list
     * decides which kinds are loaded: a "memory" token loads memory descriptors and an "io" token
     * loads I/O descriptors. The whole list is also passed to each loader. With neither token the
     * response is an empty list element.
     */
    private void doGetMemoryIoDecodeInfo(HttpServletRequest req, HttpServletResponse resp, StringBuffer sbDebug) throws IOException {
        DecodeLoader decodeLoader = new DecodeLoader();

        String decodeOptions = URLDecoder.decode(req.getParameter("scan.decode"), "UTF-8");
        List<String> decodeOptionsList = java.util.Arrays.asList(StringUtils.split(decodeOptions, ","));
        List<DecodeDescriptor> descriptors = new ArrayList<DecodeDescriptor>();

        if (decodeOptionsList.contains("memory")) {
            descriptors.addAll(decodeLoader.loadMemoryDecodeDescriptors(false, decodeOptionsList, sbDebug));
        }

        if (decodeOptionsList.contains("io")) {
            descriptors.addAll(decodeLoader.loadIoDecodeDescriptors(false, decodeOptionsList, sbDebug));
        }
        // The aliases turn the listed classes into short element names. NO_REFERENCES writes a
        // shared object in full each time it appears instead of emitting XStream reference paths.
        XStream xs = new XStream();
        xs.alias("descriptor", DecodeDescriptor.class);
        xs.alias("memoryrepeat", MemoryRepeat.class);
        xs.alias("registerrepeat", RegisterRepeat.class);
        xs.alias("register", ArborRegister.class);
        xs.alias("fieldmap", ArborFieldMap.class);
        xs.alias("field", ArborField.class);
        xs.alias("bits", AddressBits.class);
        xs.setMode(XStream.NO_REFERENCES);
        String xmlOut = xs.toXML(descriptors);

        resp.getOutputStream().println(xmlOut);
    }

    /**
     * Loads PCI decode descriptors for each comma-separated device code in "codes" and returns
     * them as one XML list. The descriptors follow the order of the codes. A code given twice
     * contributes its descriptors twice.
     */
    private void doGetPciDecodeInfo(HttpServletRequest req, HttpServletResponse resp, StringBuffer sbDebug) throws IOException {
        String codes = URLDecoder.decode(req.getParameter("codes"), "UTF-8");
        String decodeOptions = URLDecoder.decode(req.getParameter("scan.decode"), "UTF-8");
        log.debug("\tdeviceCodes->" + codes);
        String[] deviceCodesList = StringUtils.split(codes, ",");
        List<String> decodeOptionsList = java.util.Arrays.asList(StringUtils.split(decodeOptions, ","));

        DecodeLoader decodeLoader = new DecodeLoader();
        List<DecodeDescriptor> descriptors = new ArrayList<DecodeDescriptor>();
        for (String code : deviceCodesList) {
            descriptors.addAll(decodeLoader.loadPciDecodeDescriptors(code, false, decodeOptionsList, sbDebug));
        }

        // Simple XML Output
        XStream xs = new XStream();
        xs.alias("descriptor", DecodeDescriptor.class);
        xs.alias("memoryrepeat", MemoryRepeat.class);
        xs.alias("registerrepeat", RegisterRepeat.class);
        xs.alias("register", ArborRegister.class);
        xs.alias("fieldmap", ArborFieldMap.class);
        xs.alias("field", ArborField.class);
        xs.alias("bits", AddressBits.class);
        xs.setMode(XStream.NO_REFERENCES);
        String xmlOut = xs.toXML(descriptors);

        resp.getOutputStream().println(xmlOut);
    }

    /**
     * Loads MSR decode descriptors for each code in "msrCodes" and returns them as XML. Its alias
     * set has no memory or register repeat entries, so any such objects would be written under
     * their full class names.
     */
    private void doGetMsrDecodeInfo(HttpServletRequest req, HttpServletResponse resp, StringBuffer sbDebug) throws IOException {
        DecodeLoader decodeLoader = new DecodeLoader();
        String msrCodes = URLDecoder.decode(req.getParameter("msrCodes"), "UTF-8");
        String decodeOptions = URLDecoder.decode(req.getParameter("scan.decode"), "UTF-8");
        String[] msrCodesList = StringUtils.split(msrCodes, ",");
        List<String> decodeOptionsList = java.util.Arrays.asList(StringUtils.split(decodeOptions, ","));

        List<DecodeDescriptor> descriptors = new ArrayList<DecodeDescriptor>();
        for (String code : msrCodesList) {
            descriptors.addAll(decodeLoader.loadMSRDecodeDescriptors(code, false, decodeOptionsList, sbDebug));
        }
        // Simple XML Output
        XStream xs = new XStream();
        xs.alias("descriptor", DecodeDescriptor.class);
        xs.alias("register", ArborRegister.class);
        xs.alias("fieldmap", ArborFieldMap.class);
        xs.alias("field", ArborField.class);
        xs.alias("bits", AddressBits.class);
        xs.setMode(XStream.NO_REFERENCES);
        String xmlOut = xs.toXML(descriptors);

        resp.getOutputStream().println(xmlOut);
    }

    /**
     * Loads CPUID decode descriptors for each code in "cpuIdCodes" and returns them as XML, using
     * the same alias set as the MSR handler.
     */
    private void doGetCpuIdDecodeInfo(HttpServletRequest req, HttpServletResponse resp, StringBuffer sbDebug) throws IOException {
        DecodeLoader decodeLoader = new DecodeLoader();
        String cpuIdCodes = URLDecoder.decode(req.getParameter("cpuIdCodes"), "UTF-8");
        String decodeOptions = URLDecoder.decode(req.getParameter("scan.decode"), "UTF-8");
        String[] cpuIdCodesList = StringUtils.split(cpuIdCodes, ",");
        List<String> decodeOptionsList = java.util.Arrays.asList(StringUtils.split(decodeOptions, ","));
        List<DecodeDescriptor> descriptors = new ArrayList<DecodeDescriptor>();
        for (String code : cpuIdCodesList) {
            descriptors.addAll(decodeLoader.loadCpuIdDecodeDescriptors(code, false, decodeOptionsList, sbDebug));
        }
        // Simple XML Output
        XStream xs = new XStream();
        xs.alias("descriptor", DecodeDescriptor.class);
        xs.alias("register", ArborRegister.class);
        xs.alias("fieldmap", ArborFieldMap.class);
        xs.alias("field", ArborField.class);
        xs.alias("bits", AddressBits.class);
        xs.setMode(XStream.NO_REFERENCES);
        String xmlOut = xs.toXML(descriptors);

        resp.getOutputStream().println(xmlOut);
    }

    /**
     * Asks the licensing server for the latest version and returns it as XML under the element
     * name "version". A client exception gives the plain text "Error retrieving status". A null
     * result writes nothing. The XML is also printed to standard output.
     */
    private void doLatestVersion(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        VersionCheck versionCheck = new VersionCheck();
        String xmlOut;
        try {
            ArborServerClient serverClient = getArborServerClient(configuration);
            versionCheck = serverClient.getLatestVersion();
        } catch (ArborServerClientException e) {
            resp.getOutputStream().print("Error retrieving status");
            return;
        }

        // Simple XML Output
        if (versionCheck != null) {
            XStream xs = new XStream();
            xs.alias("version", VersionCheck.class);
            xs.setMode(XStream.NO_REFERENCES);
            xmlOut = xs.toXML(versionCheck);
            System.out.print(xmlOut);
            resp.getOutputStream().println(xmlOut);
        }

    }

    /**
     * Derives the activation status from the stored activation record and returns it as JSON. The
     * FULL and TRIAL states are honoured only while the failed-connect count stays below 200. The
     * dongle state requires the device to be present on every call. Anything unrecognised reports
     * "Not Activated". Only the FULL branch compares the request's machine key with the stored
     * one.
     */
    private void doStatus(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        StatusResponse vr = new StatusResponse();
        Gson gson = new Gson();

        ArborInformation arborInformation = loadInformation();

        String mk = req.getParameter("machinekey");
        // machinekey is optional; without it, the FULL branch skips the key comparison.
        String machineKey = mk == null ? null : URLDecoder.decode(mk, "UTF-8");

        //User hasn't activated yet at all...
        if (arborInformation == null || ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_FIRST.equals(arborInformation.getActivationType())) {
            // A first run stores a fresh record marked ACTIVATION_NONE, so the next status call
            // takes the NONE branch instead of this one.
            arborInformation = new ArborInformation();
            arborInformation.setActivationType(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_NONE);
            saveInformation(arborInformation);
            vr.setFeaturesEnabled(arborInformation.getFeaturesEnabled());
            vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_FIRST);
            vr.setMessage("Not Activated");
            vr.setUpdatesAvailable(false);
            writeProxyInfoToStatusResponse(vr);
            resp.getOutputStream().print(gson.toJson(vr));
            //if so far we haven't activated yet...
        } else if (ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_NONE.equals(arborInformation.getActivationType())) {
            vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_NONE);
            vr.setUpdatesAvailable(false);
            vr.setMessage("Not Activated");
            writeProxyInfoToStatusResponse(vr);
            resp.getOutputStream().print(gson.toJson(vr));
            // "Dongle" style activation...
        } else if (ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_DONGLE.equals(arborInformation.getActivationType())) {
            // The dongle is queried on each status call. The first value of the triplet says
            // whether the device answered. Neither dongle outcome adds proxy details to the
            // response.
            DinkeyProClient dongle = new DinkeyProClient();
            Triplet<Boolean, String, String> triplet = dongle.getDongleInfo();
            if (triplet.getValue0())
            {
                vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_DONGLE);

                vr.setEmail(arborInformation.getEmail());
                vr.setMachineKey(arborInformation.getMachineKey());
                vr.setUpdatesAvailable(false);
                vr.setFeaturesEnabled(arborInformation.getFeaturesEnabled());
            } else {
                vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_DONGLE_MISSING);

                vr.setUpdatesAvailable(false);
                vr.setEmail(arborInformation.getEmail());
                vr.setMachineKey(arborInformation.getMachineKey());
                vr.setMessage("Dongle not present");
            }

            resp.getOutputStream().print(gson.toJson(vr));

            //"Fully Activated" style
        } else if (ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_FULL.equals(arborInformation.getActivationType())
                && arborInformation.getFailedConnectCount() < 200) {

            // Reached only while failedConnectCount is below 200. At 200 or more the request falls
            // through to the final "Not Activated" branch.
            vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_FULL);

            vr.setEmail(arborInformation.getEmail());
            vr.setMachineKey(arborInformation.getMachineKey());
            vr.setUpdatesAvailable(arborInformation.isUpdateAvailable(configuration));
            vr.setFeaturesEnabled(arborInformation.getFeaturesEnabled());
            writeProxyInfoToStatusResponse(vr);
            // The response is sent before the machine key check, so a key mismatch still reports
            // FULL this time and takes effect from the next call.
            resp.getOutputStream().print(gson.toJson(vr));

            //a different machine key resets the activation.
            if (machineKey == null || arborInformation.getMachineKey().equalsIgnoreCase(machineKey)) {
                return;
            } else {
                arborInformation.setActivationType(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_NONE);
                arborInformation.setActivationKey("");
                arborInformation.setMachineKey(machineKey);
                saveInformation(arborInformation);
            }

            //Trial Activation...
        } else if (ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_TRIAL.equals(arborInformation.getActivationType())
                && arborInformation.getFailedConnectCount() < 200) {

            // Trial state is subject to the same limit of fewer than 200 failed connects as full
            // activation.
            vr.setFeaturesEnabled(arborInformation.getFeaturesEnabled());


            Long hourDrift = getClockHoursDrift(arborInformation);

            //Local clock drifts too far from the reference time.  Trial is no longer available.
            if (hourDrift > 24) {
                // A drift above 24 hours blocks the trial, and exactly 24 still passes.
                // getClockHoursDrift returns -1 when it fails, which is not above 24, so a failed
                // check leaves the trial usable.
                vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_ERROR);
                vr.setUpdatesAvailable(false);
                vr.setMachineKey(arborInformation.getMachineKey());
                vr.setMessage(" Please fix your local system time.");
                writeProxyInfoToStatusResponse(vr);
                resp.getOutputStream().print(gson.toJson(vr));

                //user still has trial...
            } else {


                // Zero or negative days left means expired. Example: 0 reports "Trial Expired",
                // while 3 reports STATUS_TRIAL with daysLeft 3.
                Long daysLeft = arborInformation.getTrialDaysLeft();

                //trial is out.  they must get a valid activation key if they want to proceed.
                if (daysLeft <= 0) {
                    vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_EXPIRED);
                    vr.setMessage("Trial Expired");
                    vr.setMachineKey(arborInformation.getMachineKey());
                    vr.setUpdatesAvailable(false);
                    writeProxyInfoToStatusResponse(vr);
                    resp.getOutputStream().print(gson.toJson(vr));
                } else {
                    vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_TRIAL);
                    vr.setDaysLeft(daysLeft.intValue());
                    vr.setMachineKey(arborInformation.getMachineKey());
                    vr.setUpdatesAvailable(arborInformation.isUpdateAvailable(configuration));
                    writeProxyInfoToStatusResponse(vr);
                    resp.getOutputStream().print(gson.toJson(vr));
                }

            }

            //if I haven't found out why I am not activated yet, I am not activated.
        } else {
            // Also catches FULL or TRIAL records whose failed-connect count has reached 200.
            vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_NONE);
            vr.setMessage("Not Activated");
            vr.setUpdatesAvailable(false);
            writeProxyInfoToStatusResponse(vr);
            resp.getOutputStream().print(gson.toJson(vr));
        }

    }

    /**
     * Builds a readable summary of the current proxy system properties. An unset property is
     * appended as the text "null". Example: with only an HTTP proxy at host p and port 8080 the
     * result is "SOCKS::null:null,HTTP::p:8080,HTTPS::null:null".
     */
    private void writeProxyInfoToStatusResponse(StatusResponse vr){
        StringBuilder sbProxy=new StringBuilder();
        sbProxy.append("SOCKS::").append(System.getProperty("socksProxyHost")).append(":").append(System.getProperty("socksProxyPort"));
        sbProxy.append(",HTTP::").append(System.getProperty("http.proxyHost")).append(":").append(System.getProperty("http.proxyPort"));
        sbProxy.append(",HTTPS::").append(System.getProperty("https.proxyHost")).append(":").append(System.getProperty("https.proxyPort"));
        vr.setProxy(sbProxy.toString());
    }

    /**
     * Forwards validation to the licensing server and returns its StatusResponse as JSON. A client
     * exception becomes STATUS_NETWORK_ERROR with the exception message appended.
     */
    private void doValidation(HttpServletResponse resp) throws IOException {
        StatusResponse vr = new StatusResponse();
        Gson gson = new Gson();
        try {
            ArborServerClient serverClient = getArborServerClient(configuration);
            vr = serverClient.doValidation();
        } catch (ArborServerClientException e) {
            vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_NETWORK_ERROR);
            vr.setMessage("Error contacting licensing server. " + e.getMessage());
            resp.getOutputStream().print(gson.toJson(vr));
            return;
        }
        resp.getOutputStream().print(gson.toJson(vr));

    }

    /**
     * Package-private factory that creates a new cloud client for every call. A subclass in the
     * same package can override it to supply a different ArborServerClient.
     */
    ArborServerClient getArborServerClient(WebConfigurationModel configuration) {
        return  new CloudArborServerClient(configuration);
    }

    /**
     * Converts a scan file into an .arbsys system file. The converters are probed in a fixed order
     * and the first whose isSupported returns true is used. An exception while probing is
     * swallowed and leaves whatever was chosen so far. The JSON reply always carries the output
     * path. Status 2 means no converter matched, and status 1 means the conversion threw.
     */
    private void doConvert(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ConversionResponse cr = new ConversionResponse();
        Gson gson = new Gson();

        String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");

        ScanConverter scanConverter = null;
        try {
            ScanConverter testScanConverter = new LsPciScanConverter();
            if (testScanConverter.isSupported(scanFile)) {
                scanConverter = testScanConverter;
            }
            if (scanConverter == null) {
                testScanConverter = new NetAppScanConverter();
                if (testScanConverter.isSupported(scanFile)) {
                    scanConverter = testScanConverter;
                }
            }
            if (scanConverter == null) {
                testScanConverter = new OrcaPciScanConverter();
                if (testScanConverter.isSupported(scanFile)) {
                    scanConverter = testScanConverter;
                }
            }
            if (scanConverter == null) {
                testScanConverter = new LogPciScanConverter();
                if (testScanConverter.isSupported(scanFile)) {
                    scanConverter = testScanConverter;
                }
            }
            if (scanConverter == null) {
                testScanConverter = new IntelBiosScanConverter();
                if (testScanConverter.isSupported(scanFile)) {
                    scanConverter = testScanConverter;
                }
            }
        } catch (Exception e) {
        }

        // The output goes into the configured system directory under the scan's own file name,
        // whatever directory the scan came from.
        String outputFile = configuration.getDocDir() + configuration.getSystemPath() + File.separator + FileUtils.getFileName(scanFile);
        String extension = FileUtils.getFileExtension(outputFile);

        // String.replace removes every occurrence of the extension text anywhere in the path, not
        // only at its end, before ".arbsys" is appended.
        outputFile = outputFile.replace(extension, "") + ".arbsys";

        cr.setOutputFile(outputFile);
        try {
            if (scanConverter != null) {
                scanConverter.convert(scanFile, outputFile);
                // The domain count is read only after a successful convert and is left unset on
                // both failure paths.
                int domainNr = scanConverter.getNumberOfDomains();
                cr.setNumberOfDomains(domainNr);
            } else {
                cr.setStatusCode(2);
                cr.setMessage("Could not find a suitable converter for the file selected.");
            }
        } catch (Exception ex) {
            cr.setStatusCode(1);
            cr.setMessage("Exception during conversion process.");
        }
        resp.getOutputStream().print(gson.toJson(cr));
    }

    /**
     * Adds the requested check rule files to those already recorded for this scan. It stores the
     * merged list in the shared cache and reloads the system. The reply's output file field
     * carries whatever result file names the cache holds under "lastPerformedCheckResultFiles"
     * afterwards. On any exception the reply carries status 1 and an empty file name.
     */
    private void doRunCheck(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ConversionResponse cr = new ConversionResponse();
        Gson gson = new Gson();

        String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
        String checkFiles = URLDecoder.decode(req.getParameter("chkrulesfile"), "UTF-8");
        Boolean reload = "TRUE".equalsIgnoreCase(req.getParameter("reload")) ? true : false;

        String[] chkFiles;
        String resFileNames = "";
        log.debug("Running check(s): " + checkFiles);
        try {
            @SuppressWarnings("unchecked")
        	Map<String, String> allOpenedSystemsChecks = (Map<String, String>) cacheProvider.getConfigFromCache("allOpenedSystemsChecks");
            if (allOpenedSystemsChecks == null) {
                allOpenedSystemsChecks = new HashMap<String, String>();
            }

            String previousCheckFiles = allOpenedSystemsChecks.get(scanFile);

            chkFiles = StringUtils.split(previousCheckFiles, ",");
            List<String> crFiles = new ArrayList<String>();
            for (String file : chkFiles) {
                crFiles.add(file);
            }
            chkFiles = StringUtils.split(checkFiles, ",");

            for (String file : chkFiles) {
                crFiles.add(file);
            }
            // The HashSet removes duplicates but also loses order. Example: a stored "a,b" plus a
            // request for "b,c" is stored as the three names a, b and c in an unspecified order.
            HashSet<String> h = new HashSet<String>(crFiles);
            crFiles.clear();
            crFiles.addAll(h);
            checkFiles = StringUtils.join(crFiles, ",");
            // The merged list is stored before loadSystem runs, and doGetSystemInfo clears this
            // entry when the file is opened again.
            allOpenedSystemsChecks.put(scanFile, checkFiles);
            cacheProvider.putConfigInCache("allOpenedSystemsChecks", allOpenedSystemsChecks, 100000000);
            loadSystem(scanFile, reload);
            resFileNames = (String) cacheProvider.getConfigFromCache("lastPerformedCheckResultFiles");
        } catch (Exception ex) {
            cr.setStatusCode(1);
            cr.setMessage("Exception during Checking process.");
        }

        cr.setOutputFile(resFileNames);
        resp.getOutputStream().print(gson.toJson(cr));

    }

    /**
     * Asks the licensing server to deactivate and returns its StatusResponse as JSON. A client
     * exception becomes STATUS_NETWORK_ERROR carrying the exception message.
     */
    private void doDeactivate( HttpServletResponse resp) throws IOException{
     	StatusResponse vr = new StatusResponse();
        Gson gson = new Gson();
        try {
            ArborServerClient serverClient = getArborServerClient(configuration);
            vr = serverClient.attemptDeactivation();
        } catch (ArborServerClientException e) {
            vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_NETWORK_ERROR);
            vr.setMessage("Error contacting licensing server.  " + e.getMessage());
            resp.getOutputStream().print(gson.toJson(vr));
            return;
        }
        resp.getOutputStream().print(gson.toJson(vr));

    	
    }
    
    /**
     * Requests trial activation and passes the current local time in milliseconds, as text, to the
     * server. On a client exception the network-error response is written by the same output line
     * as the success case.
     */
    private void doTrialActivation(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        StatusResponse vr = new StatusResponse();
        Gson gson = new Gson();
        req.getParameter("machinekey");
        try {
            ArborServerClient serverClient = getArborServerClient(configuration);
            vr = serverClient.attemptTrialActivation(String.valueOf(System.currentTimeMillis()));
        } catch (ArborServerClientException e) {
            vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_NETWORK_ERROR);
            vr.setMessage("Error contacting licensing server.  " + e.getMessage());
        }

        resp.getOutputStream().print(gson.toJson(vr));

    }

    /**
     * Activates from a hardware dongle. The second triplet value supplies the enabled features and
     * the third the activation key. On success the stored record is created if needed, marked
     * DONGLE, keyed to the request's machinekey and given an empty email. On failure nothing is
     * saved and only an error message is returned.
     */
    private void doDongleActivation(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        StatusResponse vr = new StatusResponse();
        Gson gson = new Gson();
        ArborInformation arborInformation = loadInformation();
        String machineKey = req.getParameter("machinekey");

        DinkeyProClient dongle = new DinkeyProClient();
        Triplet<Boolean, String, String> info = dongle.getDongleInfo();
        if (info.getValue0()) {
            vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_DONGLE);
            vr.setFeaturesEnabled(info.getValue1());
            vr.setMachineKey(machineKey);

            if (arborInformation == null) {
                arborInformation = new ArborInformation();
            }

            arborInformation.setActivationType(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_DONGLE);
            arborInformation.setMachineKey(machineKey);
            arborInformation.setActivationKey(info.getValue2());
            arborInformation.setEmail("");
            arborInformation.setFeaturesEnabled(info.getValue1());
            saveInformation(arborInformation);
        } else {
            vr.setMessage("Error reading dongle.");
        }

        resp.getOutputStream().print(gson.toJson(vr));
    }


    /**
     * Sends the machine and licence keys to the licensing server as the container returns them,
     * without the URLDecoder pass that other handlers apply. The server's response, or a
     * network-error response, is written as JSON.
     */
    private void doFullActivation(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        StatusResponse vr = new StatusResponse();
        Gson gson = new Gson();
        String machineKey = req.getParameter("machinekey");
        String licenseKey = req.getParameter("licensekey");
        try {
            ArborServerClient serverClient = getArborServerClient(configuration);
            vr = serverClient.attemptFullActivation(machineKey, licenseKey);
        } catch (ArborServerClientException e) {
            vr.setActivationStatus(ArborEnumerations.StatusEnum.STATUS_NETWORK_ERROR);
            vr.setMessage("Error contacting licensing server.  " + e.getMessage());
        }

        resp.getOutputStream().print(gson.toJson(vr));
    }

    /**
     * Re-runs load() and reports the elapsed time as plain text, such as "Reloaded in: 42 ms".
     */
    private void doReload(HttpServletResponse resp) throws IOException {
        long loadTime = load();
        resp.getOutputStream().println("Reloaded in: " + loadTime + " ms");
    }



    /**
     * Loads three reference datasets into the cache with expiry 0, under the keys pciconfig,
     * companyvendor and classcode. The encrypted-files flag chooses between the .dat and .xml name
     * for each one. An exception stops the remaining steps but leaves earlier entries cached. The
     * elapsed time is returned either way.
     */
    private long load() {
        long initStart = System.currentTimeMillis();

        try {
            // Load the PCI Config Space
            PCIConfigLoader pciConfigLoader = new PCIConfigLoader();
            String fileName;
            if (configuration.getEncryptedFiles()) {
                fileName = "mns12345asd2.dat";
            } else {
                fileName = "pciAll.xml";
            }
            // Only the PCI config loader also receives the application directory and the
            // encryption flag as extra arguments; the other two loaders get the path and the flag.
            PCIConfigSpace configSpace = pciConfigLoader.load(configuration.getAppDir() + configuration.getXmlPath() + File.separator + fileName, configuration.getEncryptedFiles(), configuration.getAppDir());
            cacheProvider.putConfigInCache("pciconfig", configSpace, 0);
            // Load the vendor and device names
            if (configuration.getEncryptedFiles()) {
                fileName = "oki91qasdfr123.dat";
            } else {
                fileName = "PCI_Company_Device.xml";
            }
            VendorDeviceLoader vendorDeviceLoader = new VendorDeviceLoader();
            Map<String, PCIVendor> mapOfVendor = vendorDeviceLoader.load(configuration.getAppDir() + configuration.getXmlPath() + File.separator + fileName, configuration.getEncryptedFiles());
            cacheProvider.putConfigInCache("companyvendor", mapOfVendor, 0);
            // Load the class codes
            if (configuration.getEncryptedFiles()) {
                fileName = "j24598a4esxaw.dat";
            } else {
                fileName = "PCI_Class_Codes.xml";
            }
            ClassCodeLoader classCodeLoader = new ClassCodeLoader();
            Map<String, PCIClass> mapOfClass = classCodeLoader.load(configuration.getAppDir() + configuration.getXmlPath() + File.separator + fileName, configuration.getEncryptedFiles());
            cacheProvider.putConfigInCache("classcode", mapOfClass, 0);
            // MSR processor file name is chosen but not loaded
            if (configuration.getEncryptedFiles()) {
                fileName = "?.dat";
            } else {
                fileName = "MSR_Proc_Family_Model.xml";
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        long initStop = System.currentTimeMillis();
        return initStop - initStart;
    }


    /**
     * Estimates by how many hours the local system clock differs from network time.
     * Without a stored clock reading the time is fetched over NTP and stored;
     * otherwise the stored reading is compared against the current clock.
     * Returns -1 on a general exception.
     */
    private Long getClockHoursDrift(ArborInformation arborInformation) {
        try {
            // The NTP query runs only when the network is up and no clock reading has been stored
            // yet. Once a reading exists, later calls use the stored values and never contact the
            // time server again.
            if (isNetworkConnected() && (arborInformation == null || arborInformation.getLastSystemClock() == null)) {

                NTPUDPClient ntpClient = new NTPUDPClient();
                InetAddress address = InetAddress.getByName(configuration.getTimeServer());
                // A two-second timeout bounds the UDP wait, so an unreachable time server surfaces
                // as an exception and a return value of -1.
                ntpClient.setDefaultTimeout(2000);
                log.debug("Getting time from " + configuration.getTimeServer());
                TimeInfo timeInfo = ntpClient.getTime(address);
                NtpV3Packet packet = timeInfo.getMessage();
                @SuppressWarnings("unused")
				Date orig = packet.getOriginateTimeStamp().getDate();
                @SuppressWarnings("unused")
				Date recieve = packet.getReceiveTimeStamp().getDate();
                Date trans = packet.getTransmitTimeStamp().getDate();
                @SuppressWarnings("unused")
				int stratum = packet.getStratum();
                Date localDate = new Date();
                // Only the server's transmit time is used, and the integer division truncates
                // toward zero. Example: a server 2.5 hours ahead gives 9,000,000 ms divided by
                // 3,600,000, which is 2.
                Long hourDrift = (trans.getTime() - localDate.getTime()) / (1000 * 60 * 60);
                arborInformation.setLastClockCheck(trans);
                // The local clock reading is stored with the NTP time, and the failed-connect
                // count is reset to 0, which keeps the status checks below their limit of 200.
                arborInformation.setLastSystemClock(System.currentTimeMillis());
                arborInformation.setFailedConnectCount(0);
                saveInformation(arborInformation);
                return Math.abs(hourDrift);
            } else if (arborInformation != null && arborInformation.getLastSystemClock() != null) {
                Long systemClockDiff = System.currentTimeMillis() - arborInformation.getLastSystemClock();
                Long dateDiff = new Date().getTime() - arborInformation.getLastClockCheck().getTime();
                // The current time cancels out of the subtraction, so the result equals the stored
                // NTP time minus the stored local reading. Example: values stored three hours
                // apart give 3 on every later call.
                Long driftMilliseconds = systemClockDiff - dateDiff;

                Long driftHours = Math.abs(driftMilliseconds / (1000 * 60 * 60));
                return driftHours;
            } else {
                // With no network and no stored reading, no drift can be measured and zero is
                // reported.
                Long hourDrift = 0L;
                return Math.abs(hourDrift);
            }
        } catch (Exception ex) {
            log.debug("General exception: " + ex.getMessage());
            // -1 signals failure. Callers that test for more than 24 hours treat it as an
            // acceptable drift.
            return -1L;
        }
    }

    /**
     * Runs three builder steps in order: the PCI build, then the company and device code build,
     * then reference encryption. A fixed text line is written on success. On failure the exception
     * message goes to the response, and any error while writing it is ignored.
     */
    public void doBuild(HttpServletResponse resp) {
        try {
            // Use the builder device loader object to create maps and write to dat files
            ArborBuilder arborBuilder = new ArborBuilder(configuration);
            arborBuilder.doPciBuild();
            arborBuilder.doCompanyDeviceCodeBuild();
            arborBuilder.doReferenceEncrypt();
            resp.getOutputStream().println("Done Kemosabe");
        } catch (Exception ex) {
            try {
                resp.getOutputStream().println(ex.getMessage());
            } catch (Exception e) {
            }
            ex.printStackTrace();
        }
    }

    /**
     * Builds and then loads the decode index and the reference index, in that order. The decode
     * index goes into the config cache and the reference index into the reference cache, both with
     * expiry 10000. If any step throws, the exception message is written as plain text instead of
     * the JSON success map.
     */
    public void doIndexesBuild(HttpServletResponse response) {
        try {
            // Build and load the decode and reference indexes
            DecodeIndexManager indexMgr = new DecodeIndexManager();
            indexMgr.buildIndex();
            ArborIndex decodeIndex = indexMgr.loadIndex();

            ReferenceIndexManager refIndexMgr = new ReferenceIndexManager();
            refIndexMgr.buildIndex();
            ArborIndex referenceIndex = refIndexMgr.loadIndex();

            cacheProvider.putConfigInCache("decodeIndex",decodeIndex, 10000);
            cacheProvider.putReferenceInCache("referenceIndex", referenceIndex, 10000);
            Gson gson = new Gson();
            Map<String,String> map = new HashMap<String, String>();
            map.put("buildDecodeIndex", "Success: Decode index built and loaded");
            response.getOutputStream().print(gson.toJson(map));
        } catch (Exception e) {
            try {
                response.getOutputStream().println(e.getMessage());
            } catch (Exception ex) {
            }
            e.printStackTrace();
        }
    }

    /**
     * Delegates proxy auto-detection for the configured service endpoint to Proxy, which writes
     * its result straight to the response output stream.
     */
    private void doAutoProxy(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String url = configuration.getServiceEndPoint();
        Proxy p = new Proxy(url,resp.getOutputStream());
        p.detectProxy();
    }
}
