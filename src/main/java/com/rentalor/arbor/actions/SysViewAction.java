/*
 * Loads a scanned system description named by scanFile and keeps it in the config cache for later
 * requests, exposing it through getSystem once loadSystem has run. A request reuses the cached
 * copy unless reload is true, in which case the scan is parsed again.
 */
package com.rentalor.arbor.actions;

import com.rentalor.arbor.dao.SystemScanLoader;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.PCIClass;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.domain.PCIVendor;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SysViewAction extends BaseArborAction {
	private Log log = LogFactory.getLog(getClass());

	protected String scanFile;
	/**
	 * Null is treated the same as false.
	 */
	protected Boolean reload;
	protected ArborSystem system;

	public String getScanFile() {
		return scanFile;
	}

	public void setScanFile(String scanFile) {
		this.scanFile = scanFile;
	}

	public Boolean getReload() {
		return reload;
	}

	public void setReload(Boolean reload) {
		this.reload = reload;
	}

	public ArborSystem getSystem() {
		return system;
	}

	/**
	 * Only Boolean.TRUE skips the cache lookup. A fresh load needs the pciconfig, companyvendor
	 * and classcode entries already in the config cache, and it passes the configured
	 * encrypted-file setting to the loader.
	 */
	protected void loadSystem() throws Exception {
		log.debug("Starting system load");
		// check to see if we need to reload from file
		if (!Boolean.TRUE.equals(reload)) {
			// check to see if it is already in memory for later
			system = (ArborSystem) cacheProvider.getConfigFromCache(scanFile);
			if (system != null) {
				log.debug("Returning from cache");
				return;
			}
		}

		// not in cache yet. Lets do a load.
		log.debug("fresh load underway.");
		SystemScanLoader sysScanLoader = new SystemScanLoader();

		PCIConfigSpace configSpace = (PCIConfigSpace) cacheProvider
				.getConfigFromCache("pciconfig");

		Map<String, PCIVendor> mapOfVendor = (Map<String, PCIVendor>) cacheProvider
				.getConfigFromCache("companyvendor");

		Map<String, PCIClass> mapOfClass = (Map<String, PCIClass>) cacheProvider
				.getConfigFromCache("classcode");

		system = sysScanLoader.loadSystem(scanFile, mapOfVendor, mapOfClass,
				configSpace, configuration.getEncryptedFiles());

		// save the system in memory for later
		log.debug("Putting scan in cache.");
		// The entry is keyed by the scan file name, so the next request without reload gets this
		// object back.
		cacheProvider.putConfigInCache(scanFile, system, 1000000000);
	}
}
