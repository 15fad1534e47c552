/*
 * Collects messages in the order addMessage is called, along with a status string that stays null
 * until set; subclasses add their own fields.
 */
package com.rentalor.arbor.response;

import java.util.ArrayList;
import java.util.List;

public class MessageResponse {

	protected String status;

	protected List<ArborMessage> messages = new ArrayList<ArborMessage>();

	public void addMessage(ArborMessage arborMessage) {

		messages.add(arborMessage);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
