/*
 * Base for the application's servlets: init takes the cache provider, Velocity service and
 * configuration beans from WebFactory, and subclasses use them through the helpers here.
 * loadSystem returns a scanned system from the config cache, or parses the scan file with cached
 * PCI lookup tables, caches it and, when a check feature is enabled, calls createCheckResults.
 * That method runs automatic checks and rule files, then stores results grouped by key in a
 * cache-wide map keyed by scan file. The information file helpers and the network probe are shared
 * with subclasses such as the feedback form servlet.
 */
package com.rentalor.arbor.servlets;

import com.rentalor.arbor.dao.InformationLoader;
import com.rentalor.arbor.dao.SystemScanLoader;
import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.PCIClass;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.domain.PCIVendor;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.services.utils.VelocityService;
import com.rentalor.arbor.services.utils.WebFactory;
import com.rentalor.arbor.services.utils.impl.WebCacheProvider;
import com.rentalor.arbor.utils.ArborCheckEngine;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every helper relies on fields set in init, so a subclass that overrides init must call
 * super.init first.
 */
public abstract class ArborServlet extends HttpServlet {

	/**
	 * The logger is named after the runtime subclass, because getClass is evaluated per instance.
	 */
	protected Log log = LogFactory.getLog(this.getClass());
	
	protected WebCacheProvider cacheProvider;
	
	protected VelocityService velocity;
	protected WebConfigurationModel configuration;
	
