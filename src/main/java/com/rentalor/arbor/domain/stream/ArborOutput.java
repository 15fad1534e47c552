/*
 * Holds one stream node's expanded flag and its tables; the flag stays null until set, and tables
 * change only through the list that getTables returns.
 */
package com.rentalor.arbor.domain.stream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArborOutput extends StreamNode implements Serializable {

	protected Boolean isExpanded;
	protected List<ArborTable> tables = new ArrayList<ArborTable>();

	public Boolean getExpanded() {
		return isExpanded;
	}

	public void setExpanded(Boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public List<ArborTable> getTables() {
		return tables;
	}

}
