/*
 * Turns strings into bytes with a charset that starts as UTF-8; configure can replace it from the
 * encoding key, and serialize uses whichever charset is current.
 */
package com.jalverex.serdes;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Serializer for strings.
 * 
 *
 */
public class StringSerializer implements Serializer<String> {
	
	/**
	 * Stays UTF-8 unless configure finds an encoding entry.
	 */
	private Charset encoding = StandardCharsets.UTF_8;

	public static final String SOLACE_SERIALIZER_STRING_ENCODING = "solace.serializer.string.encoding"; //$NON-NLS-1$

	/**
	 * The constructor for the StringSerializer.
	 */
	public StringSerializer() {
	}
	
	/**
	 * Configure this class.
	 * 
	 * @param configs  Configs in key/value pairs.
	 */
	@Override
	public void configure(Map<String, ?> configs) {
		if (configs == null)
			throw new IllegalArgumentException("properties must not be null");
		
		Object encodingObj = configs.get(SOLACE_SERIALIZER_STRING_ENCODING);
		// A missing key keeps the current encoding rather than resetting it.
		if (encodingObj == null) {
			return;
		}
		encoding = EncodingUtil.getEncoding(encodingObj);
	}

	@Override
	public byte[] serialize(String topic, String data) {
        // Null data yields null, not an empty array.
        if (data == null) {
            return null;
        }
        return data.getBytes(encoding);
	}

}
