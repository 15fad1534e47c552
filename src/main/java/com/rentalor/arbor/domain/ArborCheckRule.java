package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * One check of a rule set: its type and name, the severity it reports, and the script that runs it.
 */
public class ArborCheckRule implements Serializable
{
	protected String type;
	protected String name;
	protected String severity;
	protected String description;
	protected String script;
	protected String scriptLanguage;

	/**
	 * Type and name are fixed at construction. Severity, description, script and language stay
	 * null until set.
	 */
	public ArborCheckRule(String type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public String getType() { return type; }
	public String getName() { return name; }
	public String getSeverity() { return severity; }
	public void setSeverity(String severity) { this.severity = severity; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getScript() { return script; }
	public void setScript(String script) { this.script = script; }
	public String getScriptLanguage() { return scriptLanguage; }
	public void setScriptLanguage(String scriptLanguage) { this.scriptLanguage = scriptLanguage; }
}
