package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuIdLeaf implements Serializable {
	private BigInteger eax;
	private BigInteger ecx;
	private String displayName;
	private List<CpuIdRegister> registers;
	private Map<String, CpuIdRegister> regMap;

	/**
	 * displayName starts empty, and the register list and map start empty, so the leaf can be used
	 * before any register is added.
	 */
	public CpuIdLeaf(BigInteger eax, BigInteger ecx) {
		super();
		this.eax = eax;
		this.ecx = ecx;
		this.displayName = "";  
		this.registers = new ArrayList<CpuIdRegister>();
		this.regMap = new HashMap<String, CpuIdRegister>();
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
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the registers
	 */
	public List<CpuIdRegister> getRegisters() {
		return registers;
	}

	/**
	 * @param registers the registers to set
	 */
	public void setRegisters(List<CpuIdRegister> registers) {
		this.registers = registers;
	}

	// Adds the register to the list and indexes it by its register name
	public void addRegister(CpuIdRegister cpuIdReg) {
		this.registers.add(cpuIdReg);
		// The map is keyed by register name, so a second register with the same name replaces the
		// first in the map but stays in the list.
		this.regMap.put(cpuIdReg.getReg(), cpuIdReg);
	}

	/**
	 * @return the regMap
	 */
	public Map<String, CpuIdRegister> getRegMap() {
		return regMap;
	}

	/**
	 * @param regMap
	 *            the regMap to set
	 */
	public void setRegMap(Map<String, CpuIdRegister> regMap) {
		// Replacing the map does not change the list, so the two can get out of step.
		this.regMap = regMap;
	}
}
