/*
 * Plain serializable holder for one bit-field mapping: a target bit range, a source description
 * (type, base address, register range and bit range), a CPU id and a BigInteger value. It has only
 * getters and setters, so nothing checks that start is at most stop or that the ranges agree in
 * width.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.math.BigInteger;

public  class AddressBits implements Serializable{
	
	
	// Target
	protected Integer targetBitStart;
	protected Integer targetBitStop;
	
	// Source - Register	
	protected String sourceType;
	protected String sourceBaseAddress;

	protected Integer sourceRegStart;
	protected Integer sourceRegStop;
	protected Integer sourceBitStart;
	protected Integer sourceBitStop;
	/**
	 * Defaults to 0, so getCpuId returns 0 rather than null until a setter runs; setCpuId(null)
	 * can still make it null.
	 */
	protected Integer cpuId = 0;
	
	/**
	 * BigInteger, so the value is not limited to 64 bits the way a Long field would be.
	 */
	protected BigInteger value;

	public Integer getTargetBitStart() {
		return targetBitStart;
	}

	public void setTargetBitStart(Integer targetBitStart) {
		this.targetBitStart = targetBitStart;
	}

	public Integer getTargetBitStop() {
		return targetBitStop;
	}

	public void setTargetBitStop(Integer targetBitStop) {
		this.targetBitStop = targetBitStop;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceBaseAddress() {
		return sourceBaseAddress;
	}

	public void setSourceBaseAddress(String sourceBaseAddress) {
		this.sourceBaseAddress = sourceBaseAddress;
	}
	
	public Integer getSourceRegStart() {
		return sourceRegStart;
	}

	public void setSourceRegStart(Integer sourceRegStart) {
		this.sourceRegStart = sourceRegStart;
	}

	public Integer getSourceRegStop() {
		return sourceRegStop;
	}

	public void setSourceRegStop(Integer sourceRegStop) {
		this.sourceRegStop = sourceRegStop;
	}

	public Integer getSourceBitStart() {
		return sourceBitStart;
	}

	public void setSourceBitStart(Integer sourceBitStart) {
		this.sourceBitStart = sourceBitStart;
	}

	public Integer getSourceBitStop() {
		return sourceBitStop;
	}

	public void setSourceBitStop(Integer sourceBitStop) {
		this.sourceBitStop = sourceBitStop;
	}

	public BigInteger getValue() {
		return value;
	}

	public void setValue(BigInteger value) {
		this.value = value;
	}

	/**
	 * @return the cpuId
	 */
	public Integer getCpuId() {
		return cpuId;
	}

	/**
	 * @param cpuId the cpuId to set
	 */
	public void setCpuId(Integer cpuId) {
		this.cpuId = cpuId;
	}

}
