package com.dalroza.spring.cloud.stream.binders.couchbase.client.sink;

/** What a SinkHandler tells the sink to do with a message; no handler is in use yet. */
public class SinkAction {
}
