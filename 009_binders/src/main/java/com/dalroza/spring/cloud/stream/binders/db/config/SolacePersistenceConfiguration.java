/*
 * Registers primary data source and JPA property beans bound under the
 * solace-persistence.datasource and solace-persistence.jpa prefixes. Each bean is created only
 * when its key property (url or database) is set. @Primary makes it win over any other bean of the
 * same type.
 */
package com.dalroza.spring.cloud.stream.binders.db.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jpa.autoconfigure.JpaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class SolacePersistenceConfiguration {

    @Primary
    @ConditionalOnProperty(prefix = "solace-persistence.datasource", value = "url")
    @ConfigurationProperties(prefix = "solace-persistence.datasource")
    @Bean public DataSourcePropertiesWithRetry dataSourceProperties() {
        return new DataSourcePropertiesWithRetry();
    }

    @Primary
    @ConditionalOnProperty(prefix = "solace-persistence.jpa", value = "database")
    @ConfigurationProperties(prefix = "solace-persistence.jpa")
    @Bean public JpaProperties jpaProperties() {
        return new JpaProperties();
    }
}
