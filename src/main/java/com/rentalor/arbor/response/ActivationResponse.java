/*
 * Carries the result of an activation request: its activation type, a message and the days left,
 * each null until set.
 */
package com.rentalor.arbor.response;

import com.rentalor.arbor.domain.ArborEnumerations;

public class ActivationResponse {

	protected ArborEnumerations.ActivationTypeEnumeration activationType;
	protected String message;
	/**
	 * Boxed, so it stays null rather than 0 when never set.
	 */
	protected Integer daysLeft;

	public ArborEnumerations.ActivationTypeEnumeration getActivationType() {
		return activationType;
	}

	public void setActivationType(ArborEnumerations.ActivationTypeEnumeration activationType) {
		this.activationType = activationType;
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

}
