/*
 * Turns message payloads into short strings for display: byte arrays are cut to maxLength bytes
 * and decoded as UTF-8, and strings are cut to maxLength characters. "..." is added only when
 * something was dropped.
 */
package com.dalroza.spring.cloud.stream.binders.util;

import java.nio.charset.StandardCharsets;

public final class MessageDataHelper {
    private MessageDataHelper() {
        throw new UnsupportedOperationException("Cannot instantiate MessageDataHelper");
    }

    public static String truncateMessageData(byte[] data, int maxLength) {
        if (data == null) {
            return "null";
        }
        
        // For example, a 10-byte payload with maxLength 4 keeps the first 4 bytes. A 3-byte
        // payload keeps all 3.
        int byteLength = Math.min(data.length, maxLength);
        String truncated = new String(data, 0, byteLength, StandardCharsets.UTF_8);
        
        // Keep the decoded text within maxLength characters
        if (truncated.length() > maxLength) {
            truncated = truncated.substring(0, maxLength);
        }
        
        // The ellipsis depends on dropped bytes, not characters, so the result can run to
        // maxLength plus three characters.
        return data.length > byteLength ? truncated + "..." : truncated;
    }

    public static String truncateMessageData(String data, int maxLength) {
        if (data == null) {
            return "null";
        }
        // For example, "abcdef" with maxLength 3 gives "abc...", while "abc" comes back unchanged.
        if (data.length() <= maxLength) {
            return data;
        }
        return data.substring(0, maxLength) + "...";
    }
}
