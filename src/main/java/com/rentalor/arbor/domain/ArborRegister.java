/*
 * Describes one register as a bit range from start to stop, with display text, an optional
 * scripted description, dynamic-placement settings and an ordered list of field maps. The
 * constructor fixes start and stop, which have no setters, and getKey, getWidth and the sys-view
 * positions are derived from them. getDescription(parent, register) runs descriptionScript, when
 * one is set, in a JavaScript engine and uses description as a format string for the script's
 * result; otherwise it returns the plain description text. Registers can be ordered by start bit
 * through ArborAddressComparator.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.Validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ArborRegister extends BaseRegister implements Serializable {

	// ---------------------------------------------------------------------------
	// instance variables 
	// ---------------------------------------------------------------------------
	protected String    	name;
	protected String    	abbreviation;
	protected String    	id;
	protected String    	description;
	protected String	notUsedDescription;
	protected String    	image;
	protected String    	useChecks;
	protected String    	scope;
	protected Integer   	start;
	protected Integer   	stop;
	protected Integer	accessSize;
	protected Long		address;
	protected List<String>	checks;
	protected String	descriptionScript;		// If present, this script can be run to create a description string
			
	protected String    	versions = "";
	protected String    	group = null;
	protected String    	type;
	protected String    	label;
	protected Boolean   	isDynamic = false;
	protected Integer   	dynamicAdd;
	protected Integer   	dynamicMultiplier;
	protected Boolean   	isDynamicStart = false;
	protected Boolean   	isDynamicStop = false;
	/**
	 * Starts at zero, so the sys-view positions equal start and stop until a spacer count is set;
	 * each spacer counts as four positions.
	 */
	protected Integer	spacerCount = 0;

	/**
	 * Field maps keep insertion order; setFieldMaps replaces the list object itself, so later
	 * addFieldMap calls append to whatever list was passed in.
	 */
	protected List<ArborFieldMap> arborFieldMaps = new ArrayList<ArborFieldMap>();

	// ---------------------------------------------------------------------------
	// constructor
	// ---------------------------------------------------------------------------	
	public ArborRegister(Integer start, Integer stop) {
		this.start	= start;
		this.stop	= stop;
		// Every register begins with an access size of 1 until setAccessSize changes it.
		accessSize	= 1;
	}

	// ---------------------------------------------------------------------------
	// methods
	// ---------------------------------------------------------------------------	
	public void addFieldMap(ArborFieldMap arborFieldMap) {
		arborFieldMaps.add(arborFieldMap);
	}

	// ---------------------------------------------------------------------------
	// getters/setters
	// ---------------------------------------------------------------------------			
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getAbbreviation() {
		// An abbreviation that Validator treats as null or empty falls back to the name, so
		// callers get the name when no abbreviation was set.
		if (Validator.isNullOrEmpty(this.abbreviation))
			return this.name;
		else
			return this.abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public String getVersions() {
		return versions;
	}

	public void setVersions(String versions) {
		this.versions = versions;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setFieldMaps(List<ArborFieldMap> fm) {
		this.arborFieldMaps = fm;
	}

	public List<ArborFieldMap> getFieldMaps() {
		return arborFieldMaps;
	}

	public Integer getStart() {
		return start;
	}

	public Integer getStop() {
		return stop;
	}

	public Integer getAccessSize() {
		return accessSize;
	}

	public void setAccessSize(Integer accessSize) {
		this.accessSize = accessSize;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Matches a printf floating-point conversion such as %f, %.2f, %1$e or %,g anywhere in the
	 * description; getDescription uses it to decide whether a Double result may go straight to
	 * String.format.
	 */
	private static final Pattern floatMatch = Pattern.compile("%(\\d+\\$)?(\\(|-|#|\\+|\\s|0|,)?(\\d+)?(\\.\\d+)?(e|E|f|g|G|a|A)");
	
	public String getDescription(Base parent, BaseRegister register) {
		if (descriptionScript != null) {
			// Without an explicit register, the script receives this register as its second
			// argument.
			if (register == null)
				register = this;
			
			// A new manager and engine are built on every call, so script definitions do not carry
			// over between calls.
			ScriptEngineManager manager = new ScriptEngineManager();
			ScriptEngine engine = manager.getEngineByName("JavaScript");
			
			// The text of descriptionScript becomes the body of function tx, where parent is
			// visible as $1 and register as $2; the compatibility load is wrapped in try so
			// engines lacking it still define the function.
			String script = "try{load(\"nashorn:mozilla_compat.js\");} catch(e){}; \nfunction tx($1,$2){" + descriptionScript + "}";
			
			try {				
				engine.eval(script);
				Invocable inv = (Invocable) engine;
				Object res = inv.invokeFunction("tx", parent, register);	
				
				// if we have a fractional number and the format string is not a floating format,
				//	it is likely that the number was defined to be a float, so change it
				//	to be an integer
				if (res instanceof Double && !floatMatch.matcher(this.description).find()) {
					// Example: description "%d bits" with a script result of 8.0 gives "8 bits",
					// and 2.7 would give "2"; passing the Double itself to %d would make
					// String.format throw IllegalFormatConversionException.
					Double r = (Double)res;
					return String.format(this.description, r.intValue());
				}
				else
					return String.format(this.description, res);
			} catch (ScriptException ex) {
				// Script or lookup failures are logged, and the method falls through to return the
				// unformatted description.
				Logger.getLogger(ArborValue.class.getName()).log(Level.SEVERE, null, ex);
			} catch (NoSuchMethodException ex) {
				Logger.getLogger(ArborValue.class.getName()).log(Level.SEVERE, null, ex);
			}			
		}
		
		return description;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public Boolean getDynamic() {
		return isDynamic;
	}

	public void setDynamic(Boolean dynamic) {
		this.isDynamic = dynamic;
	}

	public Integer getDynamicAdd() {
		return dynamicAdd;
	}

	public void setDynamicAdd(Integer dynamicAdd) {
		this.dynamicAdd = dynamicAdd;
	}

	public Integer getDynamicMultiplier() {
		return dynamicMultiplier;
	}

	public void setDynamicMultiplier(Integer dynamicMultiplier) {
		this.dynamicMultiplier = dynamicMultiplier;
	}

	public Boolean getDynamicStart() {
		return isDynamicStart;
	}

	public void setDynamicStart(Boolean dynamicStart) {
		this.isDynamicStart = dynamicStart;
	}

	public Boolean getDynamicStop() {
		return isDynamicStop;
	}

	public void setDynamicStop(Boolean dynamicStop) {
		this.isDynamicStop = dynamicStop;
	}
	
	public String getKey() {
		// The key lists stop before start, e.g. stop 7 and start 0 give "7:0".
		return stop + ":" + start;
	}

	public Integer getSpacerCount() {
		return spacerCount;
	}

	public void setSpacerCount(Integer spacerCount) {
		this.spacerCount = spacerCount;
	}

	public Integer getSysViewStart() {
		// Each spacer shifts the view four positions lower: start 12 with spacerCount 2 gives 4,
		// and getSysViewStop applies the same shift to stop.
		return start - (spacerCount*4);
	}

	public Integer getSysViewStop() {
		return stop - (spacerCount*4);
	}

	public String getNotUsedDescription() {
		return notUsedDescription;
	}

	public void setNotUsedDescription(String notUsedDescription) {
		this.notUsedDescription = notUsedDescription;
	}
	
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUseChecks() {
		return useChecks;
	}

	public void setUseChecks(String check) {
		useChecks = check;
	}
	
	public Integer getWidth() {
		// Width counts both end bits, so start 0 and stop 7 give 8.
		return stop-start+1;
	}
	
	// ---------------------------------------------------------------------------
	// setters and getters
	// ---------------------------------------------------------------------------	
	public void setScope(String scope) {
		this.scope = scope;
	}
	
	public String getScope() {
		return this.scope;
	}
	
	public void setAddress(Long address) {
		this.address = address;
	}
	
	public Long getAddress() {
		return this.address;
	}
	
	// ---------------------------------------------------------------------------
	// COMPARATORS
	// ---------------------------------------------------------------------------
	// Comparator to sort the register list by start bit
	public static Comparator<ArborRegister> ArborAddressComparator = new Comparator<ArborRegister>(){
		// Orders ascending by start bit; registers with the same start compare as equal.
		public int compare(ArborRegister arb1, ArborRegister arb2){
			return arb1.getStart().compareTo(arb2.getStart());
		}
	};

	public String getDescriptionScript() {
		return descriptionScript;
	}

	public void setDescriptionScript(String descriptionScript) {
		this.descriptionScript = descriptionScript;
	}

	@Override
	public String toString() {
		return "ArborRegister [name=" + name + ", abbreviation=" + abbreviation + ", id=" + id + ", description="
				+ description + ", notUsedDescription=" + notUsedDescription + ", image=" + image + ", useChecks="
				+ useChecks + ", scope=" + scope + ", start=" + start + ", stop=" + stop + ", address=" + address
				+ ", checks=" + checks + ", versions=" + versions + ", group=" + group + ", type=" + type + ", label="
				+ label + ", isDynamic=" + isDynamic + ", dynamicAdd=" + dynamicAdd + ", dynamicMultiplier="
				+ dynamicMultiplier + ", isDynamicStart=" + isDynamicStart + ", isDynamicStop=" + isDynamicStop
				+ ", spacerCount=" + spacerCount + ", arborFieldMaps=" + arborFieldMaps + "]";
	}
	
}
