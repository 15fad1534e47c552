package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PCIClass class represents a PCI Class Code. These classes specify the
 * general functionality of the PCI function.
 * A PCIClass is composed of a list of PCISubClassProgInterface.
 * 
 * @see PCISubClassProgInterface
 **/
public class PCIClass implements Serializable {
	protected String id;
	protected String name;
	protected List<PCISubClassProgInterface> items = new ArrayList<PCISubClassProgInterface>();
	protected Map<String, PCISubClassProgInterface> map = new HashMap<String, PCISubClassProgInterface>();

	/**
	 * Adds a PCISubClassProgInterface object to the PCIClass,
	 * keyed by "subClassId.progInterfaceId".
	 */
	public void addPCISubClassProgInterface(PCISubClassProgInterface item) {
		items.add(item);
		// A later item with the same sub-class and programming interface replaces the earlier one
		// in the map, but both stay in the items list.
		map.put(item.getSubClassId() + "." + item.getProgInterfaceId(), item);
	}

	/**
	 * Retrieves an object of type PCISubClassProgInterface given the
	 * sub-class and programming interface codes. Returns null if
	 * the item doesn't exist.
	 */
	public PCISubClassProgInterface getPCISubClassProgInterface(
			String subClassId, String progInterfaceId) {
		// Sub-class ids are upper-cased on construction while programming interface ids are not,
		// so a lookup must pass the sub-class in upper case and the interface in the stored case.
		String key = subClassId + "." + progInterfaceId;
		if (map.containsKey(key)) {
			return map.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Creates a PCIClass; the id is stored in upper case.
	 */
	public PCIClass(String id, String name) {
		// Throws NullPointerException on a null id.
		this.id = id.toUpperCase();
		this.name = name;
	}

	/**
	 * Retrieves the hex String of the PCI Class Code.
	 * A valid example is: <code>01</code>
	 */
	public String getId() {
		return id;
	}

	/**
	 * Retrieves the String name of the PCI Class Code.
	 * A valid example is: <code>Mass storage controller</code>
	 */
	public String getName() {
		return name;
	}
}
