/*
 * Carries a conversion result: a status code, the output file, a message and a domain count.
 */
package com.rentalor.arbor.response;

public class ConversionResponse {

	/**
	 * These start at 0 and 1 until set, while the two strings start null.
	 */
	protected int statusCode = 0;
	protected int numberOfDomains = 1;
	
	protected String outputFile;

	protected String message;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getNumberOfDomains() {
		return numberOfDomains;
	}

	public void setNumberOfDomains(int numberOfDomains) {
		this.numberOfDomains = numberOfDomains;
	}
}