  //**********************************************************************
  //* INIT
  //**********************************************************************
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);
    // Beans are looked up by name and cast, so a bean of another type fails here with
    // ClassCastException while the servlet initializes.
    cacheProvider = (WebCacheProvider)WebFactory.getBean("webCacheProvider");
    velocity = (VelocityService)WebFactory.getBean("velocityService");
    configuration = (WebConfigurationModel)WebFactory.getBean("webConfiguration");
  }
	
  protected ArborInformation loadInformation() {
    String fileName = "";
    // The encrypted flag picks both the file name and how InformationLoader reads it, so it must
    // match the file on disk.
    if (configuration.getEncryptedFiles()) {
      fileName = "qae34123juhs1.dat";
    } else {
      fileName = "information.xml";
    }
    // No separator is added between app dir and information path, so one of them must supply it;
    // only the file name gets File.separator.
    String file = configuration.getAppDir() + configuration.getInformationPath() + File.separator + fileName;
    InformationLoader informationLoader = new InformationLoader();
    return informationLoader.loadInformation(file, configuration.getEncryptedFiles());
  }
  
  protected void saveInformation(ArborInformation arborInformation) {
    String fileName = "";
    if (configuration.getEncryptedFiles()) {
      fileName = "qae34123juhs1.dat";
    } else {
      fileName = "information.xml";
    }
    // Builds the same path as loadInformation, so a save overwrites the file the next load reads.
    String file = configuration.getAppDir() + configuration.getInformationPath() + File.separator + fileName;
    InformationLoader informationLoader = new InformationLoader();
    informationLoader.saveInformation(arborInformation, file, configuration.getEncryptedFiles());
  }
  
  protected ArborSystem loadSystem(String scanFile, Boolean reload) throws Exception {
    log.debug("loadSystem: Enter");
    ArborSystem system = null;
    // A null reload throws on unboxing; true skips the cache lookup and always reparses the scan
    // file.
    if (!reload) {
      // Check for cache entry
      log.debug("loadSystem:  Attempting to pull from cache.");
      // Systems are cached in the config region keyed by scan file path, so a cache hit returns
      // before the checks below run again.
      system = (ArborSystem)cacheProvider.getConfigFromCache(scanFile);
      if (system != null) return system;
    }
    long initStart = System.currentTimeMillis();
    SystemScanLoader sysScanLoader = new SystemScanLoader();
    // The lookup tables are fetched by fixed keys and passed on as fetched; if they have not been
    // cached they are null.
    PCIConfigSpace configSpace = (PCIConfigSpace)cacheProvider.getConfigFromCache("pciconfig");
    Map<String, PCIVendor> mapOfVendor = (Map<String, PCIVendor>)cacheProvider.getConfigFromCache("companyvendor");
    Map<String, PCIClass> mapOfClass = (Map<String, PCIClass>)cacheProvider.getConfigFromCache("classcode");
    system = sysScanLoader.loadSystem(scanFile, mapOfVendor, mapOfClass, configSpace, configuration.getEncryptedFiles());
    // 1000000000 seconds is about 31.7 years, so the parsed system in practice stays cached until
    // it is replaced or evicted.
    cacheProvider.putConfigInCache(scanFile, system, 1000000000);
    
    long initStop = System.currentTimeMillis();
    log.debug("loadSystem: Load Time: " + (initStop - initStart));

    // Checks run only when the standard or custom checks feature is enabled in the information
    // file.
    ArborInformation information = loadInformation();
    if (information.isFeatureEnabled(ArborInformation.FEATURE_CHECKS_STANDARD) || 
        information.isFeatureEnabled(ArborInformation.FEATURE_CHECKS_CUSTOM)) {
      log.debug("loadSystem: Running checks");
      // Restarting the timer at the load's end makes the second log line measure only the checks.
      initStart = initStop;
      createCheckResults(system, configSpace, scanFile);
      initStop = System.currentTimeMillis();
      log.debug("loadSystem: Checks Time: " + (initStop - initStart));
    } else {
      log.debug("loadSystem: Not running checks.");
    }

    return system;
  }

  /**
   * Stores an object in the config region under the caller's own key and lifetime.
   */
  public void saveSystemToCache(String configKey, Object obj, int cacheTimeInSeconds) throws Exception {
  	cacheProvider.putConfigInCache(configKey, obj, cacheTimeInSeconds);
  }
  
  protected boolean isNetworkConnected() {
    try {
      boolean valueToReturn = false;
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
          NetworkInterface nic = interfaces.nextElement();
          if(nic.isLoopback()) { continue;}
          // Any one non-loopback interface that is up counts as connected; no remote host is
          // contacted.
          if(nic.isUp()) { valueToReturn = true; break; }
      }
      return valueToReturn;
    } catch (SocketException ex) {
      // Failure to enumerate interfaces is reported as offline.
      return false;
    }
  }
  
  /**
   * Runs the standard and custom checks for the scan file and caches the results per scan file.
   */
  @SuppressWarnings("unchecked")
  protected void createCheckResults(ArborSystem system, PCIConfigSpace configSpace, String scanFile) throws Exception {
    // If the user properties file is missing or unreadable, the error is printed and swallowed,
    // leaving defaults empty, so scanOpt is null and automatic checks are skipped.
    Properties defaults = new Properties();
    // read the settings
    try {
      String propertiesFile = configuration.getUserProperties();
      try (FileInputStream in = new FileInputStream(propertiesFile)) {
        defaults.load(in);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    String scanOpt = defaults.getProperty("scan.options");
    
    // Handle run checks
    ArborInformation information = loadInformation();
    // The engine gets the two feature flags, and this one instance is reused for every run below.
    ArborCheckEngine arbChkTool = new ArborCheckEngine(
        information.isFeatureEnabled(ArborInformation.FEATURE_CHECKS_STANDARD), 
        information.isFeatureEnabled(ArborInformation.FEATURE_CHECKS_CUSTOM));
    Map<String, List<ArborCheckResult>> thisScanResults = new HashMap<String, List<ArborCheckResult>>();
    // One map shared by all opened systems, keyed by scan file, whose values group results by
    // check result key.
    Map<String, Map<String, List<ArborCheckResult>>> allOpenedSystemsResults = (Map<String, Map<String,List<ArborCheckResult>>>) cacheProvider.getConfigFromCache("allOpenedSystemsResultMaps");
    if (allOpenedSystemsResults == null) {
    	allOpenedSystemsResults = new HashMap<String, Map<String,List<ArborCheckResult>>>();
    }
    // run checks
    List<ArborCheckResult> chResults = null;
    // A plain substring test, so any scan.options value containing runRules turns the automatic
    // run on.
    if (scanOpt != null && scanOpt.contains("runRules")) {
      log.debug("Auto-running checks");
      // standard checks
      arbChkTool.createCheckResults(system, configSpace, scanFile, null);
      // getResults is read right after each createCheckResults call, so each batch is grouped
      // before the next run can replace it.
      chResults = arbChkTool.getResults();
      // Results sharing a key are appended to one list in run order.
      for (ArborCheckResult cr : chResults) {
        String key = cr.getKey();
        List<ArborCheckResult> elementResults = thisScanResults.get(key);
        if (elementResults == null) {
          elementResults = new ArrayList<ArborCheckResult>();
          thisScanResults.put(key, elementResults);
        }
        elementResults.add(cr); 
      }
    } else {
      log.debug("Skipping auto run of checks");
    }
    // custom checks
    
    // Use checks configured for the scan file
    Map<String, String> allOpenedSystemsChecks = (Map<String, String>)cacheProvider.getConfigFromCache("allOpenedSystemsChecks");
    // Maps a scan file to a comma-separated list of the rule files chosen for it.
    if (allOpenedSystemsChecks == null) allOpenedSystemsChecks = new HashMap<String, String>();
    
    // The check path is appended to the doc dir with no separator; listFiles returns null when the
    // result is not a readable directory, hence the null checks.
    File path = new File(configuration.getDocDir()+configuration.getCheckPath());
    ArborDecodeFileFilter filter = new ArborDecodeFileFilter();
    File[] fileList = path.listFiles(filter);
    
    String chkRulesFiles = allOpenedSystemsChecks.get(scanFile);
    // Entered when rule files are configured for this scan file or the check folder holds .arbdec
    // files, though the folder's files run only when runRules is set.
    if (!Validator.isNullOrEmpty(chkRulesFiles) || (fileList != null && fileList.length > 0)) {
      String[] chkRulesFilesList = StringUtils.split(chkRulesFiles, ",");
      List<String> chkResultsFilesList = new ArrayList<String>();
      Map<String, String> chkRulesFileMap = new HashMap<String, String>();
      for (String chkRulesFile : chkRulesFilesList) {
        // The map skips repeated rule files; each returned results file name is added as well, so
        // a results file listed later is not run as a rule file.
        if (chkRulesFileMap.containsKey(chkRulesFile)) continue;
        chkRulesFileMap.put(chkRulesFile, chkRulesFile);
        String chkResultsFile = arbChkTool.createCheckResults(system, configSpace, scanFile, chkRulesFile);
        chkResultsFilesList.add(chkResultsFile);
        chkRulesFileMap.put(chkResultsFile, chkResultsFile);
        chResults = arbChkTool.getResults();
        for (ArborCheckResult cr : chResults) {
          String key = cr.getKey();
          List<ArborCheckResult> elementResults = thisScanResults.get(key);
          if (elementResults == null) {
            elementResults = new ArrayList<ArborCheckResult>();
            thisScanResults.put(key, elementResults);
          }
          elementResults.add(cr); 
        }
      }
      if (scanOpt != null && scanOpt.contains("runRules") && fileList != null) {
        for (File f : fileList) {
          // Folder files are keyed by absolute path, so they are skipped only when configured
          // under that same absolute path.
          String chkRulesFile = path.getAbsolutePath()+File.separator+f.getName();
          if (chkRulesFileMap.containsKey(chkRulesFile)) continue;
          chkRulesFileMap.put(chkRulesFile, chkRulesFile);
          String chkResultsFile = arbChkTool.createCheckResults(system, configSpace, scanFile, chkRulesFile);
          chkResultsFilesList.add(chkResultsFile);
          chResults = arbChkTool.getResults();
          for (ArborCheckResult cr : chResults) {
            String key = cr.getKey();
            List<ArborCheckResult> elementResults = thisScanResults.get(key);
            if (elementResults == null) {
              elementResults = new ArrayList<ArborCheckResult>();
              thisScanResults.put(key, elementResults);
            }
            elementResults.add(cr); 
          }
        }
      }
      // This run's results file names are joined with commas and cached for 360000 seconds, which
      // is 100 hours.
      String chkResultsFiles = StringUtils.join(chkResultsFilesList, ",");
      cacheProvider.putConfigInCache("lastPerformedCheckResultFiles", chkResultsFiles, 360000);
    }
    // This scan file's entry is replaced whole, dropping its earlier results, and the whole map is
    // then cached for 100000000 seconds, about 3.2 years.
    allOpenedSystemsResults.put(scanFile, thisScanResults);
    cacheProvider.putConfigInCache("allOpenedSystemsResultMaps", allOpenedSystemsResults, 100000000);
  }

  // Accepts .arbdec check rule files
  class ArborDecodeFileFilter implements FileFilter {
    /**
     * Accepts only regular files whose name ends in .arbdec in any case, e.g. Rules.ARBDEC;
     * folders and null are rejected.
     */
    public boolean accept(File f) {
      if(f == null) return false;
      if(f.isFile()) {
          if(f.getName().toLowerCase().endsWith(".arbdec")) return true;
      }
      return false;
    }
  }
  
}
