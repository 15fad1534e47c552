/*
 * Start and stop are fixed at construction and have no setters, while processor, family and model
 * are filled in afterwards. Nothing here checks that start is not above stop.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * A range of MSR addresses, and the processor, family and model it applies to.
 */
public class MSRRegisterRange implements Serializable
{
	/**
	 * Held as long, so bounds above Integer.MAX_VALUE fit without turning negative.
	 */
	protected long start;
	protected long stop;
	protected String proc;
	protected String family;
	protected String model;

	public MSRRegisterRange(long start, long stop)
	{
		this.start = start;
		this.stop = stop;
	}

	public long getStart() { return start; }
	public long getStop() { return stop; }
	public String getProc() { return proc; }
	public void setProc(String proc) { this.proc = proc; }
	public String getFamily() { return family; }
	public void setFamily(String family) { this.family = family; }
	public String getModel() { return model; }
	public void setModel(String model) { this.model = model; }
}
