/*
 * Index entry for MSR decodes that stores processor, model and family as case-insensitive regular
 * expressions, which ArborIndex matches against a CPU's identifiers.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.Validator;

import java.io.Serializable;

public class ArborMsrIndexEntry 
    extends ArborIndexEntry 
	implements Serializable {

	/**
	 * Null until the matching setter runs; the setter is what turns a blank or * into a wildcard.
	 */
	protected String proc_;
	protected String model_;

	protected String family_;

	public ArborMsrIndexEntry() {
		this("", "");
	} //ArborMsrIndexEntry

    public ArborMsrIndexEntry(String filePath, String fileName) {
        super(filePath, fileName);
    } //ArborMsrIndexEntry


	public String getProc() {
		return proc_;
	}
	
	public void setProc(String proc) {
		// Blank or * becomes (.)*, which matches any proc string, including an empty one.
		if( Validator.isNullOrEmpty(proc) || "*".equalsIgnoreCase(proc)) {
			proc_ = "(.)*";
		}else {
			proc_ = proc;
		}
	}

	public String getModel() {
		return model_;
	}

	public void setModel(String model) {
		if( Validator.isNullOrEmpty(model) || "*".equalsIgnoreCase(model) ) {
			// The wildcard accepts hex digits followed by h, e.g. 06h, and under case-insensitive
			// compilation also 06H.
			model_ = "[0-9A-Fa-f]*h";
		}else {
			model_ = model;
		}
	}

	public String getFamily() {
		return family_;
	}

	public void setFamily(String family) {
		if ( Validator.isNullOrEmpty(family) || "*".equalsIgnoreCase(family) ) {
			family_ = "[0-9A-Fa-f]*h";
		} else {
			family_ = family;
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("filePath = ").append(getFilePath()).append(": ");
		buf.append("fileName = ").append(getFileName()).append(": ");
		buf.append("proc = ").append(getProc()).append(": ");
		buf.append("model = ").append(getModel()).append(" :");
		buf.append("family = ").append(getFamily());
		return buf.toString();
	} //toString

} //class
