package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * A device of a PCI vendor: its hex id (upper case) and name.
 */
public class PCIVendorDevice implements Serializable {
	protected String id;
	protected String name;

	public PCIVendorDevice(String id, String name) {
		// Upper-cased so getDeviceById finds "a0b1" and "A0B1" alike; a null id throws.
		this.id = id.toUpperCase();
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
