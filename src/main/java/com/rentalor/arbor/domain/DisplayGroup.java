/*
 * A plain holder of four strings. It has no constructor arguments, so each instance starts with
 * every field null and is filled field by field through its setters.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * A group that the memory and I/O views list scan sections under.
 */
public class DisplayGroup implements Serializable
{
	protected String id;
	protected String name;
	protected String description;
	/**
	 * Free text here; no set of values is checked.
	 */
	protected String type;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
