package com.dalroza.spring.cloud.stream.binders.db.push.utility;

import java.util.HexFormat;

/** Conversions of payload values to column types. */
public final class DataTypeUtil {
    private DataTypeUtil() {
    }

    /** @return the bytes a hexadecimal string stands for */
    public static byte[] decodeHexString(String hex) {
        return HexFormat.of().parseHex(hex.trim());
    }
}
