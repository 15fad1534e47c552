/*
 * Describes a table by a Long start, a number of cells and the size of each cell, all set through
 * setters and null until then.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public class ArborTable implements Serializable {
	
	protected Long					start;
	protected Integer				cellCount;
	protected Integer				cellSize;


	public Long getStart() {
		return start;
	}

	public void setStart(Long start) {
		this.start = start;
	}

	public Integer getCellCount() {
		return cellCount;
	}

	public void setCellCount(Integer cellCount) {
		this.cellCount = cellCount;
	}

	public Integer getCellSize() {
		return cellSize;
	}

	public void setCellSize(Integer cellSize) {
		this.cellSize = cellSize;
	}
}
