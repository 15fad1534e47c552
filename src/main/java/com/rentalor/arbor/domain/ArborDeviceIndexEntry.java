/*
 * Index entry that records which devices a file applies to, by vendor, device, class code,
 * capability and extended capability ids, plus pci and memoryio flags. Equality and hashing cover
 * those seven match values only, not the file path and name passed to the constructor. Two entries
 * from different files with the same values are therefore equal and collapse into one as a
 * hash-set member or map key. The class-code setter replaces a missing or "*" value with a hex
 * wildcard pattern; the other ids are stored as given.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.Validator;

import java.io.Serializable;
import java.util.Objects;

public class ArborDeviceIndexEntry
extends ArborIndexEntry
implements Serializable
{
	protected String vendorId;
	protected String deviceId;
	protected String classCode;
	protected String capabilityId;
	protected String extendedCapabilityId;
	protected boolean pci = false;
	protected boolean memoryio = false;
	
	public ArborDeviceIndexEntry(String filePath, String fileName)
	{
		super (filePath, fileName);
	}
	
    /**
     * Combines the seven match fields by multiplying by 73, starting from 5, with null ids hashing
     * as 0 through Objects.hashCode. This keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 73 * hash + Objects.hashCode(this.vendorId);
        hash = 73 * hash + Objects.hashCode(this.deviceId);
        hash = 73 * hash + Objects.hashCode(this.classCode);
        hash = 73 * hash + Objects.hashCode(this.capabilityId);
        hash = 73 * hash + Objects.hashCode(this.extendedCapabilityId);
        hash = 73 * hash + (this.pci ? 1 : 0);
        hash = 73 * hash + (this.memoryio ? 1 : 0);
        return hash;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain
     * ArborDeviceIndexEntry. Ids are compared null-safely and case-sensitively with
     * Objects.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ArborDeviceIndexEntry other = (ArborDeviceIndexEntry) obj;
        if (!Objects.equals(this.vendorId, other.vendorId)) {
            return false;
        }
        if (!Objects.equals(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!Objects.equals(this.classCode, other.classCode)) {
            return false;
        }
        if (!Objects.equals(this.capabilityId, other.capabilityId)) {
            return false;
        }
        if (!Objects.equals(this.extendedCapabilityId, other.extendedCapabilityId)) {
            return false;
        }
        if (this.pci != other.pci) {
            return false;
        }
        if (this.memoryio != other.memoryio) {
            return false;
        }
        return true;
    }

	
	public void setVendorId(String vendorId)
	{
		this.vendorId = vendorId;
	}
	public String getVendorId()
	{
		return vendorId;
	}
	
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	public String getDeviceId()
	{
		return deviceId;
	}
	
	public void setClassCode(String classCode)
	{
		// A null, empty or "*" value is stored as "[0-9A-Fa-f]*h", meaning hex digits followed by
		// h. The wildcard then takes part in equals and hashCode like any other class code.
		this.classCode = Validator.isNullOrEmpty(classCode) 
				|| "*".equalsIgnoreCase(classCode) 
                ? "[0-9A-Fa-f]*h" : classCode;
	}
	public String getClassCode()
	{
		return classCode;
	}
	
	public void setCapabilityId(String capabilityId)
	{
		this.capabilityId = capabilityId;
	}
	public String getCapabilityId()
	{
		return capabilityId;
	}
	
	public void setExtendedCapabilityId(String extendedCapabilityId)
	{
		this.extendedCapabilityId = extendedCapabilityId;
	}
	public String getExtendedCapabilityId()
	{
		return extendedCapabilityId;
	}
	
	/*
	 *  Pci settings
	 */
	public void setPci(boolean pci)
	{
		this.pci = pci;
	}
	public boolean getPci()
	{
		return pci;
	}
	public void setMemoryio(boolean memoryio)
	{
		this.memoryio = memoryio;
	}
	public boolean getMemoryio()
	{
		return memoryio;
	}
	
	@Override
	public String toString() 
    {
        StringBuilder buf = new StringBuilder();
        buf.append("filePath = ").append(getFilePath()).append(": ");
        buf.append("fileName = ").append(getFileName()).append(": ");
        buf.append("vendorId = ").append(getVendorId()).append(": ");
        buf.append("deviceId = ").append(getDeviceId()).append(": ");
        buf.append("cap = ").append(getCapabilityId()).append(": ");
        buf.append("ecap = ").append(getExtendedCapabilityId()).append(": ");
        buf.append("classcode = ").append(getClassCode());
        
        return buf.toString();
    }

}
