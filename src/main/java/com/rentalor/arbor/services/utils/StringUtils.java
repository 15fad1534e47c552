/*
 * Wraps Apache Commons Lang string calls and java.lang.Character tests behind one class. Only
 * split and isEmpty carry their own logic, and split relies on isEmpty for its null or empty
 * check.
 */
package com.rentalor.arbor.services.utils;

import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers used across the project. Left/right never throw on a negative or too long
 * length; split has tokenizer semantics (each character of delims separates, empty tokens dropped).
 */
public class StringUtils {

	/**
	 * Null or empty input gives an empty array without building a tokenizer. Runs of delimiters
	 * yield no empty tokens, so split("a,,b", ",") gives {"a", "b"} and split(",", ",") gives no
	 * tokens at all.
	 */
	public static String[] split(String s, String delims) {
		if (isEmpty(s)) return new String[0];
		StringTokenizer st = new StringTokenizer(s, delims);
		// countTokens sizes the array up front, so the loop reads exactly that many tokens.
		String[] tokens = new String[st.countTokens()];
		for (int i = 0; i < tokens.length; i++)
			tokens[i] = st.nextToken();
		return tokens;
	}

	public static String join(List<String> list, String separator) {
		return org.apache.commons.lang.StringUtils.join(list, separator);
	}

	public static String chop(String s) {
		return org.apache.commons.lang.StringUtils.chop(s);
	}

	public static String getLeft(String s, int length) {
		return org.apache.commons.lang.StringUtils.left(s, length);
	}

	public static String getRight(String s, int length) {
		return org.apache.commons.lang.StringUtils.right(s, length);
	}

	public static String replace(String s, String find, String replacement) {
		return org.apache.commons.lang.StringUtils.replace(s, find, replacement);
	}

	public static boolean isEmpty(String s) {
		// A string of blanks is not empty here; only null or length zero is.
		return s == null || s.length() == 0;
	}

	public static int countOccurrences(String s, char c) {
		return org.apache.commons.lang.StringUtils.countMatches(s, String.valueOf(c));
	}

	public static boolean isDigit(char c) {
		return Character.isDigit(c);
	}

	public static boolean isAlpha(char c) {
		return Character.isLetter(c);
	}

	public static boolean isWhiteSpace(char c) {
		return Character.isWhitespace(c);
	}
}
