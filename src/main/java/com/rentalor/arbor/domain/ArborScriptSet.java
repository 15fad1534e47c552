/*
 * Keeps scripts both in arrival order and in a map keyed by lower-cased name, so lookups ignore
 * case.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArborScriptSet implements Serializable {
	
	protected List<ArborScript> scriptList = new ArrayList<ArborScript>();
	protected Map<String,ArborScript> scriptMap = new HashMap<String,ArborScript>();
	
	// ---------------------------------------------------------------------------
	// methods 
	// ---------------------------------------------------------------------------
	public void addScript(ArborScript script) {
		// A name already present, in any letter case, has its older script removed from the list
		// before the new one is appended, keeping one entry per name; the replacement moves to the
		// end.
		String key = script.getName().toLowerCase();
		if (scriptMap.containsKey(key)) {
			scriptList.remove(scriptMap.get(key));
		}
		scriptList.add(script);
		scriptMap.put(key, script);
	}
	
	/**
	 * Returns null for names with no stored script.
	 */
	public ArborScript getScript(String name) {
		String key = name.toLowerCase();
		if (scriptMap.containsKey(key))
			return scriptMap.get(key);
		else
			return null;
	}
	
	public List<ArborScript> getScriptList() {
		return scriptList;
	}
}
