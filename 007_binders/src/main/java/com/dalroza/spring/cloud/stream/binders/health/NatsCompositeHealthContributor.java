/*
 * Exposes binding health to the actuator as a composite with a single child named "bindings", held
 * both in an insertion-ordered map for streaming and in a field for direct lookup. The binder
 * reaches the bindings contributor through the getter to add one indicator per binding.
 */
package com.dalroza.spring.cloud.stream.binders.health;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.HealthContributor;

/**
 * This class is used for the binder health indicator and other health indicators
 */
public class NatsCompositeHealthContributor implements CompositeHealthContributor {
    private static final String BINDINGS_COMPONENT_NAME = "bindings";
    private final Map<String, HealthContributor> contributors = new LinkedHashMap<>();
    private final BindingsHealthContributor bindingsHealthContributor;

    public NatsCompositeHealthContributor(BindingsHealthContributor bindingsHealthContributor){
        this.bindingsHealthContributor = bindingsHealthContributor;
        this.contributors.put(BINDINGS_COMPONENT_NAME,bindingsHealthContributor);
    }

    @Override
    public HealthContributor getContributor(String name) {
        // Only "bindings" resolves; any other name, for example "nats", yields null.
        return switch (name) {
            case BINDINGS_COMPONENT_NAME -> this.bindingsHealthContributor;
            default -> null;
        };
    }

    @NotNull
    @Override
    public Stream<Entry> stream() {
        // Each map entry becomes a composite entry; since only the constructor puts into the map,
        // the stream yields exactly one entry.
        return this.contributors.entrySet().stream().map((entry) -> new Entry(entry.getKey(), entry.getValue()));
    }

    public BindingsHealthContributor getBindingsHealthContributor() {
        return bindingsHealthContributor;
    }
}
