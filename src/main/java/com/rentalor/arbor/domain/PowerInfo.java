/*
 * Keeps a device's power-management fields as raw codes and renders them as text: D-states, ASPM
 * support and enablement, and L0s and L1 exit latencies. Getters map codes through fixed tables
 * and return null for absent fields; cellView puts them in one compact block, and hoverView lists
 * only the fields that are set.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public class PowerInfo implements Serializable {

	private String supportedDState; 
	private Long currentDState; 
	private Long aSPMSupport; 
	private Long aSPMEnabled; 
	private Long l0sExitLatency; 
	private Long l1ExitLatency;
	
	/**
	 * Indexed by a 2-bit code, so valid values are 0 to 3; the two latency tables take 0 to 7.
	 */
	private final static String[] aSPMSupportDescArr = {
		"Reserved", "L0s only supported", "L1 only supported", "L0s and L1 supported"
	};

	private final static String[] aSPMEnabledDescArr = {
		"Disabled", "L0s entry only enabled", "L1 entry only enabled", "L0s and L1 entry enabled"
	};

	private final static String[] l0sExitLatencyDescArr = {
		"Less than 64ns", "64ns to less than 128ns", "128ns to less than 256ns", 
		"256ns to less than 512ns", "512ns to less than 1us", "1us to less than 2us", 
		"2us to less than 4us", "More than 4us"
	};
	
	private final static String[] l1ExitLatencyDescArr = {
		"Less than 1us", "1us to less than 2us", "2us to less than 4us", 
		"4us to less than 8us", "8us to less than 16us", "16us to less than 32us,", 
		"32us to less than 64us", "More than 64us"
	};

	public PowerInfo(Long d1Supported, Long d2Supported, Long currentDState, 
			Long aSPMSupport, Long aSPMEnabled, Long l0sExitLatency, Long l1ExitLatency) {
		
		// D0 and D3 are always listed; D1 and D2 only when their flag is exactly 1, so
		// d1Supported=1 and d2Supported=0 give D0, D1, D3, and null counts as unsupported.
		this.supportedDState = ("D0"+
				(d1Supported != null && d1Supported.intValue() == 1 ? ", D1" : "") +
				(d2Supported != null && d2Supported.intValue() == 1 ? ", D2" : "") + ", D3");
		this.currentDState = currentDState;
		this.aSPMSupport = aSPMSupport;
		this.aSPMEnabled = aSPMEnabled;
		this.l0sExitLatency = l0sExitLatency;
		this.l1ExitLatency = l1ExitLatency;
	}
	
	public String getSupportedDState() {
		return supportedDState;
	}
	public String getCurrentDState() {
		if(currentDState != null) {
			// The code is printed after D, so 3 gives D3.
			return "D"+currentDState;
		} else {
			return null;
		}
	}
	public String getASPMSupport() {
		if(aSPMSupport != null) {
			return aSPMSupportDescArr[aSPMSupport.intValue()];
		} else {
			return null;
		}
	}
	public String getASPMEnabled() {
		if(aSPMEnabled != null) {
			return aSPMEnabledDescArr[aSPMEnabled.intValue()];
		} else {
			return null;
		}
	}
	public String getL0sExitLatency() {
		if(l0sExitLatency != null) {
			// For example code 2 gives 128ns to less than 256ns; a code past 7 throws.
			return l0sExitLatencyDescArr[l0sExitLatency.intValue()];
		} else {
			return null;
		}
	}
	public String getL1ExitLatency() {
		if(l1ExitLatency != null) {
			return l1ExitLatencyDescArr[l1ExitLatency.intValue()];
		} else {
			return null;
		}
	}
	
	public String cellView() {
		StringBuilder html = new StringBuilder();
		
		// Each line pairs the current value with its capability in brackets; an absent field's
		// null getter result is appended as the text null.
		html.append("D-State: ").append(getCurrentDState()).append(" (").append(getSupportedDState()).append(")<br/>");
		html.append("ASPM: ").append(getASPMEnabled()).append(" (").append(getASPMSupport()).append(")<br/>");
		html.append("Exit Latency: L0s(").append(getL0sExitLatency()).append("), L1(").append(getL1ExitLatency()).append(")<br/>");
		
		return html.toString();
	}
	
	public String hoverView() {
		StringBuilder html = new StringBuilder();
		
		// Each line is added only when its field is set, so a device without ASPM data shows no
		// ASPM lines.
		if(currentDState != null) {
			html.append("Current D-State: ").append(getCurrentDState()).append("<br/>");
		}
		if(supportedDState != null) {
			html.append("Supported D-States: ").append(getSupportedDState()).append("<br/>");
		}
		if(aSPMEnabled != null) {
			html.append("ASPM Enabled States: ").append(getASPMEnabled()).append("<br/>");
		}
		if(aSPMSupport != null) {
			html.append("ASPM Supported States: ").append(getASPMSupport()).append("<br/>");
		}
		if(l0sExitLatency != null) {
			html.append("L0s Exit Latency: ").append(getL0sExitLatency()).append("<br/>");
		}
		if(l1ExitLatency != null) {
			html.append("L1 Exit Latency: ").append(getL1ExitLatency()).append("<br/>");
		}
		
		return html.toString();
	}
	
	
}
