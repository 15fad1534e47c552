package com.rentalor.arbor.dao;

import java.io.File;
import java.io.FileFilter;

/**
 * This class represents a file filter from which only arbor decode definition files (those that end with .arbdec) will be loaded.
 */
public class ArborDecodeFileFilter implements FileFilter {
    /**
     * Returns <code>true</code> if and only if the name of the file ends with the '.arbdec' suffix and the file is not a directory.
     *
     * @param f The file in question.
     */
    @Override
    public boolean accept (File f) {
        // Null is rejected before isFile; the suffix test ignores letter case, so "DEC.ARBDEC" is
        // accepted too.
        return f != null && f.isFile() && f.getName().toLowerCase().endsWith(".arbdec");
    }
}
