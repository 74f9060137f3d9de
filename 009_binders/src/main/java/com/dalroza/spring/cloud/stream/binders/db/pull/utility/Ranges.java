package com.dalroza.spring.cloud.stream.binders.db.pull.utility;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.math.NumberUtils;

/** Order values of rows compared as numbers when both are numeric (or dates), else as text. */
public final class Ranges {
    private Ranges() {
    }

    public static int compare(Object left, Object right) {
        String l = text(left);
        String r = text(right);
        // Numeric text compares by value, so 9 against "10" gives -1 where text would put "9"
        // after "10". A mix of numeric and other text compares as text.
        if (NumberUtils.isParsable(l) && NumberUtils.isParsable(r)) {
            return new BigDecimal(l).compareTo(new BigDecimal(r));
        }
        return l.compareTo(r);
    }

    /** @return the value as kept in the last-value queue: a date as its milliseconds */
    public static String text(Object value) {
        // Dates, subclasses included, become their milliseconds, so two dates compare numerically.
        return value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value);
    }
}
