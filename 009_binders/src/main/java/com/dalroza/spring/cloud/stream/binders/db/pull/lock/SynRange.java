/*
 * Holds a count together with min and max bounds, both stored as strings. The bound getters return
 * a BigDecimal when the text parses as a number, and the text itself otherwise.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.lock;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.math.NumberUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SynRange implements Serializable {
	private static final long serialVersionUID = 1872072195223644590L;
	private int count = 0;
	private String min = null;
	private String max = null;
	public Object getMax() {
		return getDefaultBigDecimalOrString(max);
	}

	public Object getMin() {
		return getDefaultBigDecimalOrString(min);
	}

    // Numeric bounds become BigDecimal, anything else stays a string ("" for null)
    @Nullable
    private Serializable getDefaultBigDecimalOrString(String value) {
        return NumberUtils.isCreatable(value) ? new BigDecimal(value) : value == null ? "" : value;
    }

    /**
     * Prints the raw stored strings, so an unset bound shows as null rather than "".
     */
    @Override
    public String toString() {
        return "SynRange{" +
                "count=" + count +
                ", min='" + min + '\'' +
                ", max='" + max + '\'' +
                '}';
    }
}
