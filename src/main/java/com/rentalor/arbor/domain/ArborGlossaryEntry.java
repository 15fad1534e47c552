package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * A glossary entry matched by what it matches (such as a register name) and the matching value.
 */
public class ArborGlossaryEntry implements Serializable
{
	protected String match;
	protected String matchValue;
	protected String name;
	protected String description;

	public ArborGlossaryEntry(String match, String matchValue)
	{
		this.match = match;
		this.matchValue = matchValue;
	}

	public String getMatch() { return match; }
	public String getMatchValue() { return matchValue; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public String getKey()
	{
		// The key is lower-cased so lookups ignore case: match "Reg" with value "ABC" gives
		// "reg.abc". A null part appears as "null".
		return (match + "." + matchValue).toLowerCase();
	}
}
