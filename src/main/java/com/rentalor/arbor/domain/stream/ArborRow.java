/*
 * Holds one row as an ordered list of cells, changed only through the returned list.
 */
package com.rentalor.arbor.domain.stream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArborRow implements Serializable {

	List<ArborCell> cells = new ArrayList<ArborCell>();

	public List<ArborCell> getCells() {
		return cells;
	}

}
