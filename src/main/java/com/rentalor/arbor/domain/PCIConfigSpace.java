package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PCIConfigSpace class represents the PCI Configuration Space object.
 * 
 * Configuration Space knows about:
 * <li>PCI Configuration Headers</li>
 * <li>PCI Capabilities</li>
 * <li>PCI Extended Capabilities</li>
 * <li>PCI Glossary Entries</li>
 * <li>PCI Check Rules</li>
 * <li>PCI Scripts</li>
 **/
public class PCIConfigSpace implements Serializable {
	protected ArborGlossary glossary = new ArborGlossary();
	protected ArborCheckRuleSet checkRuleSet = new ArborCheckRuleSet();
	protected ArborScriptSet scriptSet = new ArborScriptSet();
	protected List<DecodeDescriptor> headerList = new ArrayList<DecodeDescriptor>();
	protected List<DecodeDescriptor> capabilityList = new ArrayList<DecodeDescriptor>();
	protected List<DecodeDescriptor> extendedCapabilityList = new ArrayList<DecodeDescriptor>();
	protected Map<String, DecodeDescriptor> headerMap = new HashMap<String, DecodeDescriptor>();
	protected Map<String, DecodeDescriptor> capabilityMap = new HashMap<String, DecodeDescriptor>();
	protected Map<String, DecodeDescriptor> extendedCapabilityMap = new HashMap<String, DecodeDescriptor>();

	/**
	 * Adds an ArborGlossaryEntry to the glossary.
	 */
	public void addGlossaryEntry(ArborGlossaryEntry entry) {
		glossary.addEntry(entry);
	}

	/**
	 * Adds an ArborCheckRule to the check rule set.
	 */
	public void addCheck(ArborCheckRule checkRule) {
		checkRuleSet.addCheck(checkRule);
	}

	/**
	 * Adds an ArborScript to the script set.
	 */
	public void addScript(ArborScript script) {
		scriptSet.addScript(script);
	}

	/**
	 * Adds a header DecodeDescriptor to the list and map.
	 */
	public void addPCIHeader(DecodeDescriptor header) {
		headerList.add(header);
		// A repeated header id replaces the map entry while the list keeps both descriptors.
		headerMap.put(header.getId(), header);
	}

	/**
	 * Returns a DecodeDescriptor header object given its id.
	 * Null otherwise.
	 */
	public DecodeDescriptor getPCIHeader(String id) {
		if (headerMap.containsKey(id)) {
			return headerMap.get(id);
		} else {
			return null;
		}
	}

	/**
	 * Gets the ArborGlossary object.
	 * @see ArborGlossary
	 */
	public ArborGlossary getGlossary() {
		return glossary;
	}

	/**
	 * Gets the list of Arbor Analysis Scripts
	 * @see ArborScriptSet
	 */
	public ArborScriptSet getScriptSet() {
		return scriptSet;
	}

	/**
	 * Gets the ArborCheckRuleSet object
	 * @see ArborCheckRuleSet
	 */
	public ArborCheckRuleSet getCheckRuleSet() {
		return checkRuleSet;
	}

	/**
	 * Adds a capability DecodeDescriptor to the list and map.
	 */
	public void addPCICapability(DecodeDescriptor capability) {
		capabilityList.add(capability);
		capabilityMap.put(capability.getId(), capability);
	}

	/**
	 * Gets a reference a DecodeDescriptor object for the
	 * supplied id of the capability requested.
	 * Falls back to the "FF" capability if the id is not defined.
	 */
	public DecodeDescriptor getPCICapability(String id) {
		if (capabilityMap.containsKey(id)) {
			return capabilityMap.get(id);
		} else {
			// On a miss the lookup does not fail: it logs and returns the "FF" descriptor, which
			// is itself null if no capability with that id was added.
			System.out.println("Could not retrieve capability with id of '"
					+ id + "'");
			return capabilityMap.get("FF");
		}
	}

	/**
	 * Adds an extended capability DecodeDescriptor to the list and map.
	 */
	public void addPCIExtendedCapability(DecodeDescriptor extendedCapability) {
		extendedCapabilityList.add(extendedCapability);
		// A repeated id replaces the map entry; the list keeps every descriptor in insertion
		// order.
		extendedCapabilityMap.put(extendedCapability.getId(),
				extendedCapability);
	}

	/**
	 * Gets a reference a DecodeDescriptor object for the
	 * supplied id of the extended capability requested.
	 * Falls back to the "FFFF" extended capability if the id is not defined.
	 */
	public DecodeDescriptor getPCIExtendedCapability(String id) {
		if (extendedCapabilityMap.containsKey(id)) {
			return extendedCapabilityMap.get(id);
		} else {
			// Same fallback as for capabilities, using "FFFF"; callers still get null if that
			// entry was never added.
			System.out.println("Could not retrieve ecapability with id of '"
					+ id + "'");
			return extendedCapabilityMap.get("FFFF");
		}
	}

	/**
	 * Retrieves the list of header DecodeDescriptors.
	 * @see DecodeDescriptor
	 */
	public List<DecodeDescriptor> getHeaderList() {
		// The live list is returned, so changes by the caller also change this object.
		return headerList;
	}

	/**
	 * Retrieves the list of Capability DecodeDescriptors.
	 * @see DecodeDescriptor
	 */
	public List<DecodeDescriptor> getCapabilityList() {
		return capabilityList;
	}

	/**
	 * Retrieves the list of Extended Capability DecodeDescriptors.
	 * @see DecodeDescriptor
	 */
	public List<DecodeDescriptor> getExtendedCapabilityList() {
		return extendedCapabilityList;
	}
}
