package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One captured range of a memory or I/O scan: its start and stop offsets and the bytes read.
 */
public class MemoryIORange implements Serializable
{
	protected Integer start;
	protected Integer stop;
	protected List<Short> buffer = new ArrayList<Short>();

	public Integer getStart() { return start; }
	public void setStart(Integer start) { this.start = start; }
	public Integer getStop() { return stop; }
	public void setStop(Integer stop) { this.stop = stop; }
	public List<Short> getBuffer() { return buffer; }
	public void setBuffer(List<Short> buffer) { this.buffer = buffer; }

	/**
	 * Adds one byte given as hex text, such as "1F".
	 */
	public void addByte(String hex)
	{
		// Parses base-16 text without a prefix: "1F" gives 31. Text that is not hex, or is above
		// 7FFF, throws NumberFormatException.
		buffer.add(Short.parseShort(hex, 16));
	}

	public void addByte(Short value)
	{
		buffer.add(value);
	}
}
