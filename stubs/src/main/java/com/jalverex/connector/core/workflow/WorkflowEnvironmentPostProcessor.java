/*
 * Stand-in for the connector framework (com.jalverex.connector.core): its workflows, written from this project's callers.
 */
package com.jalverex.connector.core.workflow;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MapPropertySource;

/**
 * Finds the workflows (each binding {@code input-N} that has an {@code output-N}) and binds function
 * {@code workflowN} between them.
 */
public class WorkflowEnvironmentPostProcessor implements EnvironmentPostProcessor {
    private static final Pattern BINDING = Pattern.compile("spring\\.cloud\\.stream\\.bindings\\.(input|output)-(\\d+)\\..+");

    /** @return the numbers N for which the environment configures both bindings input-N and output-N */
    static TreeSet<Integer> workflows(ConfigurableEnvironment environment) {
        TreeSet<Integer> numbers = new TreeSet<>();
        TreeSet<Integer> outputs = new TreeSet<>();
        environment.getPropertySources().forEach(source -> {
            if (source instanceof EnumerablePropertySource) {
                for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
                    Matcher matcher = BINDING.matcher(name);
                    if (matcher.matches()) {
                        ("input".equals(matcher.group(1)) ? numbers : outputs).add(Integer.valueOf(matcher.group(2)));
                    }
                }
            }
        });
        numbers.retainAll(outputs);
        return numbers;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        TreeSet<Integer> numbers = workflows(environment);
        if (numbers.isEmpty()) {
            return;
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        StringBuilder definition = new StringBuilder(environment.getProperty("spring.cloud.function.definition", ""));
        for (Integer n : numbers) {
            definition.append(definition.length() == 0 ? "" : ";").append("workflow").append(n);
            properties.put("spring.cloud.stream.function.bindings.workflow" + n + "-in-0", "input-" + n);
            properties.put("spring.cloud.stream.function.bindings.workflow" + n + "-out-0", "output-" + n);
        }
        properties.put("spring.cloud.function.definition", definition.toString());
        environment.getPropertySources().addFirst(new MapPropertySource("connectorWorkflows", properties));
    }
}
