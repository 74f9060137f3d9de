/*
 * Bundles an entity, its type name and the persistence operation to apply; outside the package,
 * instances come from the builder.
 */
package com.dalroza.spring.cloud.stream.binders.db.jpa;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@Builder
public class JpaCommand {
    String entityType;
    Object entity;
    Operation op;

    public enum Operation {
        save,
        insert,
        update,
        delete
    }
}
