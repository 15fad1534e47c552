/*
 * Accepts regular files whose names end in the MSR reference suffixes.
 */
package com.rentalor.arbor.dao;

import java.io.File;
import java.io.FileFilter;

/**
 * MSR reference file filter implementation.
 */
public class MSRReferenceFileFilter implements FileFilter {

	/* (non-Javadoc)
	 * @see java.io.FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(File f) {
		// Matching ignores case; the second suffix has no dot, so any name ending in "arbref"
		// passes.
		return (f!=null &&
				f.isFile() && 
				(f.getName().toLowerCase().endsWith(".arbmsr") || f.getName().toLowerCase().endsWith("arbref")
				));
	}
	
}
