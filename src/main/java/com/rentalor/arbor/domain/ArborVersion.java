package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A version of a register or capability, selected by value, with the tests that pick it.
 */
public class ArborVersion implements Serializable
{
	protected String value;
	protected String name;
	protected String description;
	/**
	 * Starts empty so addTest works at once. getTests returns this same list, so changes made
	 * through it show here.
	 */
	protected Collection<ArborTest> tests = new ArrayList<ArborTest>();

	public ArborVersion(String value, String name, String description)
	{
		this.value = value;
		this.name = name;
		this.description = description;
	}

	public String getValue() { return value; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public Collection<ArborTest> getTests() { return tests; }

	public void addTest(ArborTest test)
	{
		tests.add(test);
	}
}
