/*
 * Adds one PCI device to the message list and status inherited from MessageResponse.
 */
package com.rentalor.arbor.response;

import com.rentalor.arbor.domain.PCIDevice;

public class ParsePciResponse extends MessageResponse {

	protected PCIDevice pciDevice;

	public PCIDevice getPciDevice() {

		return pciDevice;
	}

	public void setPciDevice(PCIDevice pciDevice) {

		this.pciDevice = pciDevice;
	}

}
