package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * The check rules read from one rule file.
 */
public class ArborCheckRuleFile extends ArborCheckRuleSet implements Serializable
{
	/**
	 * Path of the rule file these checks were read from.
	 */
	protected String file;

	public ArborCheckRuleFile(String file)
	{
		this.file = file;
	}

	public String getFile() { return file; }
}
