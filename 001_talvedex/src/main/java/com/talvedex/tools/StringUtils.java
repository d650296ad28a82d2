package com.talvedex.tools;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class StringUtils {
	/*
	 * This method keeps only digits, '.', '-' and, if allowComma is set, ',' from the supplied string (e.g. a1.5b-2 will become 1.5-2).
	 */
	public static String stripNonNumberCharacters(final String t, boolean allowComma) {
		if (t == null) return null;
		StringBuffer sb = new StringBuffer(t.length());
		String digits = "0123456789.-" + (allowComma ? "," : "");
		for (int i = 0; i < t.length(); i++) {
			if (digits.contains(String.valueOf(t.charAt(i)))) {
				sb.append(t.charAt(i));
			}
		}
		return sb.toString();
	}

	public static String generateTimeStampString() {
		// Built per call because SimpleDateFormat is not thread-safe; uses the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		return sdf.format(new Timestamp(System.currentTimeMillis()));
	}

	public static String generateRandomString() {
		// Drops the hyphens, leaving the 32 hex digits of a random UUID.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
