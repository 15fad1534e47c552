/*
 * Mutable holder for one CPUID register result: the register label given at construction plus
 * data, its hex text, a name, an alert string and an error severity, all set afterwards through
 * setters. It also extends BaseRegister.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public class CpuIdRegister extends BaseRegister implements Serializable {

	private Long data;
	private String reg;
	private String displayAlert = "";
	private String formatedHexData;
	private String name;
	private ArborCheckResult.ErrorSeverity error;

	/**
	 * Only reg is set here. data, formatedHexData, name and error stay null until set, while
	 * displayAlert starts as an empty string.
	 */
	public CpuIdRegister(final String reg) {
		this.reg = reg;
	}

	public ArborCheckResult.ErrorSeverity getError() {
		return error;
	}

	public void setError(final ArborCheckResult.ErrorSeverity error) {
		this.error = error;
	}

	public Long getData() {
		return data;
	}

	public void setData(final Long data) {
		this.data = data;
	}

	public String getReg() {
		return reg;
	}

	public void setReg(final String reg) {
		this.reg = reg;
	}

	public String getDisplayAlert() {
		return displayAlert;
	}

	public void setDisplayAlert(final String displayAlert) {
		this.displayAlert = displayAlert;
	}

	public String getFormatedHexData() {
		return formatedHexData;
	}

	public void setFormatedHexData(final String formatedHexData) {
		this.formatedHexData = formatedHexData;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

}
