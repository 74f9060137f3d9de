package com.jalverex.serdes;

import java.util.Map;

/**
 * Turns a value into bytes for a topic.
 *
 * @param <T> the type of the value
 */
public interface Serializer<T> {

	/**
	 * Configure this serializer.
	 *
	 * @param configs  Configs in key/value pairs.
	 */
	void configure(Map<String, ?> configs);

	/**
	 * Serialize a value.
	 *
	 * @param topic  the topic the value is for
	 * @param data   the value, may be null
	 * @return the bytes, or null for a null value
	 */
	byte[] serialize(String topic, T data);
}
