package com.dalroza.spring.cloud.stream.binder.opcua.properties;

/** Producer settings of an opcua binding; a producer writes each message's value to the node its destination names. */
public class OPCUAProducerProperties {
}
