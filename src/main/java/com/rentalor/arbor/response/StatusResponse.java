/*
 * Carries activation status for the client: an activation state, message, days left, machine key,
 * update flag, email, enabled features and proxy, all plain fields with getters and setters.
 */
package com.rentalor.arbor.response;

import com.rentalor.arbor.domain.ArborEnumerations;

public class StatusResponse {

	protected ArborEnumerations.StatusEnum activationStatus;
	protected String message;
	/**
	 * Boxed, so it reads null rather than 0 until set.
	 */
	protected Integer daysLeft;
	protected String machineKey;
	/**
	 * Primitive, so it reads false until set, while every other field starts null.
	 */
	protected boolean updatesAvailable;
	protected String email;
	/**
	 * Held as a single string, which this class does not parse.
	 */
	protected String featuresEnabled;
	protected String proxy;

	public ArborEnumerations.StatusEnum getActivationStatus() {
		return activationStatus;
	}

	public void setActivationStatus(ArborEnumerations.StatusEnum activationStatus) {
		this.activationStatus = activationStatus;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getDaysLeft() {
		return daysLeft;
	}

	public void setDaysLeft(Integer daysLeft) {
		this.daysLeft = daysLeft;
	}

	public String getMachineKey() {
		return machineKey;
	}

	public void setMachineKey(String machineKey) {
		this.machineKey = machineKey;
	}

	public boolean isUpdatesAvailable() {
		return updatesAvailable;
	}

	public void setUpdatesAvailable(boolean updatesAvailable) {
		this.updatesAvailable = updatesAvailable;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFeaturesEnabled() {
		return featuresEnabled;
	}

	public void setFeaturesEnabled(String featuresEnabled) {
		this.featuresEnabled = featuresEnabled;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

}
