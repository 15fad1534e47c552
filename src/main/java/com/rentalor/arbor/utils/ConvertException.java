/*
 * Checked exception holding only a message, declared by the converter interfaces.
 */
package com.rentalor.arbor.utils;

public class ConvertException extends Exception {

	public ConvertException(String message) {
		super(message);
	}
}
