/*
 * Stand-in for com.solacesystems.common.util.Base64, written from this project's one call (decode).
 */
package com.solacesystems.common.util;

public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String encoded) {
        return java.util.Base64.getMimeDecoder().decode(encoded);
    }
}
