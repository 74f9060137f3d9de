/*
 * Checks that StringSerializer encodes in UTF-8 when its configuration names no encoding. A later
 * configure with an encoding key switches the charset, and a null value gives null. An unknown
 * charset name makes configure throw IllegalArgumentException.
 */
package com.jalverex.serdes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StringSerializerTest {

	@Test
	void serializesInConfiguredEncodingUtf8ByDefault() {
		StringSerializer serializer = new StringSerializer();
		serializer.configure(Map.of());
		assertArrayEquals("grüß".getBytes(StandardCharsets.UTF_8), serializer.serialize("t", "grüß"));

		serializer.configure(Map.of(StringSerializer.SOLACE_SERIALIZER_STRING_ENCODING, "ISO-8859-1"));
		// In ISO-8859-1, ü and ß are the single bytes 0xFC and 0xDF, while UTF-8 takes two bytes
		// for each, so this differs from the first result.
		assertArrayEquals(new byte[] { 'g', 'r', (byte) 0xFC, (byte) 0xDF }, serializer.serialize("t", "grüß"));
		assertNull(serializer.serialize("t", null));
	}

	@Test
	void rejectsUnknownEncoding() {
		StringSerializer serializer = new StringSerializer();
		assertThrows(IllegalArgumentException.class,
				() -> serializer.configure(Map.of(StringSerializer.SOLACE_SERIALIZER_STRING_ENCODING, "no-such-charset")));
	}
}
