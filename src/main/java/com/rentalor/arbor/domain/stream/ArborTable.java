/*
 * Holds a table as an ordered list of rows; setRows stores the caller's list itself, so later
 * edits to it show here.
 */
package com.rentalor.arbor.domain.stream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArborTable extends StreamNode implements Serializable {

	protected List<ArborRow> rows = new ArrayList<ArborRow>();

	public List<ArborRow> getRows() {
		return rows;
	}

	public void setRows(List<ArborRow> rows) {
		this.rows = rows;
	}

}
