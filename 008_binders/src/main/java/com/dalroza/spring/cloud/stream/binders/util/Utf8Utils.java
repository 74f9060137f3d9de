package com.dalroza.spring.cloud.stream.binders.util;

/** Repairs text that cannot be encoded as UTF-8. */
public final class Utf8Utils {
    private Utf8Utils() {
    }

    /** @return the text with each unpaired surrogate, which UTF-8 cannot encode, replaced by U+FFFD */
    public static String replaceInvalidUtf8(String text) {
        StringBuilder repaired = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean paired = Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1));
            if (paired) {
                if (repaired != null) {
                    repaired.append(c).append(text.charAt(i + 1));
                }
                i++;
            } else if (Character.isSurrogate(c)) {
                if (repaired == null) {
                    repaired = new StringBuilder(text.length()).append(text, 0, i);
                }
                repaired.append('\uFFFD');
            } else if (repaired != null) {
                repaired.append(c);
            }
        }
        return repaired == null ? text : repaired.toString();
    }
}
