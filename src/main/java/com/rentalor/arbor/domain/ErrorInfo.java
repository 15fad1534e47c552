/*
 * Decodes two small error bitfields, a legacy status value and an optional PCIe value, into
 * per-bit flags, and renders them as HTML for a table cell and a hover view. Each setter stores
 * both a binary string for display and the raw Long that the bit getters mask.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;

import java.io.Serializable;

public class ErrorInfo implements Serializable {

	protected String statusBits;
	protected Long statusBitsLong;

	public String getStatusBits() {
		return statusBits;
	}

	/**
	 * The binary text of the value gets five zeros in front and is passed to StringUtils.getRight
	 * with a count of 5. The Long itself is kept for the getters.
	 */
	public void setStatusBits(final Long statusBits) {
		this.statusBits = StringUtils.getRight("00000".concat(
				Long.toBinaryString(statusBits)), 5);
		statusBitsLong = statusBits;
	}

	/**
	 * Each getter masks one bit of the low 32 bits and shifts it down. For a status of 6 (binary
	 * 110), this one gives 0, getReceivedTargetAbort gives 1 and getReceivedMasterAbort gives 1.
	 * These read statusBitsLong, so setStatusBits must run first.
	 */
	public Integer getSignaledTargetAbort() {
		return (statusBitsLong.intValue() & 1) >> 0;
	}

	public Integer getReceivedTargetAbort() {
		return (statusBitsLong.intValue() & 2) >> 1;
	}

	public Integer getReceivedMasterAbort() {
		return (statusBitsLong.intValue() & 4) >> 2;
	}

	public Integer getSignaledSystemError() {
		return (statusBitsLong.intValue() & 8) >> 3;
	}

	public Integer getDetectedParityError() {
		return (statusBitsLong.intValue() & 22) >> 4;
	}

	protected String pcieBits;
	protected Long pcieBitsLong;

	public String getPcieBits() {
		return pcieBits;
	}

	/**
	 * Works like setStatusBits, but with four zeros and a count of 4.
	 */
	public void setPcieBits(final Long pcieBits) {
		this.pcieBits = StringUtils.getRight("0000".concat(
				Long.toBinaryString(pcieBits)), 4);
		pcieBitsLong = pcieBits;
	}

	/**
	 * These read pcieBitsLong, so they depend on setPcieBits having been called.
	 */
	public Integer getCorrectableErrorDetected() {
		return (pcieBitsLong.intValue() & 1) >> 0;
	}

	public Integer getNonFatalErrorDetected() {
		return (pcieBitsLong.intValue() & 2) >> 1;
	}

	public Integer getFatalErrorDetected() {
		return (pcieBitsLong.intValue() & 4) >> 2;
	}

	public Integer getUnsupportedRequestDetected() {
		return (pcieBitsLong.intValue() & 8) >> 3;
	}


	public String cellView() {
		final StringBuilder html = new StringBuilder();

		html.append("Legacy Errors: ").append(statusBits).append("b<br/>");
		// The PCIe part appears only once setPcieBits has given pcieBits a value. The same check
		// in hoverView keeps the PCIe getters from reading an unset pcieBitsLong.
		if (!Validator.isNullOrEmpty(pcieBits)) {
			html.append("PCIe Errors: ").append(pcieBits).append("b<br/>");
		}

		return html.toString();
	}

	public String hoverView() {
		final StringBuilder html = new StringBuilder();

		html.append("Legacy: Signaled Target Abort = ").append(getSignaledTargetAbort()).append("<br/>");
		html.append("Legacy: Received Target Abort = ").append(getReceivedTargetAbort()).append("<br/>");
		html.append("Legacy: Received Master Abort = ").append(getReceivedMasterAbort()).append("<br/>");
		html.append("Legacy: Signaled System Error = ").append(getSignaledSystemError()).append("<br/>");
		html.append("Legacy: Detected Parity Error = ").append(getDetectedParityError()).append("<br/>");

		if (!Validator.isNullOrEmpty(pcieBits)) {
			html.append("PCIe: Correctable Detected = ").append(getCorrectableErrorDetected()).append("<br/>");
			html.append("PCIe: Non-Fatal Detected = ").append(getNonFatalErrorDetected()).append("<br/>");
			html.append("PCIe: Fatal Detected = ").append(getFatalErrorDetected()).append("<br/>");
			html.append("PCIe: UR Detected = ").append(getUnsupportedRequestDetected()).append("<br/>");
		}

		return html.toString();
	}


}
