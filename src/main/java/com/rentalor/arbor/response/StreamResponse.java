/*
 * Adds an item key to the message list and status of MessageResponse.
 */
package com.rentalor.arbor.response;

public class StreamResponse extends MessageResponse {

	protected String itemKey;

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

}
