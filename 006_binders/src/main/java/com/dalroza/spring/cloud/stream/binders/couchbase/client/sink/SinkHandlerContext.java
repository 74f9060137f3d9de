package com.dalroza.spring.cloud.stream.binders.couchbase.client.sink;

/** What a SinkHandler is given once, at initialization; nothing yet. */
public class SinkHandlerContext {
}
