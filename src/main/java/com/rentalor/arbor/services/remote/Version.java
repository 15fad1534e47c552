/*
 * Contract for a version reply made of five string properties, each with a getter and setter;
 * CloudVersion implements it and is what getVersion returns.
 */
package com.rentalor.arbor.services.remote;

public interface Version {
	String getAppVersionNumber();
	void setAppVersionNumber(String appVersionNumber);
	String getDecodeVersionNumber();
	void setDecodeVersionNumber(String decodeVersionNumber);
	String getAppDownloadPath();
	void setAppDownloadPath(String appDownloadPath);
	String getDecodeDownloadPath();
	void setDecodeDownloadPath(String decodeDownloadPath);
	String getParameter();
	void setParameter(String parameter);
}
