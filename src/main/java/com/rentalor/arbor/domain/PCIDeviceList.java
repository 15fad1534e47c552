/*
 * Reorders a flat PCIDevice list so devices behind a bridge follow it and record its id as their
 * parent id.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;

public class PCIDeviceList extends java.util.ArrayList implements Serializable {

	public PCIDeviceList() {
		super();
	}
	
	/**
	 * IMPORTANT: deviceList MUST be a flat list for this
	 * to work!! All the child devices must NOT be in this list.
	 */
	public void sortForTree() {
		new PCIDeviceTree(this);
	
		for (int i = 0; i < size(); i++) {
			PCIDevice child = null;
			PCIDevice dev = (PCIDevice) this.get(i);

			Short secBus = dev.getSecondaryBusNumber();
			ArrayList<Integer> idxList = getDeviceIndexListByBus(secBus);			
			if (idxList != null) {				
				// Only devices later than i are moved; each is removed and reinserted at k, the
				// slot after the last one placed, so children keep their found order.
				for (int j = 0, k = i; j < idxList.size(); j++) {
					if (idxList.get(j) > i) {
						child = (PCIDevice) this.remove((int) idxList.get(j));
						child.setParentId(dev.getId());
						k++;
						this.add(k, child);
					}
				}
			}
		}
	}
	
	private ArrayList<Integer> getDeviceIndexListByBus(Short bus) {
		// No secondary bus means no children: sortForTree gets null and skips the device.
		if (bus == null) {
			return null;
		}
		ArrayList<Integer> indexListByBus = new ArrayList<Integer>(size());
		for (int i = 0; i < size(); i++) {
			PCIDevice dev = (PCIDevice) this.get(i);
			if (dev.getBus().shortValue() == bus.shortValue()) {
				indexListByBus.add(i);
			}
			indexListByBus.trimToSize();
		}
		return indexListByBus;
	}

}
