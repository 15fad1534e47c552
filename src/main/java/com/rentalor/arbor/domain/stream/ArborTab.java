/*
 * Groups outputs under a type string, keeping each output both in a list and in a map keyed by its
 * getKey value.
 */
package com.rentalor.arbor.domain.stream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArborTab extends StreamNode implements Serializable {

	protected String type;
	
	/**
	 * Only addOutput fills this map, so setOutputs and direct list edits leave it unchanged; if a
	 * key repeats, the map keeps the later output while the list holds both.
	 */
	protected Map<String, ArborOutput> map = new HashMap<String, ArborOutput>();

	protected List<ArborOutput> outputs = new ArrayList<ArborOutput>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void addOutput(ArborOutput arborOutput) {
		
		this.outputs.add(arborOutput);
		this.map.put(arborOutput.getKey(), arborOutput);
	}

	public List<ArborOutput> getOutputs() {
		return outputs;
	}

	public void setOutputs(List<ArborOutput> outputs) {
		this.outputs = outputs;
	}

}
