/*
 * Loads the current system and copies its PCI devices into a PCIDeviceList that the view reads
 * through getDeviceList(); mapping() only returns the success result.
 */
package com.rentalor.arbor.actions;

import com.rentalor.arbor.domain.BaseDevice;
import com.rentalor.arbor.domain.PCIDeviceList;

import java.util.List;

public class PCISysViewAction extends SysViewAction {
	
	protected PCIDeviceList deviceList;

	public PCIDeviceList getDeviceList() {
		return deviceList;
	}

	public String mapping() {
		return SUCCESS;
	}
	
	public String printDeviceList() {
		try{
			loadSystem();
			deviceList = new PCIDeviceList(); // deviceList holds the list of PCIDevices available in the system.
			List<BaseDevice> devices = system.getPci().getDevices();
			deviceList.addAll(devices);
			
		} catch (Exception ex) {
			// On failure the ERROR result is returned, with deviceList unset or only partly
			// filled.
			ex.printStackTrace();
			return ERROR;
		}
		return SUCCESS;
	}

}
