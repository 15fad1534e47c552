/*
 * Holds one capability by id, type string and register address, and picks which version of its
 * decode descriptor fits a given device. Instances sort by address through compareTo. getVersion
 * needs setDescriptor called first; it walks the descriptor's versions in order, runs each
 * version's register-field and header-type tests against the device, and returns the first version
 * whose tests all pass.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public class CapabilityPointer implements Comparable, Serializable {
	Integer id;
	String type;
	Integer address;
	DecodeDescriptor descriptor;
	
	public CapabilityPointer(Integer id, String type, Integer address) {
		this.id = id;
		this.type = type;
		this.address = address;
	}

	/**
	 * Orders by address only, so two pointers at the same address compare as 0 even if id or type
	 * differ; the argument must be a CapabilityPointer or the cast throws.
	 */
	@Override
	public int compareTo(Object o) {
		if(((CapabilityPointer)o).getAddress() < address) return 1;
		if(((CapabilityPointer)o).getAddress() > address) return -1;
		return 0;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}
	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the address
	 */
	public Integer getAddress() {
		return address;
	}

	/**
	 * @return the descriptor
	 */
	public DecodeDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * @param descriptor the descriptor to set
	 */
	public void setDescriptor(DecodeDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	
	public ArborVersion getVersion(PCIDevice pciDevice) {
		for (ArborVersion version : descriptor.getArborVersions()) {
			// Three states: null means no test has been evaluated yet, true means every test so
			// far passed, false means one failed.
			Boolean isCurrentVersion = null;
			if (version.getTests().size() > 0) {
				for (ArborTest test : version.getTests()) {
					if(test.getTestTypeEnum().equals(ArborTest.TestTypeEnum.REGISTERFIELD)) {
						ArborRegisterFieldTest rftest = (ArborRegisterFieldTest)test;
						Integer address;
						if (rftest.getCapId() != null) {
							// A test that names a capability id reads its register relative to
							// that capability's offset on the device rather than this pointer's
							// address.
							address = pciDevice.getCapabilityOffset(rftest.getCapId());
						} else {
							address = this.getAddress();
						}
						Long regfield = pciDevice.getRegisterAndField(rftest.getRegisterStart(), rftest.getRegisterStop(),
								rftest.getFieldStart(), rftest.getFieldStop(), address);
						if (rftest.getBitMask() != null) {
							regfield = regfield & rftest.getBitMask();
						}
						// Passes on equality, or on inequality when notEqual is set; for example,
						// a test value of 2 with notEqual true passes for a read of 3.
						if ((!rftest.getNotEqual() && regfield.equals(rftest.getTestValue())) ||
							(rftest.getNotEqual() && !regfield.equals(rftest.getTestValue()))) {
							if (isCurrentVersion == null) {
								isCurrentVersion = true;
							} else {
								isCurrentVersion &= true;
							}
						} else {
							// One failing test rejects the whole version and skips its remaining
							// tests.
							isCurrentVersion = false;
							break;
						}
					} else if (test.getTestTypeEnum().equals(ArborTest.TestTypeEnum.HEADERTYPE)) {
						ArborHeaderTest htest = (ArborHeaderTest)test;
						if (htest.getValue().equals(pciDevice.getHeaderType())) {
							if (isCurrentVersion == null) {
								isCurrentVersion = true;
							} else {
								isCurrentVersion &= true;
							}
						} else {
							isCurrentVersion = false;
							break;
						}
					}
				}
				// A version whose tests are all of other types leaves isCurrentVersion null and is
				// never returned.
				if (isCurrentVersion != null && isCurrentVersion) return version;
			}
		}
		return null; // no valid version was found
	}
}
