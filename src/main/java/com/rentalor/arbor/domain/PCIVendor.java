package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A PCI vendor (company) and the devices it makes, looked up by device id.
 */
public class PCIVendor implements Serializable {
	protected String id;
	protected String name;
	protected List<PCIVendorDevice> devices = new ArrayList<PCIVendorDevice>();
	protected Map<String, PCIVendorDevice> map = new HashMap<String, PCIVendorDevice>();

	public PCIVendor(String id, String name) {
		// Ids are upper-cased here and in lookups, so "ab12" and "AB12" match the same vendor. A
		// null id throws.
		this.id = id.toUpperCase();
		this.name = name;
	}

	public void addPCIVendorDevice(PCIVendorDevice device) {
		devices.add(device);
		// A second device with the same id replaces the first in the map, but both stay in the
		// list.
		map.put(device.getId(), device);
	}

	/**
	 * Returns null if the device doesn't exist; ids are stored in upper case.
	 */
	public PCIVendorDevice getDeviceById(String id) {
		return map.get(id.toUpperCase());
	}

	public List<PCIVendorDevice> getDevices() {
		return devices;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
