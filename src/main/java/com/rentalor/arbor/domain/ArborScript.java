/*
 * Holds one script as plain strings. Type and name are fixed when the object is built and have no
 * setters, while the script text, its language and the debug flag start null and are filled
 * through setters.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * A named script of a decode file, with its language and debug flag.
 */
public class ArborScript implements Serializable
{
	protected String type;
	protected String name;
	protected String script;
	protected String scriptLanguage;
	/**
	 * Kept as text rather than a boolean; nothing here parses or checks its value.
	 */
	protected String debug;

	public ArborScript(String type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public String getType() { return type; }
	public String getName() { return name; }
	public String getScript() { return script; }
	public void setScript(String script) { this.script = script; }
	public String getScriptLanguage() { return scriptLanguage; }
	public void setScriptLanguage(String scriptLanguage) { this.scriptLanguage = scriptLanguage; }
	public String getDebug() { return debug; }
	public void setDebug(String debug) { this.debug = debug; }
}
