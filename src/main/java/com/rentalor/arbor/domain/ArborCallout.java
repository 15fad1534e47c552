/*
 * Serializable record of a named callout covering rowStart to rowStop, with id, name and rows
 * fixed at construction. versions is the only settable field, and it is the string
 * ArborAddress.getArborCallouts(version) searches, so a callout left at null appears only in
 * unfiltered lists.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public class ArborCallout implements Serializable {

	protected String id;
	protected String name;
	protected Integer rowStart;
	protected Integer rowStop;
	protected String versions;
	
	public ArborCallout(String id, String name, Integer rowStart, Integer rowStop) {
		this.id = id;
		this.name = name;
		this.rowStart = rowStart;
		this.rowStop = rowStop;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public Integer getRowStart() {
		return rowStart;
	}
	
	public Integer getRowStop() {
		return rowStop;
	}
	
	public String getVersions() {
		return versions;
	}
	
	public void setVersions(String versions) {
		this.versions = versions;
	}	
}
