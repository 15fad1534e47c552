/*
 * Holds one processor's identifying strings, a CPU count, an alert string and its CPUID leaves.
 * The leaves are kept twice: in insertion order in a list and by key in a map. addLeaf is the only
 * path shown that writes to both, which keeps them in step.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuIdProcessor implements Serializable {

	private Long cpuCount;
	private final String model;
	private final String family;
	private final String proc;
	private String displayAlert = "";
	private List<CpuIdLeaf> leafs;

	/*
	 * Leaves indexed by "<eax>_<ecx>".
	 */
	private Map<String, CpuIdLeaf> leafsMap;

	/*
	 * Constructor for new CpuId Processor container class.
	 */

	public CpuIdProcessor(final Long cpuCount, final String proc,
			final String family, final String model) {
		this.cpuCount = cpuCount;
		this.proc = proc;
		this.family = family;
		this.model = model;
		leafs = new ArrayList<>();
		leafsMap = new HashMap<>();
	}

	public Long getCpuCount() {
		return cpuCount;
	}

	public void setCpuCount(final Long cpuCount) {
		this.cpuCount = cpuCount;
	}

	public String getDisplayAlert() {
		return displayAlert;
	}

	public void setDisplayAlert(final String displayAlert) {
		this.displayAlert = displayAlert;
	}

	public List<CpuIdLeaf> getLeafs() {
		return leafs;
	}

	/**
	 * Replacing the list or the map here does not touch the other one, so later addLeaf calls
	 * write to whichever instances are current at that time.
	 */
	public void setLeafs(final List<CpuIdLeaf> leafs) {
		this.leafs = leafs;
	}

	public Map<String, CpuIdLeaf> getLeafsMap() {
		return leafsMap;
	}

	public void setLeafsMap(final Map<String, CpuIdLeaf> leafsMap) {
		this.leafsMap = leafsMap;
	}

	public void addLeaf(final CpuIdLeaf leaf) {
		leafs.add(leaf);
		// The key joins the leaf's eax and ecx text with an underscore, so eax 7 and ecx 0 give
		// "7_0". A second leaf with the same pair replaces the map entry, while the list keeps
		// both leaves.
		leafsMap.put(leaf.getEax().toString().concat("_").concat(leaf.getEcx().toString()), leaf);
	}

	public String getModel() {
		return model;
	}

	public String getFamily() {
		return family;
	}

	public String getProc() {
		return proc;
	}

}
