/*
 * Holds a timestamp and a PCI device list, and finds devices by id with a case-insensitive match.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArborSystemPCI implements Serializable {
	
	Long timestamp;
	List<BaseDevice>	devices;
	
	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public List<BaseDevice> getDevices() {
		return devices;
	}

	public void setDevices(List<BaseDevice> devices) {
		this.devices = devices;
	}

	// ---------------------------------------------------------------------------
	// methods to access data
	// ---------------------------------------------------------------------------
	public PCIDevice getDevice(String bdf) {
		
		// Linear scan that casts each entry to PCIDevice and returns the first whose id matches
		// bdf ignoring case, or null if none does.
		for (BaseDevice device : devices) {
			PCIDevice pciDevice = (PCIDevice)device;
			if (pciDevice.getId().equalsIgnoreCase(bdf))
				return pciDevice;
		}
		
		return null;
	}
	
	public List<PCIDevice> getDevices(String[] bdfToCompare) {
		List<PCIDevice> devices = new ArrayList<PCIDevice>();
		
		// Results follow the order of bdfToCompare; ids without a device are skipped, and a
		// repeated id adds the same device twice.
		for (int i=0; i<bdfToCompare.length; i++) {
			PCIDevice device = this.getDevice(bdfToCompare[i]);
			if (device != null)
				devices.add(device);
		}
		
		return devices;
	}
	
}
