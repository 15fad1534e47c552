/*
 * A plain holder of five strings for one table cell. Two carry styling, one carries the shown
 * value, and two name the decode and the value the cell refers to. Every field starts null and is
 * set only through its setter.
 */
package com.rentalor.arbor.domain.stream;

import java.io.Serializable;

/**
 * A cell of a stream table row: its value, style and the decode it links to.
 */
public class ArborCell implements Serializable {

	protected String cssStyle;

	protected String cssClass;

	protected String value;

	/**
	 * decodeId and decodeValue are set on their own; nothing here ties one to the other.
	 */
	protected String decodeId;

	protected String decodeValue;

	public String getCssStyle() {
		return cssStyle;
	}

	public void setCssStyle(String cssStyle) {
		this.cssStyle = cssStyle;
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDecodeId() {
		return decodeId;
	}

	public void setDecodeId(String decodeId) {
		this.decodeId = decodeId;
	}

	public String getDecodeValue() {
		return decodeValue;
	}

	public void setDecodeValue(String decodeValue) {
		this.decodeValue = decodeValue;
	}

}
