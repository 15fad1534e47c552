/*
 * Holds the web server's runtime configuration as a mutable bean: folder and file locations, the
 * servlet list and ports, proxy endpoints, logging, platform and version strings. Nearly every
 * accessor stores or returns its field unchanged with no checks, so any string, including null or
 * empty, is accepted. Two kinds of member compute answers. getShortOs turns the os string, plus
 * the process environment and JVM properties, into a platform label. The proxy checks report
 * whether a host and port pair is filled in.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.server.ServletConfiguration;
import com.rentalor.arbor.services.utils.Validator;

import java.util.List;

public class WebConfigurationModel {
	/**
	 * Boxed Long, so it stays null until set; a caller that unboxes it before then gets a
	 * NullPointerException.
	 */
	protected Long configDate;

	protected String userHome;
	protected String appDir;
	protected String docDir;
	protected String progDir;
	protected String htmlPath;
	protected String imagesPath;
	protected String cssPath;
	protected String jsPath;
	protected String templatePath;

	protected String xmlPath;
	protected String systemPath;
	protected String checkPath;
	protected String indexPath;
	protected String checkResultsPath;
	protected String serviceEndPoint;
	protected String timeServer;
	protected String informationPath;
	
	/**
	 * Decode paths come in a plain per-user form, a plain RentaLor form and an encrypted RentaLor
	 * form; the model only stores each and does not choose between them.
	 */
	protected String normalUserDecodePath;
	protected String normalRentaLorDecodePath;
	protected String encryptedRentaLorDecodePath;

	protected String normalUserDataPath;
	protected String normalRentaLorDataPath;
	protected String encryptedRentaLorDataPath;
	
	/**
	 * os feeds getShortOs, which must not be called before os is set, because a null os makes its
	 * first startsWith call throw a NullPointerException.
	 */
	protected String os;
	protected String driverType;
	protected String driverVersion;
	protected String decodeVersion;
	/**
	 * Boxed and null until set; no unit or range is enforced here.
	 */
	protected Integer requestBufferSize;
	
	protected String shortOs;
	
	protected String logPath;
	protected String logMode;
	
	/**
	 * Proxy ports are kept as strings and never parsed in this class, so no numeric range is
	 * checked; the has*Proxy methods look only at whether each host and port is null or empty.
	 */
	protected String socksProxyHost;
	protected String socksProxyPort;
	protected String httpProxyHost;
	protected String httpProxyPort;
	protected String httpsProxyHost;
	protected String httpsProxyPort;
	
	protected String userProperties;
	protected String propertiesPath;
	
	protected String pciIdInputFile;
	protected String pciCompanyDeviceOutputFile;
	
	protected String pciInputDirectory;
	protected String pciAllOutputFile;
	protected String pciClassCodesFile;
	
	protected String encryptedDataFilePath;
	
	protected String decodeInputDirectory;
	protected String decodeOutputDirectory;
	
	protected String dataInputDirectory;
	protected String dataOutputDirectory;
	
	protected List<ServletConfiguration> servletConfigurationList;
	/**
	 * Both ports are boxed and null until set, so unboxing an unset port throws a
	 * NullPointerException.
	 */
	protected Integer portNumber;
	protected Integer killPortNumber;
	/**
	 * Only these two flags start with a value, true; every other field starts as null.
	 */
	protected Boolean systemStartAndStop = true;
	protected Boolean encryptedFiles = true;
	
	protected String formPath;
	protected String contextPath;
	protected String currentVersion;
	
	protected Integer runFrequency;
	
	public Long getConfigDate() {
		return configDate;
	}
	
	public void setConfigDate(Long configDate) {
		this.configDate = configDate;
	}

	public String getUserHome() {
		return userHome;
	}

	public void setUserHome(String userHome) {
		this.userHome = userHome;
	}

	public String getAppDir() {
		return appDir;
	}

	public void setAppDir(String appDir) {
		this.appDir = appDir;
	}

	public String getDocDir() {
		return docDir;
	}

	public void setDocDir(String docDir) {
		this.docDir = docDir;
	}

	public String getProgDir() {
		return progDir;
	}

	public void setProgDir(String progDir) {
		this.progDir = progDir;
	}

	public String getHtmlPath() {
		return htmlPath;
	}

	public void setHtmlPath(String htmlPath) {
		this.htmlPath = htmlPath;
	}

	public String getImagesPath() {
		return imagesPath;
	}

	public void setImagesPath(String imagesPath) {
		this.imagesPath = imagesPath;
	}

	public String getCssPath() {
		return cssPath;
	}

	public void setCssPath(String cssPath) {
		this.cssPath = cssPath;
	}

	public String getJsPath() {
		return jsPath;
	}

	public void setJsPath(String jsPath) {
		this.jsPath = jsPath;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public String getXmlPath() {
		return xmlPath;
	}

	public void setXmlPath(String xmlPath) {
		this.xmlPath = xmlPath;
	}

	public String getSystemPath() {
		return systemPath;
	}

	public void setSystemPath(String systemPath) {
		this.systemPath = systemPath;
	}

	public String getCheckPath() {
		return checkPath;
	}

	public void setCheckPath(String checkPath) {
		this.checkPath = checkPath;
	}

	public String getIndexPath() {
		return indexPath;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	public String getCheckResultsPath() {
		return checkResultsPath;
	}

	public void setCheckResultsPath(String checkResultsPath) {
		this.checkResultsPath = checkResultsPath;
	}

	public List<ServletConfiguration> getServletConfigurationList() {
		return servletConfigurationList;
	}

	public void setServletConfigurationList(
			List<ServletConfiguration> servletConfigurationList) {
		// The same list reference is stored and later returned, so changes a caller makes to that
		// list are seen through this model.
		this.servletConfigurationList = servletConfigurationList;
	}

	public Integer getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public Integer getKillPortNumber() {
		return killPortNumber;
	}

	public void setKillPortNumber(Integer killPortNumber) {
		this.killPortNumber = killPortNumber;
	}

	public Boolean getSystemStartAndStop() {
		return systemStartAndStop;
	}

	public void setSystemStartAndStop(Boolean systemStartAndStop) {
		this.systemStartAndStop = systemStartAndStop;
	}

	public Boolean getEncryptedFiles() {
		return encryptedFiles;
	}

	public void setEncryptedFiles(Boolean encryptedFiles) {
		this.encryptedFiles = encryptedFiles;
	}

	public String getTimeServer() {
		return timeServer;
	}

	public void setTimeServer(String timeServer) {
		this.timeServer = timeServer;
	}

	public String getServiceEndPoint() {
		return serviceEndPoint;
	}

	public void setServiceEndPoint(String serviceEndPoint) {
		this.serviceEndPoint = serviceEndPoint;
	}

	public String getInformationPath() {
		return informationPath;
	}

	public void setInformationPath(String informationPath) {
		this.informationPath = informationPath;
	}

	public void setFormPath(String formPath) {
		this.formPath = formPath;
	}
	
	public String getFormPath() {
		return formPath;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public String getNormalUserDecodePath() {
		return normalUserDecodePath;
	}

	public void setNormalUserDecodePath(String normalUserDecodePath) {
		this.normalUserDecodePath = normalUserDecodePath;
	}

	public String getNormalRentaLorDecodePath() {
		return normalRentaLorDecodePath;
	}

	public void setNormalRentaLorDecodePath(String normalRentaLorDecodePath) {
		this.normalRentaLorDecodePath = normalRentaLorDecodePath;
	}

	public void setRunFrequency(Integer runFrequency) {
		this.runFrequency = runFrequency;
	}

	public Integer getRunFrequency() {
		return runFrequency;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getDriverType() {
		return driverType;
	}

	public void setDriverType(String driverType) {
		this.driverType = driverType;
	}

	public String getDriverVersion() {
		return driverVersion;
	}

	public void setDriverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
	}

	public String getDecodeVersion() {
		return decodeVersion;
	}

	/**
	 * Unlike the VersionCheck setter of the same name, this one only stores the value and runs no
	 * update comparison.
	 */
	public void setDecodeVersion(String decodeVersion) {
		this.decodeVersion = decodeVersion;
	}

	public Integer getRequestBufferSize() {
		return requestBufferSize;
	}

	public void setRequestBufferSize(Integer requestBufferSize) {
		this.requestBufferSize = requestBufferSize;
	}

	/**
	 * The label is worked out from os on every call, so it follows the latest setOs. Worked cases:
	 * "Windows 10" on a JVM reporting os.arch "amd64" gives windows64; "Linux" gives linux32
	 * whatever the JVM architecture; "Mac OS X" gives unknown, since only an exact,
	 * case-insensitive "OSX" matches that branch.
	 */
	public String getShortOs() {
		// Windows is matched by case-sensitive prefix, so "Windows 10" or "Windows Server" qualify
		// but "windows 10" falls through to unknown, while "XP" must match the whole string
		// ignoring case.
		if (os.startsWith("Windows") || os.equalsIgnoreCase("XP")) {
			// 64-bit is chosen if the ProgramFiles(x86) environment variable exists, which Windows
			// defines on 64-bit systems, or if os.arch contains "64". So a 32-bit JVM reporting
			// "x86" on 64-bit Windows still yields windows64 through the environment variable.
			if (System.getenv("ProgramFiles(x86)") != null || System.getProperty("os.arch").indexOf("64") > -1) {
				return "windows64";
			} else {
				return "windows32";
			}
		} else if (os.startsWith("Linux")) {
			if (os.contains("64")) {
				return "linux64";
			} else {
				return "linux32";
			}
		} else if (os.equalsIgnoreCase("OSX")) {
			return "osx";
		} else {
			// Any other value, including an empty os string, lands here.
			return "unknown";
		}
	}

	public void setShortOs(String shortOs) {
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getLogMode() {
		return logMode;
	}

	public void setLogMode(String logMode) {
		this.logMode = logMode;
	}

	public String getSocksProxyHost() {
		return socksProxyHost;
	}

	public void setSocksProxyHost(String socksProxyHost) {
		this.socksProxyHost = socksProxyHost;
	}

	public String getSocksProxyPort() {
		return socksProxyPort;
	}

	public void setSocksProxyPort(String socksProxyPort) {
		this.socksProxyPort = socksProxyPort;
	}

	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}

	public String getHttpProxyPort() {
		return httpProxyPort;
	}

	public void setHttpProxyPort(String httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	public String getHttpsProxyHost() {
		return httpsProxyHost;
	}

	public void setHttpsProxyHost(String httpsProxyHost) {
		this.httpsProxyHost = httpsProxyHost;
	}

	public String getHttpsProxyPort() {
		return httpsProxyPort;
	}

	public void setHttpsProxyPort(String httpsProxyPort) {
		this.httpsProxyPort = httpsProxyPort;
	}
	
	/**
	 * True when at least one of the three schemes has both host and port filled in. A host without
	 * its port does not count: httpProxyHost set with httpProxyPort null, and no other proxy
	 * configured, gives false.
	 */
	public boolean hasProxy() {
		return hasSocksProxy() || hasHttpProxy() || hasHttpsProxy();
	}
	
	/**
	 * Requires Validator.isNullOrEmpty to be false for both the SOCKS host and the SOCKS port.
	 */
	public boolean hasSocksProxy() {
		return !Validator.isNullOrEmpty(socksProxyHost) && !Validator.isNullOrEmpty(socksProxyPort);
	}
	
	/**
	 * Same pairing rule as the SOCKS check, applied to the HTTP host and port.
	 */
	public boolean hasHttpProxy() {
		return !Validator.isNullOrEmpty(httpProxyHost) && !Validator.isNullOrEmpty(httpProxyPort);
	}
	
	/**
	 * Same pairing rule for HTTPS; HTTP and HTTPS are checked separately, so configuring one does
	 * not make the other count as present.
	 */
	public boolean hasHttpsProxy() {
		return !Validator.isNullOrEmpty(httpsProxyHost) && !Validator.isNullOrEmpty(httpsProxyPort);
	}

	public String getUserProperties() {
		return userProperties;
	}

	public void setUserProperties(String userProperties) {
		this.userProperties = userProperties;
	}

	public String getPropertiesPath() {
		return propertiesPath;
	}

	public void setPropertiesPath(String propertiesPath) {
		this.propertiesPath = propertiesPath;
	}

	public String getPciIdInputFile() {
		return pciIdInputFile;
	}

	public void setPciIdInputFile(String pciIdInputFile) {
		this.pciIdInputFile = pciIdInputFile;
	}

	public String getPciCompanyDeviceOutputFile() {
		return pciCompanyDeviceOutputFile;
	}

	public void setPciCompanyDeviceOutputFile(String pciCompanyDeviceOutputFile) {
		this.pciCompanyDeviceOutputFile = pciCompanyDeviceOutputFile;
	}

	public String getPciInputDirectory() {
		return pciInputDirectory;
	}

	public void setPciInputDirectory(String pciInputDirectory) {
		this.pciInputDirectory = pciInputDirectory;
	}

	public String getPciAllOutputFile() {
		return pciAllOutputFile;
	}

	public void setPciAllOutputFile(String pciAllOutputFile) {
		this.pciAllOutputFile = pciAllOutputFile;
	}

	public String getEncryptedDataFilePath() {
		return encryptedDataFilePath;
	}

	public void setEncryptedDataFilePath(String encryptedDataFilePath) {
		this.encryptedDataFilePath = encryptedDataFilePath;
	}

	public String getPciClassCodesFile() {
		return pciClassCodesFile;
	}

	public void setPciClassCodesFile(String pciClassCodesFile) {
		this.pciClassCodesFile = pciClassCodesFile;
	}

	/**
	 * The data and decode path properties from here on, like the rest, are stored without any
	 * check that the value is non-null or names an existing location.
	 */
	public void setNormalUserDataPath(String normalUserDataPath) {
		this.normalUserDataPath = normalUserDataPath;
	}

	public String getNormalUserDataPath() {
		return normalUserDataPath;
	}

	public void setNormalRentaLorDataPath(String normalRentaLorDataPath) {
		this.normalRentaLorDataPath = normalRentaLorDataPath;
	}

	public String getNormalRentaLorDataPath() {
		return normalRentaLorDataPath;
	}

	public void setEncryptedRentaLorDataPath(String encryptedRentaLorDataPath) {
		this.encryptedRentaLorDataPath = encryptedRentaLorDataPath;
	}

	public String getEncryptedRentaLorDataPath() {
		return encryptedRentaLorDataPath;
	}

	public String getEncryptedRentaLorDecodePath() {
		return encryptedRentaLorDecodePath;
	}

	public void setEncryptedRentaLorDecodePath(String encryptedRentaLorDecodePath) {
		this.encryptedRentaLorDecodePath = encryptedRentaLorDecodePath;
	}

	public String getDecodeInputDirectory() {
		return decodeInputDirectory;
	}

	public void setDecodeInputDirectory(String decodeInputDirectory) {
		this.decodeInputDirectory = decodeInputDirectory;
	}

	public String getDecodeOutputDirectory() {
		return decodeOutputDirectory;
	}

	public void setDecodeOutputDirectory(String decodeOutputDirectory) {
		this.decodeOutputDirectory = decodeOutputDirectory;
	}

	public String getDataInputDirectory() {
		return dataInputDirectory;
	}

	public void setDataInputDirectory(String dataInputDirectory) {
		this.dataInputDirectory = dataInputDirectory;
	}

	public String getDataOutputDirectory() {
		return dataOutputDirectory;
	}

	public void setDataOutputDirectory(String dataOutputDirectory) {
		this.dataOutputDirectory = dataOutputDirectory;
	}
}
