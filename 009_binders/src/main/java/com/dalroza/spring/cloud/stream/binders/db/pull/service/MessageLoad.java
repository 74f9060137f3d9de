/*
 * Carries a list of objects with its topic, XML text, header map, index, readiness flag and
 * start/end positions, while Lombok supplies the accessors and equality.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.ObjectUtils;

@Data
public class MessageLoad implements Serializable {
    private static final long serialVersionUID = 6164788722188064580L;
    private int index;
    private boolean ready = false;
    private String xml;
    private String topic;
    private int start;
    private int end;
    private Map<String, String> headerMap = new HashMap<>();
    private List<Object> objectList = new ArrayList<>();

    @Override
    public String toString() {
        // Concatenates only the non-empty elements, with no separators, so ["a", null, "", "b"]
        // gives "ab".
        StringBuilder sb = new StringBuilder();
        for (Object o : objectList) {
            if (ObjectUtils.isNotEmpty(o))
            sb.append(o);
        }
        return sb.toString();
    }

    public MessageLoad(List<Object> objectList) {
        // Keeps the caller's list itself rather than a copy, so a null argument replaces the
        // default empty list with null.
        this.objectList = objectList;
    }
}
