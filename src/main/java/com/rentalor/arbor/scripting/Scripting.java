package com.rentalor.arbor.scripting;

import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.BaseDevice;
import com.rentalor.arbor.domain.CapabilityPointer;
import com.rentalor.arbor.domain.PCIDevice;
import com.rentalor.arbor.utils.ArborBaseTool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for providing all the logic that the scripting
 * module should have access to. It is the duty of this class to provide a
 * simple set of APIs that should be able to perform all the scripting tasks
 * that we would want 3 Party scripts to run.
 *
 */
public class Scripting {
	
	static Log log = LogFactory.getLog(Scripting.class);

	/** This should be the only variable LOCAL to this class
	 *  All other variables or data should be passed into the functions documented below.
	 *  Never set local non final variables in this class that are to be accessed directly
	 *  by the scripting module.
	 *  
	 *  All state can be saved inside the scripting module itself.
	 */
	protected List<ArborCheckResult> checkResults = new ArrayList<ArborCheckResult>();

	/**
	 * Every device in the system's PCI list is cast to PCIDevice, so any other BaseDevice subtype
	 * throws ClassCastException. Order follows the system list.
	 */
	public List<PCIDevice> getDeviceList(ArborSystem system) {
		
		List<PCIDevice> returnList = new ArrayList<PCIDevice>();

		for (BaseDevice device : system.getPci().getDevices()) {
			
			returnList.add((PCIDevice) device);
		}
		
		return returnList;
	}

	
	/**
	 * Results accumulate for the lifetime of this instance; ScriptingService reads them back after
	 * the script has run.
	 */
	public void addResult(ArborCheckResult result) {
		this.checkResults.add(result);
	}

	public List<ArborCheckResult> getCheckResults() {
		return this.checkResults;
	}


	/**
	 * Retrieves a value out of a given header bdf.
	 * @param bdf
	 * @param registerStart
	 * @param registerStop
	 * @param fieldStart
	 * @param fieldStop
	 * @return
	 */
	public Long getHeaderFieldValue(PCIDevice bdf, Integer registerStart, Integer registerStop, Integer fieldStart, Integer fieldStop) {

		// Header fields are read at base offset 0, which makes this the same call as
		// getRawFieldValue.
		return bdf.getRegisterAndField(registerStart, registerStop, fieldStart, fieldStop, 0);
	}

	/**
	 * Retrieves a value out of a given device bdf.
	 * @param bdf
	 * @param registerStart
	 * @param registerStop
	 * @param fieldStart
	 * @param fieldStop
	 * @return
	 */
	public Long getRawFieldValue(PCIDevice bdf, Integer registerStart, Integer registerStop, Integer fieldStart, Integer fieldStop) {
		
		return bdf.getRegisterAndField(registerStart, registerStop, fieldStart, fieldStop, 0);
	}
	
	/**
	 * Retrieves a value out of a given a device bdf and a capability.
	 * @param bdf
	 * @param registerStart
	 * @param registerStop
	 * @param fieldStart
	 * @param fieldStop
	 * @param cp
	 * @return
	 */
	public Long getCapabilityFieldValue(PCIDevice bdf, Integer registerStart, Integer registerStop, Integer fieldStart, Integer fieldStop, CapabilityPointer cp) {

		// A null pointer returns null instead of reading at offset 0, so scripts must check before
		// unboxing the result.
		if(cp != null) {
			
			return bdf.getRegisterAndField(registerStart, registerStop, fieldStart, fieldStop, cp.getAddress());
		}

		return null;
	}
	
	/**
	 * Retrieves a value out of a given a device bdf and an extended capability.
	 * @param bdf
	 * @param registerStart
	 * @param registerStop
	 * @param fieldStart
	 * @param fieldStop
	 * @param cp
	 * @return
	 */
	public Long getExtendedCapabilityFieldValue(PCIDevice bdf, Integer registerStart, Integer registerStop, Integer fieldStart, Integer fieldStop, CapabilityPointer cp) {

		// Same read as getCapabilityFieldValue; the extended pointer's address is the base offset.
		if(cp != null) {
			
			return bdf.getRegisterAndField(registerStart, registerStop, fieldStart, fieldStop, cp.getAddress());
		}

		return null;
	}

	/**
	 * Returns true if a capability exists, false otherwise.
	 * @param bdf
	 * @param capId
	 * @return
	 */
	public Boolean hasCapability(PCIDevice bdf, String capId) {

		// Absence is reported as a null pointer; the ID string is passed through unchanged.
		CapabilityPointer cp = bdf.getCapability(capId);

		return cp != null;
	}

