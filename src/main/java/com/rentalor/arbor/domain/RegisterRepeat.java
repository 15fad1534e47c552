/*
 * Describes one repeating block of registers as plain strings and two lists. The child repeats
 * kept in registerRepeats form a tree that callers walk from the top repeat down. Both lists start
 * empty rather than null, so they can be iterated without a null check.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A block of registers that repeats in a decode (one per version group), with nested repeats.
 */
public class RegisterRepeat implements Serializable
{
	protected String decodeId;
	protected String name;
	protected String description;
	protected String version;
	/**
	 * Kept as text, not as a number; nothing here parses it.
	 */
	protected String offset;
	/**
	 * Only a stored string: the tree itself is built through addRegisterRepeat, not through this
	 * id.
	 */
	protected String parentId;
	protected String scriptId;
	protected String type;
	protected List<ArborRegister> registers = new ArrayList<ArborRegister>();
	protected List<RegisterRepeat> registerRepeats = new ArrayList<RegisterRepeat>();

	public String getDecodeId() { return decodeId; }
	public void setDecodeId(String decodeId) { this.decodeId = decodeId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getOffset() { return offset; }
	public void setOffset(String offset) { this.offset = offset; }
	public String getParentId() { return parentId; }
	public void setParentId(String parentId) { this.parentId = parentId; }
	public String getScriptId() { return scriptId; }
	public void setScriptId(String scriptId) { this.scriptId = scriptId; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public List<ArborRegister> getRegisters() { return registers; }
	/**
	 * Stores the caller's list itself, so later changes to that list show through getRegisters.
	 */
	public void setRegisters(List<ArborRegister> registers) { this.registers = registers; }
	/**
	 * Returns the live list; with no setter for it, children join only through addRegisterRepeat
	 * or by changing this list.
	 */
	public List<RegisterRepeat> getRegisterRepeats() { return registerRepeats; }

	public void addRegisterRepeat(RegisterRepeat registerRepeat)
	{
		registerRepeats.add(registerRepeat);
	}
}
