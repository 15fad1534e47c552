package com.rentalor.arbor.domain.stream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArborStream extends StreamNode implements Serializable {

	private Map<String, ArborTab> map = new HashMap<>();
	
	protected List<ArborTab> tabs = new ArrayList<ArborTab>();

	/**
	 * Indexes the tab by key as well as listing it; a repeated key leaves both tabs in the list
	 * but only the later one in the map.
	 */
	public void addTab(ArborTab tab) {

		this.tabs.add(tab);
		this.map.put(tab.getKey(), tab);
	}
	
	public ArborTab retrieveTab(String key) {
		
		// The tab list can be replaced or changed directly, so make sure the map
		// is the same size as the number of tabs.
		if(this.map.size() != this.tabs.size()) {
			
			// Wipe the map and rebuild it
			this.map.clear();
			
			for(ArborTab tab : this.tabs) {
				
				this.map.put(tab.getKey(), tab);
			}
		}
		
		// Returns null when no tab has the key.
		return this.map.get(key);
	}

	public List<ArborTab> getTabs() {
		return tabs;
	}

	public void setTabs(List<ArborTab> tabs) {
		this.tabs = tabs;
	}

}
