package com.dalroza.spring.cloud.stream.binders.couchbase.client.util;

/** A collection of a bucket other than the configured one. */
public class ScopeAndCollectionWithBucket extends ScopeAndCollection {
    private final String bucket;

    public ScopeAndCollectionWithBucket(String bucket, String scope, String collection) {
        super(scope, collection);
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    /**
     * Always true, even when the bucket given to the constructor is null or empty.
     */
    @Override
    public boolean hasBucketSpec() {
        return true;
    }
}
