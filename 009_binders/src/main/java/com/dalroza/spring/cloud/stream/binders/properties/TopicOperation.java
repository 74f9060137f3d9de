package com.dalroza.spring.cloud.stream.binders.properties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** The topics whose messages an entity is written for with one operation, and where the rows sit in the payload. */
@Data
public class TopicOperation {
    private List<String> topics = new ArrayList<>();
    private String sql;
    /** Path of the node holding the rows, e.g. "/order" or "/" for the whole payload. */
    private String jsonNodePrefix = "/";
}
