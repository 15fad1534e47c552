/*
 * Holds an ordered list of decode index entries plus a key-to-entry map, and answers lookups by
 * scanning the list for one entry subclass at a time. Device, MSR, CPUID, MSR-set and processor
 * queries test the caller's identifiers against each entry's stored values or regular expressions.
 * Device, memory, MSR and CPUID queries also filter on the entry's option tag. Each query builds a
 * new result list in index order.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArborIndex
	implements Serializable {

	/**
	 * Insertion order here is the order in which every find method returns its matches.
	 */
	protected List<ArborIndexEntry> entries_ = new ArrayList<ArborIndexEntry>();
	/**
	 * Keyed by getKey(); a later entry with the same key replaces the earlier one here, while both
	 * stay in the list.
	 */
	protected Map<String, ArborIndexEntry> entryMap_ = new HashMap<String, ArborIndexEntry>();

    /**
     * Adds to both structures, so adding the same key twice leaves two list entries but only the
     * newer one in the map.
     */
    public void addIndexEntry(ArborIndexEntry entry) {
        entries_.add(entry);
        entryMap_.put(entry.getKey(), entry);
    } //addIndexEntry

	public List<ArborIndexEntry> getEntries() {
		return entries_;
	} //getEntries
	public void setEntries(List<ArborIndexEntry> entries) {
		entries_ = entries;
	}	//setEntries


	public Map<String, ArborIndexEntry> getEntryMap() {
		return entryMap_;
	} //getEntryMap


	/**
	 * Returns device entries whose capability and either vendor/device or class code match,
	 * filtered by option tag. Identifiers are passed without the trailing h that stored values
	 * carry: vendorId 8086 becomes 8086h and matches a stored 8086H because comparison ignores
	 * case.
	 */
	public List<ArborIndexEntry> findDeviceDecodes(String vendorId, String deviceId, String classCode,
												   String capabilityId, String extendedCapabilityId, List<String> decodeOptionsList){
		// The linked set keeps first-seen order and drops an entry that appears twice in the list.
		Set<ArborIndexEntry> entries = new LinkedHashSet<ArborIndexEntry>();
		for (ArborIndexEntry entry : entries_) {
			// Tag filter shared with the other decode lookups: a null option list accepts all, an
			// untagged entry always passes, otherwise the tag must be in the list. instanceof also
			// admits subclasses.
			if( (entry instanceof ArborDeviceIndexEntry) && (decodeOptionsList == null ||
					 StringUtils.isEmpty(entry.getTag()) || decodeOptionsList.contains(entry.getTag())) ){
						//if no option tag is set, do the process.
						boolean capMatch = false;
						boolean vdMatch = false, ccMatch = false;
						ArborDeviceIndexEntry devEntry = (ArborDeviceIndexEntry)entry;
						// If the caller gives either capability, one must equal the entry's value
						// with h appended; if the caller gives neither, only entries with both
						// capabilities empty qualify.
						if (capabilityId.length() > 0 || extendedCapabilityId.length() > 0) {
							if ((capabilityId + "h").equalsIgnoreCase(devEntry.getCapabilityId()) 
								|| (extendedCapabilityId + "h").equalsIgnoreCase(devEntry.getExtendedCapabilityId()))
								capMatch = true;
						} else if (devEntry.getCapabilityId().length() == 0 && devEntry.getExtendedCapabilityId().length() == 0)
							capMatch = true;
						String vendorCode = devEntry.getVendorId();
						String deviceCode = devEntry.getDeviceId();
						String classId = devEntry.getClassCode();
						if ((vendorId + "h").equalsIgnoreCase(vendorCode) && (deviceId + "h").equalsIgnoreCase(deviceCode)) {
							vdMatch = true;
						} 

						// Class code is a fallback used only when the entry has no vendor or
						// device; the entry's class code is a regex searched anywhere in the
						// caller's code plus h, so ^0C03 matches 0C0330h.
						if (!vdMatch && vendorCode.length() == 0 && deviceCode.length() == 0 && !StringUtils.isEmpty(classId)) {
							Pattern ccPattern = Pattern.compile(classId, Pattern.CASE_INSENSITIVE);
							Matcher ccMatcher = ccPattern.matcher(classCode+"h");
							if (ccMatcher.find()) {
								ccMatch = true;
							} //if
						}
						// An entry needs the capability test and one of the two identity tests.
						if (vdMatch || ccMatch) {
							if (capMatch)
								entries.add(devEntry);
						} //if
			} //if
		} //for
		
		return new ArrayList<ArborIndexEntry>(entries);
	} //findDeviceDecodes


	public List<ArborIndexEntry> findMemoryIODecodes(List<String> decodeOptionsList){
		List<ArborIndexEntry> files = new ArrayList<ArborIndexEntry>();
		for (ArborIndexEntry entry : entries_) {
			// Only the tag filter applies; no hardware identifiers are checked.
			if( (entry instanceof ArborMemoryIndexEntry) && (decodeOptionsList == null ||
				 StringUtils.isEmpty(entry.getTag()) || decodeOptionsList.contains(entry.getTag())) ){
					//if no option tag is set, do the process.
					files.add(entry);
			} //if
		} //for

		return files;
	} //findMemoryIODecodes



	public List<ArborIndexEntry> findMsrDecodes(String proc, String model, String family
			,List<String> decodeOptionsList) {
		List<ArborIndexEntry> files = new ArrayList<ArborIndexEntry>();
		for (ArborIndexEntry entry : entries_) {
			// Exact class comparison excludes subclasses such as ArborMsrSetIndexEntry, which
			// findMsrSets handles instead.
			if (entry.getClass().equals(ArborMsrIndexEntry.class)) {
				if(decodeOptionsList == null || StringUtils.isEmpty(entry.getTag()) ||
				  decodeOptionsList.contains(entry.getTag())) {
					boolean procMatch = false, modelMatch = false, familyMatch = false;
					// Stored proc, model and family are regexes compiled on each call and must
					// match the whole input, ignoring case; the entry's wildcard setters let an
					// unset model or family match any hex value ending in h.
					Pattern procP = Pattern.compile(((ArborMsrIndexEntry)entry).getProc(), 
													Pattern.CASE_INSENSITIVE);
					Matcher procM = procP.matcher(proc);
					Pattern modelP = Pattern.compile(((ArborMsrIndexEntry)entry).getModel(), 
													 Pattern.CASE_INSENSITIVE);
					Matcher modelM = modelP.matcher(model);
					Pattern familyP = Pattern.compile(((ArborMsrIndexEntry)entry).getFamily(), 
													  Pattern.CASE_INSENSITIVE);
					Matcher familyM = familyP.matcher(family);
					if (procM.matches())
						procMatch = true;
					if (modelM.matches())
						modelMatch = true;
					if (familyM.matches())
						familyMatch = true;
					if (procMatch && modelMatch && familyMatch)
						files.add(entry);
				} //if
			} //if
		} //for

		return files;
	} //findMsrDecodes


	public List<ArborIndexEntry> findCpuIdDecodes(String proc, String model, String family
			,List<String> decodeOptionsList) {
		List<ArborIndexEntry> files = new ArrayList<ArborIndexEntry>();
		for (ArborIndexEntry entry : entries_) {
			// Same matching and tag rules as findMsrDecodes, applied to CPUID entries.
			if (entry.getClass().equals(ArborCpuIdIndexEntry.class)) {
				if(decodeOptionsList == null || StringUtils.isEmpty(entry.getTag()) ||
				  decodeOptionsList.contains(entry.getTag())) {
					boolean procMatch = false, modelMatch = false, familyMatch = false;
					Pattern procP = Pattern.compile(((ArborCpuIdIndexEntry)entry).getProc(), 
													Pattern.CASE_INSENSITIVE);
					Matcher procM = procP.matcher(proc);
					Pattern modelP = Pattern.compile(((ArborCpuIdIndexEntry)entry).getModel(), 
													 Pattern.CASE_INSENSITIVE);
					Matcher modelM = modelP.matcher(model);
					Pattern familyP = Pattern.compile(((ArborCpuIdIndexEntry)entry).getFamily(), 
													  Pattern.CASE_INSENSITIVE);
					Matcher familyM = familyP.matcher(family);
					if (procM.matches())
						procMatch = true;
					if (modelM.matches())
						modelMatch = true;
					if (familyM.matches())
						familyMatch = true;
					if (procMatch && modelMatch && familyMatch)
						files.add(entry);
				} //if
			} //if
		} //for

		return files;
	} //findCpuIdDecodes



	/**
	 * Parameter order is proc, family, model. Unlike the decode lookups there is no tag filter,
	 * and find() accepts a pattern anywhere in the input, so a stored model 6 matches 16h.
	 */
	public List<ArborIndexEntry> findMsrSets(String proc, String family, String model) {
		List<ArborIndexEntry> files = new ArrayList<ArborIndexEntry>();
		for (ArborIndexEntry entry : entries_) {
			if (entry.getClass().equals(ArborMsrSetIndexEntry.class)) {
				boolean procMatch = false, modelMatch = false, familyMatch = false;
				Pattern procP = Pattern.compile(((ArborMsrSetIndexEntry)entry).getProc(), 
												Pattern.CASE_INSENSITIVE);
				Matcher procM = procP.matcher(proc);
				Pattern modelP = Pattern.compile(((ArborMsrSetIndexEntry)entry).getModel(), 
												 Pattern.CASE_INSENSITIVE);
				Matcher modelM = modelP.matcher(model);
				Pattern familyP = Pattern.compile(((ArborMsrSetIndexEntry)entry).getFamily(), 
												  Pattern.CASE_INSENSITIVE);
				Matcher familyM = familyP.matcher(family);
				if (procM.find())
					procMatch = true;
				if (modelM.find())
					modelMatch = true;
				if (familyM.find())
					familyMatch = true;
				if (procMatch && modelMatch && familyMatch)
					files.add(entry);
			} //if
		} //for

		return files;
	}	//findMsrSets

	/**
	 * Returns every MSR-set entry without testing any identifiers.
	 */
	public List<ArborIndexEntry> findMsrSets() {
		List<ArborIndexEntry> returnEntries = new ArrayList<ArborIndexEntry>();
		for (ArborIndexEntry entry : entries_) {
			if (entry.getClass().equals(ArborMsrSetIndexEntry.class)) {
				returnEntries.add(entry);
			} //if
		} //for

		return returnEntries;
	}	//findMsrSets


	/**
	 * Same substring matching as findMsrSets, applied to processor entries.
	 */
	public List<ArborIndexEntry> findProcessors(String proc, String family, String model) {
		List<ArborIndexEntry> files = new ArrayList<ArborIndexEntry>();
		for (ArborIndexEntry entry : entries_) {
			if (entry.getClass().equals(ArborProcessorIndexEntry.class)) {
				boolean procMatch = false, modelMatch = false, familyMatch = false;
				Pattern procP = Pattern.compile(((ArborProcessorIndexEntry)entry).getProc(), 
												Pattern.CASE_INSENSITIVE);
				Matcher procM = procP.matcher(proc);
				Pattern modelP = Pattern.compile(((ArborProcessorIndexEntry)entry).getModel(), 
												 Pattern.CASE_INSENSITIVE);
				Matcher modelM = modelP.matcher(model);
				Pattern familyP = Pattern.compile(((ArborProcessorIndexEntry)entry).getFamily(), 
												  Pattern.CASE_INSENSITIVE);
				Matcher familyM = familyP.matcher(family);
				if (procM.find())
					procMatch = true;
				if (modelM.find())
					modelMatch = true;
				if (familyM.find())
					familyMatch = true;
				if (procMatch && modelMatch && familyMatch)
					files.add(entry);
			} //if
		} //for

		return files;
	}	//findProcessors

	public List<ArborIndexEntry> findProcessors() {
		List<ArborIndexEntry> returnEntries = new ArrayList<ArborIndexEntry>();
		for (ArborIndexEntry entry : entries_) {
			if (entry.getClass().equals(ArborProcessorIndexEntry.class)) {
				returnEntries.add(entry);
			} //if
		} //for

		return returnEntries;
	}	//findProcessors




	/**
	 * Returns the first entry whose file name and path both equal the arguments ignoring case, or
	 * null if none does.
	 */
	public ArborIndexEntry findEntry(String dFile, String dPath) {
		for (ArborIndexEntry entry : entries_) {
			if(entry.getFileName().equalsIgnoreCase(dFile) && entry.getFilePath().equalsIgnoreCase(dPath))
 				return entry;
		}

		return null;
	} //findEntry

} //class ArborIndex
