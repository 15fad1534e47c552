package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.utils.ArborBaseTool;

import java.io.Serializable;
import java.util.Date;

/**
 * Persisted licence, trial and update-check state, including the feature bitmask.
 */
public class ArborInformation 
	implements Serializable {

	// Machine Key identifying the local system
	protected String machineKey;

	// The activation key is the key used to activate the trial/full version of the software
	protected String activationKey;

	// Type of activation currently being used - default is none
	protected ArborEnumerations.ActivationTypeEnumeration activationType = ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_NONE;

	// Original days that the trial will last - assuming 30 if not set
	protected Integer originalTrialDays;
	
	// Trial days left as last set; getTrialDaysLeft calculates its own value
	protected String trialDaysLeft;

	// Date trial was originally activated
	protected Date trialActivationDate;

	// Date trial expires or has been set to expire for
	protected Date trialExpireDate;

	// Last time a check for updated version has been done
	protected Long lastVersionCheckClock = 0L;

	// Last version checked for the software
	protected String currentVersion;

	// Expiration of the current version
	protected String currentVersionExpiration;

	// Last date that the system clock was checked
	protected Date lastClockCheck;

	// Last Date to have been set on system
	protected Long lastSystemClock;

	// Last date license was checked
	protected Date lastLicenseCheck;

	// Failed connect count for license check
	protected Integer failedConnectCount;

	//Application Version After Last Check
	protected String availableAppVersion;

	//Decode Version After Last Check
	protected String availableDecodeVersion;
	
	// Features enabled as hex string for entitlement
	protected String featuresEnabled = "1FF";

	// Main E-Mail address for the product
	protected String email;

	//Static definition of features and values
	public static Long FEATURE_RAW_ACCESS = 1L;
	public static Long FEATURE_RAW_WRITE = 2L;
	public static Long FEATURE_CHECKS_STANDARD = 4L;
	public static Long FEATURE_DECODE = 8L;
	public static Long FEATURE_IMPORT_SCANS = 16L;
	public static Long FEATURE_OPEN_SCANS = 32L;
	public static Long FEATURE_PCI_COLUMNS = 64L;
	public static Long FEATURE_CHECKS_CUSTOM = 128L;
	public static Long FEATURE_MSR = 256L;
	public static Long FEATURE_SCRIPTS = 512L;
	public static Long FEATURE_STREAM = 1024L;
	public static Long FEATURE_DAL = 2048L;

	//Default Features for trial versions and all features
	public static String FEATURE_TRIAL_DEFAULT = "3FF";
	public static String FEATURES_ALL = "7FF";


    public String getMachineKey() {
        return machineKey;
    }

    public void setMachineKey(String machineKey) {
        this.machineKey = machineKey;
    }

    public String getActivationKey() {
        return activationKey;
    }

    public void setActivationKey(String activationKey) {
        this.activationKey = activationKey;
    }

    public ArborEnumerations.ActivationTypeEnumeration getActivationType() {
        return activationType;
    }

    public void setActivationType(ArborEnumerations.ActivationTypeEnumeration activationType) {
        this.activationType = activationType;
    }

    /**
     * Days left = original days minus whole days since activation. For example 30 days with 45.5
     * days elapsed gives 30 - 45 = -15. A missing original value is stored as 30 on first call.
     * Without an activation date the result is 0, and the stored trialDaysLeft string is never
     * read here.
     */
    public Long getTrialDaysLeft() {
		//Calculate days left from activation date
		if(getTrialActivationDate() != null) {
			if(originalTrialDays == null)
				originalTrialDays = 30;
			Date currentDate = new Date();
			Long daysLeft = originalTrialDays - ((currentDate.getTime() - trialActivationDate.getTime()) / (1000*60*60*24));
			return daysLeft;
		}
		return 0l;
    }

    public void setTrialDaysLeft(String trialDaysLeft) {
        this.trialDaysLeft = trialDaysLeft;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getCurrentVersionExpiration() {
        return currentVersionExpiration;
    }

    public void setCurrentVersionExpiration(String currentVersionExpiration) {
        this.currentVersionExpiration = currentVersionExpiration;
    }


    public Date getTrialActivationDate() {
        return trialActivationDate;
    }

    public void setTrialActivationDate(Date trialActivationDate) {
        this.trialActivationDate = trialActivationDate;
    }

    public Date getTrialExpireDate() {
        return trialExpireDate;
    }

    public void setTrialExpireDate(Date trialExpireDate) {
        this.trialExpireDate = trialExpireDate;
    }

    public Date getLastClockCheck() {
        return lastClockCheck;
    }

    public void setLastClockCheck(Date lastClockCheck) {
        this.lastClockCheck = lastClockCheck;
    }

     public Long getLastSystemClock() {
        return lastSystemClock;
    } //getLastSystemClock

    public void setLastSystemClock(Long lastSystemClock) {
        this.lastSystemClock = lastSystemClock;
    } //setLastSystemClock

    public Long getLastVersionCheckClock() {
        return lastVersionCheckClock;
    } //getLastVersionCheckClock

    public void setLastVersionCheckClock(Long lastVersionCheckClock) {
        this.lastVersionCheckClock = lastVersionCheckClock;
    } //setLastVersionCheckClock

    public Integer getOriginalTrialDays() {
        return originalTrialDays;
    }

    public void setOriginalTrialDays(Integer originalTrialDays) {
        this.originalTrialDays = originalTrialDays;
    }

    public Date getLastLicenseCheck() {
        return lastLicenseCheck;
    }

    public void setLastLicenseCheck(Date lastLicenseCheck) {
        this.lastLicenseCheck = lastLicenseCheck;
    }

    public Integer getFailedConnectCount() {
		if(failedConnectCount == null)
			return 0;
        return failedConnectCount;
    }

    public void setFailedConnectCount(Integer failedConnectCount) {
        this.failedConnectCount = failedConnectCount;
    }

	public Integer incrementFailedConnectCount() {
		if(failedConnectCount == null)
			failedConnectCount = 0;
		// Pre-increment and then assignment, so the count rises by exactly one.
		failedConnectCount = ++failedConnectCount;
		return failedConnectCount;
	} //incrementFailedConnectCount


	/**
	 * A trial is valid only while days remain and the clock-check result is under 14. A full
	 * activation is always valid, and any other type is not.
	 */
	public boolean activationValid() {
		boolean valid = false;
		if (activationType.equals(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_TRIAL)) {
			if (getTrialDaysLeft() > 0 && getDaysSinceLastClockCheck() < 14)
				valid = true;
		} else if (activationType.equals(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_FULL))
			valid = true;
		return valid;
	} //activationValid


	/**
	 * Computes lastClockCheck minus now, so a past check gives zero or a negative count. A null
	 * lastClockCheck throws here.
	 */
	private Integer getDaysSinceLastClockCheck() {
		Date currentDate = new Date();
		Long days = (lastClockCheck.getTime() - currentDate.getTime()) / (1000*60*60*24);
		return days.intValue();
	} //getDaysSinceLastClockCheck



	public String getAvailableAppVersion() {
		return availableAppVersion;
	}
	
	public void setAvailableAppVersion(String availableAppVersion) {
		this.availableAppVersion = availableAppVersion;
	} //setAvailableAppVersion


	public String getAvailableDecodeVersion() {
		return availableDecodeVersion;
	}
	
	public void setAvailableDecodeVersion(String availableDecodeVersion) {
		this.availableDecodeVersion = availableDecodeVersion;
	} //setAvailableDecodeVersion


    public String getEmail() {
        return email;
    } //getEmail

    public void setEmail(String email) {
        this.email = email;
    } //setEmail


	/**
	 * Returns false when lastVersionCheckClock is within 120 s of the config date, and also on any
	 * exception, such as a null version string.
	 */
	public boolean isUpdateAvailable(WebConfigurationModel configuration) {
		try {
			//Check Last Run Against Last Checked
			Long lastElapsed = (getLastVersionCheckClock() - configuration.getConfigDate()) / 1000;
			if(lastElapsed < 120)
				return false;

			//Get Version Info
			ArborBaseTool abt = new ArborBaseTool();
			Long currentAppVersionNumeric = abt.getNumericVersion(configuration.getCurrentVersion());
			Long availableAppVersionNumeric = abt.getNumericVersion(availableAppVersion);
			Long currentDecodeVersionNumeric = abt.getNumericVersion(configuration.getDecodeVersion());
			Long availableDecodeVersionNumeric = abt.getNumericVersion(availableDecodeVersion);

			//Compare Version Info
			boolean updateAvailable = availableAppVersionNumeric > currentAppVersionNumeric ||
					availableDecodeVersionNumeric > currentDecodeVersionNumeric;
			return updateAvailable;

		}catch(Exception ex) {
			//do nothing
		}
		return false;
	} //isUpdateAvailable


    /**
     * Fills in the trial default when the value is empty, so a stored blank becomes "3FF", not
     * "1FF".
     */
    public String getFeaturesEnabled() {
		//Make sure to always have a features value
		if(Validator.isNullOrEmpty(featuresEnabled))
			featuresEnabled = FEATURE_TRIAL_DEFAULT;
        return featuresEnabled;
    } //getFeaturesEnabled

    public void setFeaturesEnabled(String featuresEnabled) {
        this.featuresEnabled = featuresEnabled;
    } //setFeaturesEnabled

	/**
	 * Throws NumberFormatException if the stored string is not hex.
	 */
	public boolean isFeatureEnabled(Long feature) {
		//Check Actual Feature
		Long featuresEnabledValue = Long.parseLong(getFeaturesEnabled(), 16);
		return (featuresEnabledValue & feature) > 0;
	} //isFeatureEnabled

} //class
