package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.StringUtils;

public abstract class BaseDevice extends Base {
	/**
	 * Subclasses must allocate buffer and bytesToShow with matching lengths before any setter is
	 * used.
	 */
	protected Short[] buffer;
	protected boolean[] bytesToShow;
	protected Long timestamp;

	public void setByte(Integer offset, String data) {
		buffer[offset] = Short.parseShort(data, 16);
		bytesToShow[offset] = true;
	}

	public void setByteToShow(Integer offset, boolean data) {
		bytesToShow[offset] = data;
	}

	// Writes the lowest numBytes bytes of value into the buffer, least significant byte first
	public void setBytes(Integer offset, Long value, Integer numBytes) {
		// The value is left-padded so it has at least numBytes*2 hex digits, then its low bytes
		// are kept. Example: value 0x1234 with numBytes 2 stores 0x34 at offset and 0x12 at
		// offset+1.
		String hex = StringUtils.getRight("0000000000000000"+Long.toHexString(value), numBytes*2);
		for (int i=1; i<=numBytes; i++) {
			buffer[offset - 1 + i] = Short.parseShort(hex.substring(2*(numBytes-(i)),2*(numBytes-(i)+1)), 16);
			bytesToShow[offset - 1 + i] = true;
		}
	}

	/**
	 * @return the buffer
	 */
	public Short[] getBuffer() {
		return buffer;
	}

	/**
	 * @return the timestamp
	 */
	public Long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the bytesToShow
	 */
	public boolean[] getBytesToShow() {
		return bytesToShow;
	}
}
