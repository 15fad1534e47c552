package com.rentalor.arbor.domain;

import java.math.BigInteger;

public class CpuIdArborRegister extends ArborRegister {
	private static final long serialVersionUID = 4581312847392118742L;
	protected BigInteger eax, ecx;
	protected String reg;
	protected String ecxCondition;

	/**
	 * The base register is built with (0,0); the CPUID leaf and subleaf values are held in eax and
	 * ecx instead.
	 */
	public CpuIdArborRegister(BigInteger eax) {
		super(0,0);
		this.eax = eax;
		// ecxCondition starts as "" rather than null so callers can read it without a null check.
		this.ecxCondition = "";
	}

	public CpuIdArborRegister(BigInteger eax, BigInteger ecx) {
		super(0,0);
		this.eax = eax;
		this.ecx = ecx;
		this.ecxCondition = "";
	}

	/**
	 * @return the eax
	 */
	public BigInteger getEax() {
		return eax;
	}

	/**
	 * @param eax the eax to set
	 */
	public void setEax(BigInteger eax) {
		this.eax = eax;
	}
	
	/**
	 * @return the ecx
	 */
	public BigInteger getEcx() {
		return ecx;
	}

	/**
	 * @param ecx the ecx to set
	 */
	public void setEcx(BigInteger ecx) {
		this.ecx = ecx;
	}

	/**
	 * @return the reg
	 */
	public String getReg() {
		return reg;
	}

	/**
	 * @param reg the reg to set
	 */
	public void setReg(String reg) {
		this.reg = reg;
	}

	/**
	 * @return the ecxCondition
	 */
	public String getEcxCondition() {
		return ecxCondition;
	}

	/**
	 * @param ecxCondition the ecxCondition to set
	 */
	public void setEcxCondition(String ecxCondition) {
		this.ecxCondition = ecxCondition;
	}
}
