package com.jalverex.serdes;

import java.nio.charset.Charset;

/**
 * Reads an encoding from a configuration value.
 */
public final class EncodingUtil {

	private EncodingUtil() {
	}

	/**
	 * Get the encoding a configuration value names.
	 *
	 * @param encoding  a {@link Charset} or the name of one
	 * @return the charset
	 * @throws IllegalArgumentException if the value names no charset this JVM supports
	 */
	public static Charset getEncoding(Object encoding) {
		if (encoding instanceof Charset) {
			return (Charset) encoding;
		}
		try {
			return Charset.forName(encoding.toString().trim());
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Unsupported encoding: " + encoding, e);
		}
	}
}
