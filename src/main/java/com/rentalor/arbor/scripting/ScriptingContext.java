/*
 * Holds named objects in a string-keyed map for scripts; mergeContext copies another context's
 * entries over this one, so merging {a=1} into {a=2, b=3} gives {a=1, b=3}.
 */
package com.rentalor.arbor.scripting;

import java.util.HashMap;

public class ScriptingContext {

	protected HashMap<String, Object> data = new HashMap<String, Object>();

	public Object getContextItem(String key) {

		return data.get(key);
	}

	public void setContextItem(String key, Object value) {

		data.put(key, value);
	}

	public void clearContext() {

		data.clear();
	}

	public Boolean contextContains(String key) {

		return data.containsKey(key);
	}

	public void mergeContext(ScriptingContext contextToMerge) {

		// A null context is skipped, leaving the data unchanged.
		if (contextToMerge != null) {

			data.putAll(contextToMerge.getData());
		}
	}

	public HashMap<String, Object> getData() {
		return data;
	}

	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}

}
