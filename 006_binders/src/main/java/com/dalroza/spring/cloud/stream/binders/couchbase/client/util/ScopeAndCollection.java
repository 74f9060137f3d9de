/*
 * Holds a scope/collection name pair and parses it from a dotted spec; a three-part spec gets the
 * subclass that also carries a bucket.
 */
package com.dalroza.spring.cloud.stream.binders.couchbase.client.util;

/** A collection of the configured bucket. */
public class ScopeAndCollection {
    private final String scope;
    private final String collection;

    public ScopeAndCollection(String scope, String collection) {
        this.scope = scope;
        this.collection = collection;
    }

    /** @return "scope.collection", or with three parts a collection of another bucket */
    public static ScopeAndCollection parse(String spec) {
        // "inventory.items" gives scope inventory and collection items. split drops trailing empty
        // parts, so "inventory.items." is accepted as the same two parts.
        String[] parts = spec.trim().split("\\.");
        if (parts.length == 3) {
            return new ScopeAndCollectionWithBucket(parts[0], parts[1], parts[2]);
        }
        // A spec with one part, or with four or more, is rejected.
        if (parts.length != 2) {
            throw new IllegalArgumentException("Expected scope.collection or bucket.scope.collection: " + spec);
        }
        return new ScopeAndCollection(parts[0], parts[1]);
    }

    public String getScope() {
        return scope;
    }

    public String getCollection() {
        return collection;
    }

    public boolean hasBucketSpec() {
        return false;
    }
}
