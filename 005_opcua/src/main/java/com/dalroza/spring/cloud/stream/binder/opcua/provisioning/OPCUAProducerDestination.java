/*
 * Names an OPC UA producer target. The name is trimmed once in the constructor, so a null name
 * throws there. Every partition number returns the same name, so partitioning never changes the
 * reported destination.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.provisioning;

import org.springframework.cloud.stream.provisioning.ProducerDestination;

public class OPCUAProducerDestination implements ProducerDestination {
    private final String destinationName;
    public OPCUAProducerDestination(String destinationName) {
        this.destinationName = destinationName.trim();
    }

    @Override
    public String getName() {
        return destinationName;
    }

    @Override
    public String getNameForPartition(int partition) {
        return destinationName;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append("OPCUAProducerDestination{");
        sb.append("destinationName='");
        sb.append(destinationName);
        sb.append('\'');
        sb.append('}');

        return sb.toString();
    }
}
