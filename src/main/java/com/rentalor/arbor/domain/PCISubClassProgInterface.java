package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * The PCISubClassProgInterface represents the Subclass and
 * Programming Interface combination associated with a PCI Class.
 **/
public class PCISubClassProgInterface implements Serializable {
	protected String subClassId;
	protected String progInterfaceId;
	protected String meaning;
	protected String abbreviation;
	
	public PCISubClassProgInterface(String subClassId, 
			String progInterfaceId, String meaning, String abbreviation) {
		// Sub-class is upper-cased but the programming interface is kept as given; PCIClass builds
		// its keys from both exactly as stored.
		this.subClassId = subClassId.toUpperCase();
		this.progInterfaceId = progInterfaceId;
		this.meaning = meaning;
		this.abbreviation = abbreviation;
	}

	/**
	 * Retrieves the Sub-class hex byte value.
	 * Correct format looks like this: <code>04</code>
	 */
	public String getSubClassId() {
		return this.subClassId;
	}

	/**
	 * Retrieves the Programming Interface hex byte value.
	 * Correct format looks like this: <code>03</code>
	 */
	public String getProgInterfaceId() {
		return this.progInterfaceId;
	}

	/**
	 * Retrieves the description of the sub class / 
	 * programming interface.
	 * A valid example is: <code>PCI Audio device</code>.
	 */
	public String getMeaning() {
		return this.meaning;
	}

	/**
	 * Retrieves the description of the sub class / 
	 * programming interface in a <code>abbreviated</code>
	 * form. 
	 */
	public String getAbbreviation() {
		return this.abbreviation;
	}
	
	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
}
