package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * Common base of the scan sections decoded through an index entry (MSR, CPUID): id, name,
 * description and the decode descriptor found for them.
 */
public abstract class DecodeDriven extends Base implements Serializable
{
	/**
	 * There is no constructor, so every field starts null until its setter runs, including the
	 * descriptor and the index entry.
	 */
	protected String id;
	protected String name;
	protected String description;
	protected DecodeDescriptor descriptor;
	protected ArborIndexEntry arborIndexEntry;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public DecodeDescriptor getDescriptor() { return descriptor; }
	public void setDescriptor(DecodeDescriptor descriptor) { this.descriptor = descriptor; }
	public ArborIndexEntry getArborIndexEntry() { return arborIndexEntry; }
	public void setArborIndexEntry(ArborIndexEntry arborIndexEntry) { this.arborIndexEntry = arborIndexEntry; }
}
