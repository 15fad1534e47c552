/*
 * Describes one decodable item: identifying strings set at construction or through setters, a
 * glossary, check rules and scripts, and an ArborAddress to which each register, register group,
 * version and callout method hands off unchanged. Alongside the address it keeps its own lookups:
 * registers by id, register repeats by decode id and in a list, display group scripts by id, and
 * field-map and register definitions. getUniqueName and getAbbreviation derive display names from
 * the abbreviation, the name, the type and the address. The repeat and display-group collections
 * start null and are created on first add, while the other collections are created with the
 * object.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.Validator;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecodeDescriptor implements Serializable {

	protected String id;
	protected String name;
	protected String description;
	protected String decodeId;
	protected String abbreviation;
	protected String type;
	protected String status;
	protected String fieldPath;
	protected String useChecks;
	protected String startAddress;
	protected ArborIndexEntry arborIndexEntry;
	protected MemoryRepeat memoryRepeat;
	/**
	 * Null until addRegisterRepeat or the setter gives it a value, so callers of
	 * getRegisterRepeatMap must allow for null.
	 */
	protected Map<String, RegisterRepeat> registerRepeatMap;
	protected List<RegisterRepeat> registerRepeatList;
	/**
	 * Maps a display group id to its script text. It stays null until addDisplayGroup or
	 * setDisplayGroupMap runs.
	 */
	protected Map<String, String> displayGroupMap;
	/**
	 * Keyed by register id and filled only by addRegister. It is separate from the registers held
	 * by address, so addArborRegister does not update it.
	 */
	protected Map<String, ArborRegister> registerIdMap = new HashMap<>();

	/**
	 * The glossary, check rule set and script set are package-private and created eagerly, so the
	 * add methods can call into them without null checks. setCheckRuleSet and setScriptSet replace
	 * the instances that addCheck and addScript write to.
	 */
	ArborGlossary glossary = new ArborGlossary();
	ArborCheckRuleSet checkRuleSet = new ArborCheckRuleSet();
	ArborScriptSet scriptSet = new ArborScriptSet();
	/**
	 * Created here and not reassigned anywhere in this class, so every delegating method below
	 * reaches the same address object.
	 */
	protected ArborAddress address = new ArborAddress();
	protected Map<String, ArborFieldMap> mapDefMap = new HashMap<>();
	protected Map<String, List<ArborRegister>> registerDefMap = new HashMap<>();

	public DecodeDescriptor(final String id, final String type,
			final String name) {
		this.id = id;
		this.type = type;
		this.name = name;
	}

	public void addGlossaryEntry(final ArborGlossaryEntry glossaryEntry) {
		glossary.addEntry(glossaryEntry);
	}

	public void addCheck(final ArborCheckRule check) {
		checkRuleSet.addCheck(check);
	}

	public void addScript(final ArborScript script) {
		scriptSet.addScript(script);
	}

	public ArborGlossary getGlossary() {
		return glossary;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getDecodeId() {
		return decodeId;
	}

	public void setDecodeId(final String decodeId) {
		this.decodeId = decodeId;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	/**
	 * When an abbreviation is set, it wins. Otherwise a PCI type (case-insensitive) uses the name,
	 * and any other type builds a name from the address. For example, address type mmio with bar
	 * id 2 and value 1000 gives mmio21000.
	 */
	public String getUniqueName() {
		if (Validator.isNullOrEmpty(abbreviation)) {
			// Always use name for PCI
			if ("pci".equalsIgnoreCase(getType())) {
				return name;
			}
			// Parts that Validator finds empty are skipped, so with no bar id and no value the
			// result is just the address type.
			String uName = getAddress().getType();
			if (!Validator.isNullOrEmpty(getAddress().getBarId())) {
				uName = uName.concat(getAddress().getBarId());
			}
			if (!Validator.isNullOrEmpty(getAddress().getValue())) {
				uName = uName.concat(getAddress().getValue());
			}
			return uName;
		}
		return abbreviation;
	}

	/**
	 * Unlike getUniqueName, this falls back to the name for every type, not only PCI, and it never
	 * consults the address.
	 */
	public String getAbbreviation() {
		if (Validator.isNullOrEmpty(abbreviation)) {
			return name;
		}
		return abbreviation;
	}

	public void setAbbreviation(final String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public String getFieldPath() {
		return fieldPath;
	}

	public void setFieldPath(final String fieldPath) {
		this.fieldPath = fieldPath;
	}

	public ArborCheckRuleSet getCheckRuleSet() {
		return checkRuleSet;
	}

	public void setCheckRuleSet(final ArborCheckRuleSet checkRuleSet) {
		this.checkRuleSet = checkRuleSet;
	}

	public ArborScriptSet getScriptSet() {
		return scriptSet;
	}

	public void setScriptSet(final ArborScriptSet scriptSet) {
		this.scriptSet = scriptSet;
	}

	/* get the address */
	public ArborAddress getAddress() {
		return address;
	}

	/* get the arbor index entry */
	public ArborIndexEntry getArborIndexEntry() {
		return arborIndexEntry;
	}

	/* set the arbor index entry */
	public void setArborIndexEntry(final ArborIndexEntry arborIndexEntry) {
		this.arborIndexEntry = arborIndexEntry;
	}

	public List<ArborRegister> getArborRegisters() {
		return address.getArborRegisters();
	}

	/**
	 * The version string is passed through unchanged to the address, which does the selection.
	 */
	public List<ArborRegister> getArborRegisters(final String version) {
		return address.getArborRegisters(version);
	}

	public void addArborVersion(final ArborVersion sysViewVersion) {
		address.addArborVersion(sysViewVersion);
	}

	public void addArborCallout(final ArborCallout arborCallout) {
		address.addArborCallout(arborCallout);
	}

	public void addArborRegisterGroup(
			final ArborRegisterGroup arborRegisterGroup) {
		address.addArborRegisterGroup(arborRegisterGroup);
	}

	public void addArborRegister(final ArborRegister arborRegister) {
		address.addArborRegister(arborRegister);
	}

	public ArborRegisterGroup getArborRegisterGroup(final String arborRegisterGroup) {
		return address.getArborRegisterGroup(arborRegisterGroup);
	}

	public ArborRegister getArborRegister(final String registerKey,
			final String version) {
		return address.getArborRegister(registerKey, version);
	}

	public ArborRegister getArborRegister(final String registerStart,
			final String registerStop, final String version) {
		return address.getArborRegister(registerStart, registerStop, version);
	}

	public ArborRegister getArborRegisterByAddress(final Long msrAddress) {
		return address.getArborRegisterByAddress(msrAddress);
	}

	/**
	 * Both BigInteger keys, the register label and the creation flag go straight to the address
	 * lookup, with nothing checked or changed here.
	 */
	public ArborRegister getCpuIdRegister(final BigInteger eax,
			final BigInteger ecx, final String reg,
			final boolean decodeDescriptorCreation) {
		return address
				.getCpuIdRegister(eax, ecx, reg, decodeDescriptorCreation);
	}

	public Map<String, ArborRegister> getRegisterIdMap() {
		return registerIdMap;
	}

	public void setRegisterIdMap(final Map<String, ArborRegister> registerIdMap) {
		this.registerIdMap = registerIdMap;
	}

	/**
	 * A register whose id is already present replaces the earlier one.
	 */
	public void addRegister(final ArborRegister register) {
		registerIdMap.put(register.getId(), register);
	}

	public ArborRegister getArborRegisterById(final String registerId) {
		return registerIdMap.get(registerId);
	}

	public List<ArborVersion> getArborVersions() {
		return address.getArborVersions();
	}

	public List<ArborCallout> getArborCallouts() {
		return address.getArborCallouts();
	}

	public List<ArborCallout> getArborCallouts(final String version) {
		return address.getArborCallouts(version);
	}

	public List<ArborRegister> getArborSysViewRegisters(final String version) {
		return address.getArborSysViewRegisters(version);
	}

	public String getUseChecks() {
		return useChecks;
	}

	public void setUseChecks(final String useChecks) {
		this.useChecks = useChecks;
	}

	/**
	 * Returns the value stored by setStartAddress; no separate field stands behind this name.
	 */
	public String getCapAddress() {
		return startAddress;
	}

	public void setStartAddress(final String startAddress) {
		this.startAddress = startAddress;
	}

	public Map<String, ArborFieldMap> getMapDefMap() {
		return mapDefMap;
	}

	public void setMapDefMap(final Map<String, ArborFieldMap> mapDefMap) {
		this.mapDefMap = mapDefMap;
	}

	public Map<String, List<ArborRegister>> getRegisterDefMap() {
		return registerDefMap;
	}

	public void setRegisterDefMap(
			final Map<String, List<ArborRegister>> registerDefMap) {
		this.registerDefMap = registerDefMap;
	}

	public MemoryRepeat getMemoryRepeat() {
		return memoryRepeat;
	}

	public void setMemoryRepeat(final MemoryRepeat memoryRepeat) {
		this.memoryRepeat = memoryRepeat;
	}

	public Map<String, RegisterRepeat> getRegisterRepeatMap() {
		return registerRepeatMap;
	}

	public void setRegisterRepeatMap(
			final Map<String, RegisterRepeat> registerRepeatMap) {
		this.registerRepeatMap = registerRepeatMap;
	}

	/**
	 * The list and map are each created when they are null. If the map was set
	 * through setRegisterRepeatMap while the list is still null, the list is created here. A
	 * repeat with a decode id already present replaces the map entry, but the list keeps both.
	 */
	public void addRegisterRepeat(final RegisterRepeat rr) {

		if (registerRepeatMap == null) {
			registerRepeatMap = new HashMap<>();
		}
		if (registerRepeatList == null) {
			registerRepeatList = new ArrayList<>();
		}
		registerRepeatMap.put(rr.getDecodeId(), rr);
		registerRepeatList.add(rr);
	}

	public Map<String, String> getDisplayGroupMap() {
		return displayGroupMap;
	}

	public void setDisplayGroupMap(final Map<String, String> displayGroupMap) {
		this.displayGroupMap = displayGroupMap;
	}

	/**
	 * Creates the map on first use. An id given again replaces the earlier script.
	 */
	public void addDisplayGroup(final String id, final String script) {
		if (displayGroupMap == null) {
			displayGroupMap = new HashMap<>();
		}
		displayGroupMap.put(id, script);
	}


	/**
	 * Concatenates every field, including nested objects through their own toString, so the output
	 * grows with the contents of the maps and lists.
	 */
	@Override
	public String toString() {
		return "DecodeDescriptor [id=" + id + ", name=" + name + ", description=" + description + ", decodeId="
				+ decodeId + ", abbreviation=" + abbreviation + ", type=" + type + ", status=" + status + ", fieldPath="
				+ fieldPath + ", useChecks=" + useChecks + ", startAddress=" + startAddress + ", arborIndexEntry="
				+ arborIndexEntry + ", memoryRepeat=" + memoryRepeat + ", registerRepeatMap=" + registerRepeatMap
				+ ", registerRepeatList=" + registerRepeatList + ", displayGroupMap=" + displayGroupMap
				+ ", registerIdMap=" + registerIdMap + ", glossary=" + glossary + ", checkRuleSet=" + checkRuleSet
				+ ", scriptSet=" + scriptSet + ", address=" + address + ", mapDefMap=" + mapDefMap + ", registerDefMap="
				+ registerDefMap + "]";
	}



}
