package com.meltatra.im.util;

/**
 * String helpers of the server.
 */
public class StringUtility {

    /**
     * Parses "true" or "false", ignoring case and surrounding blanks.
     *
     * @throws IllegalArgumentException naming any other value
     */
    public static boolean getBoolean(String s) {
	// A null argument throws NullPointerException, not IllegalArgumentException.
	String v = s.trim();
	if (v.equalsIgnoreCase("true")) {
	    return true;
	}
	if (v.equalsIgnoreCase("false")) {
	    return false;
	}
	// The message quotes the input untrimmed.
	throw new IllegalArgumentException("Not a boolean: " + s);
    }
}
