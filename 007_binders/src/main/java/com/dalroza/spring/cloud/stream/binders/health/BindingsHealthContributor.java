/*
 * Keeps one health contributor per binding name and exposes them together, so the health endpoint
 * shows a child entry for each registered binding.
 */
package com.dalroza.spring.cloud.stream.binders.health;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Stream;

import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.HealthContributor;

/** The health of each binding of the binder, by binding name. */
public class BindingsHealthContributor implements CompositeHealthContributor {
    /**
     * The map is sorted and concurrent: a binding can be added while health is being read, and
     * stream lists entries in binding-name order.
     */
    private final Map<String, HealthContributor> contributors = new ConcurrentSkipListMap<>();

    /**
     * Adding under an existing name replaces the earlier contributor.
     */
    public void addBindingContributor(String bindingName, HealthContributor contributor) {
        contributors.put(bindingName, contributor);
    }

    @Override
    public HealthContributor getContributor(String name) {
        return contributors.get(name);
    }

    @Override
    public Stream<Entry> stream() {
        return contributors.entrySet().stream().map(entry -> new Entry(entry.getKey(), entry.getValue()));
    }
}
