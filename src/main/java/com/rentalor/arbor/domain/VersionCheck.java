/*
 * Records the latest published and the currently installed versions of the application and of the
 * decode component, with their URLs, and keeps an update-available flag for each. Every version
 * setter, on either side of a pair, recomputes that pair's flag through
 * ArborBaseTool.isUpdateAvailable(current, latest), so the flag follows the most recent
 * combination set.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.utils.ArborBaseTool;

import java.io.Serializable;

public class VersionCheck implements Serializable {
	protected String appVersion;
	protected String appVersionUrl;
	protected String decodeVersion;
	protected String decodeVersionUrl;
	
	protected String currentAppVersion;
	protected String currentDecodeVersion;
	
	/**
	 * Unlike the other two flags, this one is not derived from any version; it holds what
	 * setFeaturesEnabledUpdated last stored, and is false by default.
	 */
	protected boolean featuresEnabledUpdated = false;
	protected boolean appVersionUpdate = false;
	protected boolean decodeVersionUpdate = false;

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
		
		ArborBaseTool abt = new ArborBaseTool();
		// Uses whatever current version is set right now, which is null if setCurrentAppVersion
		// has not run yet; that setter recomputes the flag, so the final value does not depend on
		// call order.
		appVersionUpdate = abt.isUpdateAvailable(currentAppVersion, appVersion);
	}

	public String getAppVersionUrl() {
		return appVersionUrl;
	}

	public void setAppVersionUrl(String appVersionUrl) {
		this.appVersionUrl = appVersionUrl;
	}

	public String getDecodeVersion() {
		return decodeVersion;
	}

	public void setDecodeVersion(String decodeVersion) {
		this.decodeVersion = decodeVersion;
		
		ArborBaseTool abt = new ArborBaseTool();
		// Same two-sided recomputation as for the app version, applied to the decode pair.
		decodeVersionUpdate = abt.isUpdateAvailable(currentDecodeVersion, decodeVersion);
	}

	public String getDecodeVersionUrl() {
		return decodeVersionUrl;
	}

	public void setDecodeVersionUrl(String decodeVersionUrl) {
		this.decodeVersionUrl = decodeVersionUrl;
	}

	public String getCurrentAppVersion() {
		return currentAppVersion;
	}

	public void setCurrentAppVersion(String currentAppVersion) {
		this.currentAppVersion = currentAppVersion;
		
		ArborBaseTool abt = new ArborBaseTool();
		appVersionUpdate = abt.isUpdateAvailable(currentAppVersion, appVersion);
	}

	public String getCurrentDecodeVersion() {
		return currentDecodeVersion;
	}

	public void setCurrentDecodeVersion(String currentDecodeVersion) {
		this.currentDecodeVersion = currentDecodeVersion;
		
		ArborBaseTool abt = new ArborBaseTool();
		decodeVersionUpdate = abt.isUpdateAvailable(currentDecodeVersion, decodeVersion);
	}

	public boolean isFeaturesEnabledUpdated() {
		return featuresEnabledUpdated;
	}

	public void setFeaturesEnabledUpdated(boolean featuresEnabledUpdated) {
		this.featuresEnabledUpdated = featuresEnabledUpdated;
	}

	public boolean isAppVersionUpdate() {
		return appVersionUpdate;
	}

	public void setAppVersionUpdate(boolean appVersionUpdate) {
	}

	public boolean isDecodeVersionUpdate() {
		return decodeVersionUpdate;
	}

	public void setDecodeVersionUpdate(boolean decodeVersionUpdate) {
	}
}
