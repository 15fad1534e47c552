package com.rentalor.arbor.domain.stream;

import java.io.Serializable;

/**
 * Base of the stream tree nodes: each has a name and a key.
 */
public class StreamNode implements Serializable {

	/**
	 * Name and key start null until set; subclasses share both.
	 */
	protected String name;

	protected String key;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
