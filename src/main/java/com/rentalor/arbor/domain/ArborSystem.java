/*
 * Collects the scanned state of a system: processor details, scan settings, the PCI device set,
 * lists of memory, I/O, MSR and CpuId entries, and display groups looked up by id. All values are
 * filled in through setters.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArborSystem implements Serializable {
	
	private Integer				processorCount;
	private String				processorType;
	private String				processorFamily;
	private String				processorModel;

	private String				scanType;
	private String				scanAddress;
	private String				busRange;

	/**
	 * Starts as an empty map, so getDisplayGroup returns null for any id until groups are added or
	 * the map is replaced.
	 */
	private Map<String, DisplayGroup>	displayGroups = new HashMap<String, DisplayGroup>(); 

	/**
	 * The PCI holder exists from construction, but its device list stays unset until setDevices is
	 * called.
	 */
	ArborSystemPCI				pci			= new ArborSystemPCI();
	/**
	 * These four lists are null until their setters run, so callers must check before iterating.
	 */
	List<MemoryIO>				memoryList;
	List<MemoryIO>				ioList;
	List<MSR>				msrList;
	List<CpuId>				cpuIdList;

    public String getProcessorType() {
	return processorType;
    }

    public void setProcessorType(String processorType) {
	this.processorType = processorType;
    }

    public String getProcessorFamily() {
	return processorFamily;
    }

    public void setProcessorFamily(String processorFamily) {
	this.processorFamily = processorFamily;
    }

    public String getProcessorModel() {
	return processorModel;
    }

    public void setProcessorModel(String processorModel) {
	this.processorModel = processorModel;
    }

    public Integer getProcessorCount() {
	return processorCount;
    }

    public void setProcessorCount(Integer processorCount) {
	this.processorCount = processorCount;
    }

    public String getScanType() {
	return scanType;
    }

    public void setScanType(String scanType) {
	this.scanType = scanType;
    }

    public String getScanAddress() {
	return scanAddress;
    }

    public void setScanAddress(String scanAddress) {
	this.scanAddress = scanAddress;
    }

    public String getBusRange() {
	return busRange;
    }

    public void setBusRange(String busRange) {
	this.busRange = busRange;
    }

    public ArborSystemPCI getPci() {
	return pci;
    }

    public void setPci(ArborSystemPCI pci) {
	this.pci = pci;
    }

    public List<MemoryIO> getMemoryList() {
	return memoryList;
    }

    public void setMemoryList(List<MemoryIO> memoryList) {
	this.memoryList = memoryList;
    }

    /**
     * I/O entries share the MemoryIO type with the memory list but are kept in a separate list.
     */
    public List<MemoryIO> getIoList() {
	return ioList;
    }
    
    public void setIoList(List<MemoryIO> ioList) {
	this.ioList = ioList;
    }
    
    public void setMsrList(List<MSR> msrList) {
	this.msrList = msrList;
    }
    
    public List<MSR> getMsrList() {
	return msrList;
    }
    
    public DisplayGroup getDisplayGroup(String id) {
	// Returns null when no group is stored under the id.
	return this.displayGroups.get(id);
    }
    
    public Map<String, DisplayGroup> getDisplayGroups() {
	return this.displayGroups;
    }
    public void setDisplayGroups(Map<String, DisplayGroup> displayGroups) {
	this.displayGroups = displayGroups;
    }

    public List<CpuId> getCpuIdList() {
	return cpuIdList;
    }
    
    public void setCpuIdList(List<CpuId> cpuIdList) {
	this.cpuIdList = cpuIdList;
    }
}
