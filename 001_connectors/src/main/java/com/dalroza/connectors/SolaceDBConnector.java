/*
 * Starts a Spring Boot application that enables JPA repositories and entity scanning over a fixed
 * set of packages, and applies the EnableDatasourceRetry annotation. Spring reads the annotations
 * on this class at startup, so the package lists below decide which repositories, entities and
 * components exist.
 */
package com.dalroza.connectors;

import com.dalroza.spring.cloud.stream.binders.db.annotation.EnableDatasourceRetry;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The repository, component and entity lists differ. A package added to one list is not picked up
 * by the others. Component scanning covers only its listed packages, not this class's own package.
 */
@EnableJpaRepositories(
		{"com.dalroza.connector.db.pull.entity", "com.dalroza.connector.db.push.entity", "com.jalverex.connectors.database", "com.jalverex.connectors.entity","com.dalroza.connectors.database.sink.entity","com.dalroza.connectors.database.source.entity"})
@SpringBootApplication(scanBasePackages = {"com.dalroza.connector.db.pull.entity", "com.dalroza.connectors.database.sink.entity","com.dalroza.connectors.database.source.entity"})
@EntityScan(basePackages = {"com.jalverex.connectors.database.source.entity","com.dalroza.connector.db.pull.entity", "com.dalroza.connector.db.push.entity", "com.jalverex.connectors.database", "com.jalverex.connectors.entity","com.dalroza.connectors.database.sink.entity","com.dalroza.connectors.database.source.entity"})
@EnableDatasourceRetry
public class SolaceDBConnector {

	public static void main(String[] args) {
		// Command-line arguments are handed to Spring, where they can override configuration
		// properties.
		SpringApplication.run(SolaceDBConnector.class, args);
	}
}