	/**
	 * Returns the capability pointer structure for a given capability ID
	 * or null if it does not exist.
	 * @param bdf
	 * @param capId
	 * @return
	 */
	public CapabilityPointer getCapability(PCIDevice bdf, String capId) {

		return bdf.getCapability(capId);
	}

	/**
	 * Returns true if an extended capability exists, false otherwise.
	 * @param bdf
	 * @param eCapId
	 * @return
	 */
	public Boolean hasExtendedCapability(PCIDevice bdf, String eCapId) {

		CapabilityPointer cp = bdf.getExtendedCapability(eCapId);

		return cp != null;
	}

	/**
	 * Returns the capability pointer structure for a given extended capability ID
	 * or null if it does not exist.
	 * @param bdf
	 * @param eCapId
	 * @return
	 */
	public CapabilityPointer getExtendedCapability(PCIDevice bdf, String eCapId) {

		return bdf.getExtendedCapability(eCapId);
	}

	/**
	 * Does the provided Vendor ID and Device ID exist?
	 * @param system
	 * @param vendorCode
	 * @param deviceCode
	 * @return
	 */
	public Boolean doesVidDidExist(ArborSystem system, String vendorCode, String deviceCode) {

		for (BaseDevice device : system.getPci().getDevices()) {
			
			PCIDevice pciDevice = (PCIDevice) device;

			// Both IDs compare case-insensitively, so "ABCD" matches "abcd". The first match
			// returns; a device with a null vendor or vendor device throws NullPointerException.
			if (pciDevice.getVendorDevice().getId().equalsIgnoreCase(deviceCode) && pciDevice.getVendor().getId().equalsIgnoreCase(vendorCode)) {
				
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list of Base Device Structures that match a given capability.
	 * @param system
	 * @param capId
	 * @return
	 */
	public List<PCIDevice> getDevicesByCapability(ArborSystem system, String capId) {

		List<PCIDevice> listOfDevice = new ArrayList<PCIDevice>();
		
		for (BaseDevice device : system.getPci().getDevices()) {
			
			PCIDevice pciDevice = (PCIDevice) device;
			
			if(pciDevice.getCapability(capId) != null) {
				
				listOfDevice.add(pciDevice);
			}
		}

		return listOfDevice;
	}

	/**
	 * Returns a list of Base Device Structures that match a given extended capability.
	 * @param system
	 * @param eCapId
	 * @return
	 */
	public List<PCIDevice> getDevicesByExtendedCapability(ArborSystem system, String eCapId) {

		List<PCIDevice> listOfDevice = new ArrayList<PCIDevice>();

		for (BaseDevice device : system.getPci().getDevices()) {
			
			PCIDevice pciDevice = (PCIDevice) device;
			
			if(pciDevice.getExtendedCapability(eCapId) != null) {
				
				listOfDevice.add(pciDevice);
			}
		}

		return listOfDevice;
	}

	/**
	 * Returns a list of BDF Structures that are children of the parent device provided.
	 * @param system
	 * @param parentDevice
	 * @param recursive
	 * @return
	 */
	public List<PCIDevice> getChildDevices(ArborSystem system, PCIDevice parentDevice, Boolean recursive) {

		// Scans every device, so cost grows with the size of the PCI list.
		List<PCIDevice> listOfDevice = new ArrayList<PCIDevice>();

		// Header type "0" is a PCI endpoint with no secondary bus, so it cannot have children;
		// return empty before scanning.
		if (parentDevice.getHeaderType().equals("0")) {
			
			return listOfDevice;
		}

		for (BaseDevice device : system.getPci().getDevices()) {
			
			PCIDevice pciDevice = (PCIDevice) device;
			
			if (isChildOf(parentDevice, pciDevice, recursive)) {
				
				listOfDevice.add(pciDevice);
			}
		}

		return (listOfDevice);

	}

	/**
	 * Is the given device a child of the parent device whose header is passed in?
	 * @param parent
	 * @param testBdf
	 * @param considerNestedSubordinate
	 * @return
	 */
	public Boolean isChildOf(PCIDevice parent, PCIDevice testBdf, Boolean considerNestedSubordinate) {

		// Endpoints never have children. A null considerNestedSubordinate throws
		// NullPointerException when unboxed below.
		if (parent.getHeaderType().equals("0")) {
			
			return (false);
		}

		// Nested mode accepts any bus in the inclusive range secondary to subordinate: with
		// secondary 2 and subordinate 5, buses 2 through 5 match. Direct mode accepts only bus 2.
		if (considerNestedSubordinate) {
			
			// PCI bus numbers run 0 to 255 and fit in a short, so narrowing does not change the
			// comparison.
			if (parent.getSecondaryBusNumber().shortValue() <= testBdf.getBus().shortValue() && parent.getSubordinateBusNumber().shortValue() >= testBdf.getBus().shortValue()) {
				
				return true;
			}
		}
		else {

			if (parent.getSecondaryBusNumber().shortValue() == testBdf.getBus().shortValue()) {
				
				return true;
			}
		}

		return false;
	}

	/**
	 * Creates a ArborCheckResult object that provides a basic information for results 
	 * from a PCI check.
	 * @return
	 */
	public ArborCheckResult newPciResult() {

		// Each factory returns a new result carrying only its type; it is not recorded until
		// passed to addResult.
		ArborCheckResult result = new ArborCheckResult();
		result.setType(ArborCheckResult.TYPE_PCI);
		return result;
	}

	/**
	 * Creates a ArborCheckResult object that provides a basic information for results 
	 * from a Memory check.
	 * @return
	 */
	public ArborCheckResult newMemoryResult() {

		ArborCheckResult result = new ArborCheckResult();
		result.setType(ArborCheckResult.TYPE_MEMORY);
		return result;
	}
	
	/**
	 * Creates a ArborCheckResult object that provides a basic information for results 
	 * from an NVMe check.
	 * @return
	 */
	public ArborCheckResult newNvmeResult() {

		ArborCheckResult result = new ArborCheckResult();
		result.setType(ArborCheckResult.TYPE_NVME);
		return result;
	}
	
	/**
	 * Creates a ArborCheckResult object that provides a basic information for results 
	 * from an AHCI check.
	 * @return
	 */
	public ArborCheckResult newAhciResult() {

		ArborCheckResult result = new ArborCheckResult();
		result.setType(ArborCheckResult.TYPE_AHCI);
		return result;
	}
	
	/**
	 * Creates a ArborCheckResult object that provides a basic information for results 
	 * from an xHCI check.
	 * @return
	 */
	public ArborCheckResult newXhciResult() {

		ArborCheckResult result = new ArborCheckResult();
		result.setType(ArborCheckResult.TYPE_XHCI);
		return result;
	}
	
	/**
	 * Returns an empty check result so the state can be maintained for future checks.
	 * @return
	 */
	public ArborCheckResult getEmptyIoResult() {
		
		// A new IO-typed result on every call; nothing is shared between calls.
		ArborCheckResult result = new ArborCheckResult();
		result.setType(ArborCheckResult.TYPE_IO);
		return result;
	}


	/**
	 * Converts a long value into the normal Arbor style format for hex.
	 * @param longInput
	 * @param firstCharacter
	 * @param precision
	 * @return
	 */
	public String toHex(Long longInput, String firstCharacter, Integer precision) {
		
	    ArborBaseTool tool = new ArborBaseTool();
	    // precision is unboxed, so a null precision throws NullPointerException.
	    return tool.getHex(longInput, firstCharacter, precision.intValue());
	}
	
	public String toHexType3(BigInteger bigIntegerInput) {
		String stringInput;
		ArborBaseTool tool = new ArborBaseTool();
		// Hex digits are formatted, suffixed with "h", then stripped of leading zeros: if
		// formatting yields "00ab", the result is "abh".
		stringInput = bigIntegerInput.toString(16);
		stringInput= tool.formatRegisterHexType2(stringInput).concat("h");
		return (stringInput.replaceFirst("^0+(?!$)", ""));
	}
	
	public String toHexType3(Long longInput) {
		String stringInput;
		ArborBaseTool tool = new ArborBaseTool();
		// Negative values give two's-complement digits, so -1 becomes sixteen f's. Unlike the
		// BigInteger overload, no "h" suffix is added.
		stringInput = Long.toHexString(longInput);
		stringInput = tool.formatRegisterHexType2(stringInput);
		
		// The lookahead stops the match from taking the last character, so "000" becomes "0"
		// rather than an empty string.
		return (stringInput.replaceFirst("^0+(?!$)", ""));
	}
	
	/**
	 * Instead of using System.out.println, use this function so that it
	 * doesn't get lost.
	 * 
	 * @param message
	 */
	public void debug(String message) {
		
		// Output appears only when this logger is enabled at debug level.
		log.debug(message);
	}
}
