package com.rentalor.arbor.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedList;
import java.util.List;

@JsonIgnoreProperties({ "deviceListByBus" })
public class PCIDeviceTree {
	private List<PCIDevice> configSpace = new LinkedList<PCIDevice>();
	private List<PCIDeviceTreeNode> roots = new LinkedList<PCIDeviceTreeNode>();

	// Removes the devices of host-bridge buses from the list into configSpace, so they never
	// become tree nodes. Only the first device at bus 0, device 0, function 0 is acted on; the
	// loop stops after it.
	private void pullOutConfigs(PCIDeviceList list) {
		int i = 0;
		while (i < list.size()) {
			PCIDevice dev = (PCIDevice) list.get(i);
			if (dev.getBus() == 0 && dev.getDevice() == 0 && dev.getFunction() == 0) {
				// we found a device 0 on bus 0. Now look for other buses.
				if ("8086".equals(dev.getVendorId())) {
					// intel
					// look for bus devices all the way up. We will limit to
					// 3 more.
					if (putBusInConfig(list, 63)) {
						// Buses 63, 127, 191 and 255 are checked in turn, and each stops the chain
						// when it is absent; 255 is tried only if 63, 127 and 191 are all present.
						if( putBusInConfig(list, 127) && putBusInConfig(list, 191)) {
							putBusInConfig(list, 255);
						}
					} else if (putBusInConfig(list, 127)) {
						putBusInConfig(list, 255);
					} else if (putBusInConfig(list, 255) && putBusInConfig(list, 254) && putBusInConfig(list, 253)) {
						putBusInConfig(list, 252);
					}
				} else if ("1002".equals(dev.getVendorId()) || "1022".equals(dev.getVendorId())) {
					// removes all devices from bus 0 that are numbered 24 to 31.
					for (short j = 24; j < 32; j++) {
						PCIDevice p = getDeviceByBusAndDevice((short)0, j, list);
						// Repeats because each call removes only one function of the device
						// number.
						while (p != null) {
							configSpace.add(p);
							p = getDeviceByBusAndDevice((short)0, j, list);
						}
					}
				}
				break;
			}
			i++;
		}
	}
	
	private boolean putBusInConfig(PCIDeviceList list, int busNumber) {
		boolean busPresent = false;
		for (int i = 0; i < list.size(); i++) {
			PCIDevice p = (PCIDevice) list.get(i);
			if (p.getBus() == busNumber) {
				busPresent = true;
				list.remove(p);
				// Steps back because the removal shifts the next device into index i.
				i--;
				configSpace.add(p);			
			}
		}
		return busPresent;
	}
	
	/**
	 * IMPORTANT: deviceList MUST be a flat list for this
	 * to work!! All the child devices must NOT be in this list.
	 */
	public PCIDeviceTree(PCIDeviceList deviceList) {
		// create a deviceList that we can remove devices from.
		PCIDeviceList tmp = new PCIDeviceList();
		tmp.addAll(deviceList);
		// take the Bus 0, Device 0 and Bus Contgiguous Device from
		// tmp and stick them in configSpace
		pullOutConfigs(tmp);
		while (tmp.size() > 0) {
			PCIDevice dev = (PCIDevice) tmp.get(0);
			// A device at bus 0, device 0, function 0 becomes a real root; any other first device
			// gets a dummy root for its own bus.
			if (dev.getBus() == 0 && dev.getDevice() == 0 && dev.getFunction() == 0) {
				// there should only be one tree on a server. At
				// least that's what we're starting with 
				PCIDeviceTreeNode rootNode = new PCIDeviceTreeNode(dev, null);
				roots.add(rootNode);
				tmp.remove(0);
				// there might be a couple on busses 0:0, 0:1, etc. process these.
				PCIDevice p = getDeviceByBus((short) 0, tmp);
				while (p != null) {
					// Other functions of device 0 on bus 0 hang directly under the root instead of
					// being expanded as bridges.
					if (p.getBus() == 0 && p.getDevice() == 0) {
						rootNode.addDevice(p);
						tmp.remove(p);
					} else {
						buildNode(p, rootNode, tmp);
					}
					p = getDeviceByBus((short) 0, tmp);
				}
			} else {
				// still making this assumption a flat device list is being passed in
				// create a dummy device.
				PCIDevice dummyRoot = new PCIDevice(dev.getBus(), -1, -1);
				// clear the register descriptors.
				int num = 4096;
				for (int i = 0; i < num; i++) {
					dummyRoot.setByte(i, "0");
				}
				PCIDeviceTreeNode rootNode = new PCIDeviceTreeNode(dummyRoot,
						null);
				roots.add(rootNode);

				PCIDevice p = getDeviceByBus(dev.getBus().shortValue(), tmp);
				// there are a couple on the same bus. process these
				while (p != null) {
					buildNode(p, rootNode, tmp);
					p = getDeviceByBus(dev.getBus().shortValue(), tmp);
				}
			}
		}
	}

