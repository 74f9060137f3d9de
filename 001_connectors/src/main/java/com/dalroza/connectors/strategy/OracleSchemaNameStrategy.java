/*
 * A Hibernate physical naming strategy that upper-cases schema names and otherwise keeps the
 * parent's standard naming.
 */
package com.dalroza.connectors.strategy;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;

public class OracleSchemaNameStrategy extends PhysicalNamingStrategyStandardImpl {
    @Override
    public Identifier toPhysicalSchemaName(Identifier logicalName, JdbcEnvironment context) {
        if (logicalName != null) {
            // For example, the logical schema "sales" becomes "SALES"; toUpperCase uses the
            // default locale.
            String schemaName = logicalName.getText().toUpperCase(); // Convert to uppercase
            return Identifier.toIdentifier(schemaName);
        }
        // A null name passes through, so there is still no schema.
        return logicalName;
    }
}
