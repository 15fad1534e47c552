package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * Index entry of a memory or I/O decode file, matched by its tag.
 */
public class ArborMemoryIndexEntry extends ArborIndexEntry implements Serializable
{
	/**
	 * Adds no fields; only the type sets memory entries apart.
	 */
	public ArborMemoryIndexEntry(String filePath, String fileName)
	{
		super(filePath, fileName);
	}
}