	private PCIDeviceTreeNode buildNode(PCIDevice device,
			PCIDeviceTreeNode parent, PCIDeviceList list) {
		PCIDeviceTreeNode ret = new PCIDeviceTreeNode(device, parent);
		if (device.isPhysicalFunction()) {
			List<String> assocVfs = device.getAssociatedVirtualFunctions();
			if (assocVfs.size() > 0) {
				// this PF has VFs; they are looked up by id since they
				// may sit on a different bus.
				List<PCIDevice> vfs = getDevicesByIds(assocVfs, list);
				for (PCIDevice vf : vfs) {					
					buildNode(vf, ret, list);
				}
			}
		}
		// A bridge whose secondary bus equals its primary bus is not descended into; otherwise its
		// own bus would be searched again without end.
		if (device.getSecondaryBusNumber() != null
				&& device.getSecondaryBusNumber().shortValue() != device.getPrimaryBusNumber().shortValue()) {
			PCIDevice p = getDeviceByBus(device.getSecondaryBusNumber(), list);
			while (p != null) {
				buildNode(p, ret, list);
				p = getDeviceByBus(device.getSecondaryBusNumber(), list);
			}
		}
		parent.children.add(ret);
		// Devices are usually already removed by getDeviceByBus; this covers the root-level call
		// where the device may still be listed.
		list.remove(device);
		return ret;
	}

	private PCIDevice getDeviceByBus(Short bus, PCIDeviceList list) {
		if (bus == null) {
			return null;
		} else {
			for (int i = 0; i < list.size(); i++) {
				PCIDevice dev = (PCIDevice) list.get(i);
				if (dev.getBus().shortValue() == bus.shortValue()) {
					// Returns and removes the first match, so repeated calls walk through all
					// devices on the bus.
					list.remove(dev);
					return dev;
				}
			}
			return null;
		}
	}
	
	private PCIDevice getDeviceByBusAndDevice(Short bus, Short device, PCIDeviceList list) {
		if (bus == null) {
			return null;
		} else {
			for (int i = 0; i < list.size(); i++) {
				PCIDevice dev = (PCIDevice) list.get(i);
				if (dev.getBus().shortValue() == bus.shortValue() && dev.getDevice().shortValue() == device.shortValue()) {
					list.remove(dev);
					return dev;
				}
			}
			return null;
		}
	}
	
	private List<PCIDevice> getDevicesByIds(List<String> ids, PCIDeviceList list) {
		List<PCIDevice> res = new LinkedList<PCIDevice>();
		for(int i=0;i<list.size(); i++) {
			PCIDevice p = (PCIDevice) list.get(i);
			if (ids.contains(p.getId())) {
				list.remove(p);
				// Steps back so the element shifted into index i is not skipped.
				i--;
				res.add(p);
			}
		}
		return res;
	}
	
	public List<PCIDevice> getConfigSpace() {
		return this.configSpace;
	}
	public List<PCIDeviceTreeNode> getRoots() {
		return this.roots;
	}
}
