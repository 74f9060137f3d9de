/*
 * Hibernate naming strategy that upper-cases schema names when logical names are turned into
 * physical ones; all other names follow the standard implementation.
 */
package com.dalroza.spring.cloud.stream.binders.db.config;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;

public class OracleUppercaseSchemaStrategy extends PhysicalNamingStrategyStandardImpl {

	private static final long serialVersionUID = 1383021413247872469L;

	@Override
    public Identifier toPhysicalSchemaName(Identifier logicalName, JdbcEnvironment context) {
		// A missing schema name stays null, so no schema is applied.
		if(logicalName == null) {
			return null;
		}
		
		// Upper-casing uses the JVM's default locale, so a logical schema app_data becomes
		// APP_DATA.
		String schemaName = logicalName.getText().toUpperCase();
        return Identifier.toIdentifier(schemaName);
    }
}
