/*
 * Adds four text fields for a processor to an index entry, which already holds a decode file's
 * location, tag, key and encryption flag. The processor fields start null and are filled only
 * through their setters.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * Index entry of a processor reference file: processor, family, model and display name.
 */
public class ArborProcessorIndexEntry extends ArborIndexEntry implements Serializable
{
	protected String proc;
	protected String family;
	protected String model;
	protected String name;

	public ArborProcessorIndexEntry(String filePath, String fileName)
	{
		// Only the path and the file name are taken here; tag, key, the encryption flag and the
		// processor fields are set afterwards.
		super(filePath, fileName);
	}

	public String getProc() { return proc; }
	public void setProc(String proc) { this.proc = proc; }
	public String getFamily() { return family; }
	public void setFamily(String family) { this.family = family; }
	public String getModel() { return model; }
	public void setModel(String model) { this.model = model; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
