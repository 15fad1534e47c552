/*
 * Holds three encoded size fields (max payload supported, max payload enabled and max read
 * request) and turns each into text by table lookup, for a short cell view and a longer hover
 * view.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public class PayloadInfo implements Serializable {

	private Long maxPayloadSupported;
	private Long maxPayloadEnabled;
	private Long maxReadRequest;

	/**
	 * Index is the raw code: 0 gives 128 bytes, each step doubles up to 5 giving 4KB, and 6 and 7
	 * are reserved; the other two tables match.
	 */
	private final static String[] maxPayloadSupportedDescList = { "128 bytes",
			"256 bytes", "512 bytes", "1KB", "2KB", "4KB", "Reserved",
			"Reserved" };

	private final static String[] maxPayloadEnabledDescList = { "128 bytes",
			"256 bytes", "512 bytes", "1KB", "2KB", "4KB", "Reserved",
			"Reserved" };

	private final static String[] maxReadRequestDescList = { "128 bytes",
			"256 bytes", "512 bytes", "1KB", "2KB", "4KB", "Reserved",
			"Reserved" };

	public PayloadInfo(Long payloadSupported, Long payloadEnabled,
			Long readRequest) {
		this.maxPayloadSupported = payloadSupported;
		this.maxPayloadEnabled = payloadEnabled;
		this.maxReadRequest = readRequest;
	}

	/**
	 * The field must be non-null and within 0 to 7, or the lookup throws.
	 */
	public String getMaxPayloadSupported() {
		return maxPayloadSupportedDescList[maxPayloadSupported.intValue()];
	}

	public String getMaxPayloadEnabled() {
		return maxPayloadEnabledDescList[maxPayloadEnabled.intValue()];
	}

	public String getMaxReadRequest() {
		return maxReadRequestDescList[maxReadRequest.intValue()];
	}

	public String cellView() {
		StringBuilder html = new StringBuilder();
		// Shows the enabled size with the supported size in brackets, e.g. codes 1 and 2 give Max
		// Payload: 256 bytes (512 bytes).
		html.append("Max Payload: ").append(getMaxPayloadEnabled()).append(
				" (").append(getMaxPayloadSupported()).append(")<br/>");
		html.append("Max Read Request: ").append(getMaxReadRequest()).append(
				"<br/>");
		return html.toString();
	}

	public String hoverView() {
		StringBuilder html = new StringBuilder();
		html.append("Max Payload Size Enabled: ").append(
				getMaxPayloadEnabled()).append("<br/>");
		html.append("Max Payload Size Supported: ").append(
				getMaxPayloadSupported()).append("<br/>");
		html.append("Max Read Request Size: ").append(getMaxReadRequest())
				.append("<br/>");
		return html.toString();
	}
}
