package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * BARSizingData
 * The four bytes read back from a BAR sizing register.
 */
public class BARSizingData implements Serializable {
	protected Short buffer[] = new Short[4];

	public void setByte(Integer offset, String data) {
		// Each entry is one byte parsed from hex; offset must be 0 to 3.
		buffer[offset] = Short.parseShort(data, 16);
	}

	public Short[] getBuffer() {
		return buffer;
	}

	public Long getBarSizingValue() {
		// The rotations act as left shifts because the values are at most 0xFF. Little-endian
		// example: bytes 00 00 00 FE give 0xFE000000. Any byte left unset throws
		// NullPointerException.
		return buffer[0] + Long.rotateLeft(buffer[1], 8) + Long.rotateLeft(buffer[2], 16) + Long.rotateLeft(buffer[3], 24);
	}
}
