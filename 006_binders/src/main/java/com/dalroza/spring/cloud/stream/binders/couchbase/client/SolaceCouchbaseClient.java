/*
 * Builds a Couchbase cluster connection from a binder configuration, owns it, and hands out
 * buckets and collections from it. The constructor sets up an environment (TLS, I/O, timeouts,
 * exponential-backoff retry) and overlays caller-supplied environment properties. It then connects
 * with either password or client-certificate authentication and opens the configured default
 * bucket. Collections are resolved against that default bucket or against a named bucket that is
 * opened lazily and cached. close disconnects the cluster before shutting down the environment it
 * was built with.
 */
package com.dalroza.spring.cloud.stream.binders.couchbase.client;

import com.couchbase.client.core.env.AbstractMapPropertyLoader;
import com.couchbase.client.core.env.Authenticator;
import com.couchbase.client.core.env.CertificateAuthenticator;
import com.couchbase.client.core.env.CoreEnvironment;
import com.couchbase.client.core.env.IoConfig;
import com.couchbase.client.core.env.NetworkResolution;
import com.couchbase.client.core.env.PasswordAuthenticator;
import com.couchbase.client.core.env.SecurityConfig;
import com.couchbase.client.core.env.TimeoutConfig;
import com.couchbase.client.core.msg.kv.DurabilityLevel;
import com.couchbase.client.core.retry.BestEffortRetryStrategy;
import com.couchbase.client.core.util.CbStrings;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.ClusterOptions;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.env.ClusterEnvironment;
import com.couchbase.client.java.transactions.config.TransactionsConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.util.ScopeAndCollection;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.util.ScopeAndCollectionWithBucket;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.CouchbaseConfig;

import java.io.Closeable;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.messaging.MessagingException;

import reactor.util.annotation.Nullable;

public class SolaceCouchbaseClient implements Closeable {
    private final ClusterEnvironment env;
    private final Cluster cluster;
    private final Bucket bucket;

    /**
     * Opened buckets keyed by bucket name, seeded in the constructor with the default bucket so
     * that repeated lookups reuse one Bucket per name.
     */
    private final Map<String, Bucket> bucketMap = new HashMap<>();

    public SolaceCouchbaseClient(CouchbaseConfig config) {
        // Delegates with an empty property map, so the built environment has only the settings
        // derived from the config.
        this(config, Collections.emptyMap());
    }

    public SolaceCouchbaseClient(CouchbaseConfig config, Map<String, String> clusterEnvProps) {
        List<String> clusterAddress = config.getDcpSeedNodes();
        // Seed nodes joined with commas form the connection string, e.g. ["a","b"] becomes "a,b".
        String connectionString = String.join(",", clusterAddress);

        NetworkResolution networkResolution = NetworkResolution.DEFAULT;

        // Retry backoff starts at the retry interval, doubles each time, and is capped at
        // maxRetries times the interval; e.g. interval 2 s and 5 retries gives delays 2, 4, 8,
        // then 10 s. The cast to long makes that product long arithmetic.
        ClusterEnvironment.Builder envBuilder =
            ClusterEnvironment.builder()
                .transactionsConfig(TransactionsConfig.builder()
                    .durabilityLevel(DurabilityLevel.NONE))
                .securityConfig((SecurityConfig.Builder conf) -> {
                    conf.enableTls(config.isEnableTls())
                        .enableHostnameVerification(config.isEnableHostnameVerification());

                    // A trust store is configured only when a path is given; Optional.empty()
                    // passes no explicit store type.
                    if (!CbStrings.isNullOrEmpty(config.getTrustStorePath())) {
                        conf.trustStore(Paths.get(config.getTrustStorePath()),
                            config.getTrustStorePassword(),
                            Optional.empty());
                    }
                    if(!CbStrings.isNullOrEmpty(config.getTrustCertificatePath())) {
                        conf.trustCertificate(Paths.get(config.getTrustCertificatePath()));
                    }
                })
                .ioConfig((IoConfig.Builder conf) -> conf.networkResolution(networkResolution)
                    .numKvConnections(config.getNumKvConnections()))
                .timeoutConfig((TimeoutConfig.Builder conf) ->
                    conf.connectTimeout(Duration.ofSeconds(config.getBootstrapTimeout())).kvTimeout(Duration.ofSeconds(config.getKvTimeout())))
                .retryStrategy(BestEffortRetryStrategy.withExponentialBackoff(Duration.ofSeconds(config.getRetryInterval()),
                    Duration.ofSeconds((long) config.getMaxRetries() * config.getRetryInterval()), 2));

        // Runs before build() so the loaded properties are part of the built environment.
        applyCustomEnvironmentProperties(envBuilder, clusterEnvProps);

        env = envBuilder.build();

        cluster = Cluster.connect(connectionString,
            ClusterOptions.clusterOptions(
                CbStrings.isNullOrEmpty(config.getClientCertificatePath()) ? (Authenticator) PasswordAuthenticator.create(config.getCouchbaseUsername(), config.getCouchbasePassword()) :
                    (Authenticator) CertificateAuthenticator.fromKeyStore(Paths.get(config.getClientCertificatePath()), config.getClientCertificatePassword(), Optional.empty()))
                .environment(env));

        // An empty bucket name leaves no default bucket, and collection() then returns null for
        // specs that do not name a bucket.
        bucket = config.getBucket().isEmpty() ? null : cluster.bucket(config.getBucket());
        bucketMap.put(config.getBucket(), bucket);

        try {
            // Fixed two-second pause after connecting, before the constructor returns; an
            // interrupt is rethrown as an unchecked exception.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the map as a property loader; any failure becomes a MessagingException that carries
     * only the original message, not the cause.
     */
    private static void applyCustomEnvironmentProperties(ClusterEnvironment.Builder envBuilder, Map<String, String> envProps) {
        try {
            envBuilder.load(new AbstractMapPropertyLoader<CoreEnvironment.Builder>() {
                @Override
                protected Map<String, String> propertyMap() {
                    return envProps;
                }
            });
        } catch (Exception e) {
            throw new MessagingException("Failed to apply Couchbase environment properties; " + e.getMessage());
        }
    }

    public ClusterEnvironment env() {
        return env;
    }

    public Cluster cluster() {
        return cluster;
    }

    public @Nullable Bucket bucket() {
        return bucket;
    }

    /**
     * A spec that names its own bucket is resolved through the bucket cache; otherwise the default
     * bucket is used, or null if there is none.
     */
    public @Nullable Collection collection(ScopeAndCollection scopeAndCollection) {
        if (scopeAndCollection instanceof ScopeAndCollectionWithBucket) {
            ScopeAndCollectionWithBucket scopeAndCollectionWithBucket = (ScopeAndCollectionWithBucket) scopeAndCollection;
            return collectionWithBucketSpec(scopeAndCollectionWithBucket);
        } else if (bucket == null) {
            return null;
        } else {
            // The null check above means requireNonNull cannot fail here.
            return Objects.requireNonNull(bucket()).scope(scopeAndCollection.getScope()).collection(scopeAndCollection.getCollection());
        }
    }

    /**
     * On a cache miss the bucket is opened from the cluster and stored, so later calls for the
     * same name skip cluster.bucket().
     */
    public Collection collectionWithBucketSpec(ScopeAndCollectionWithBucket scopeAndCollection) {
        Bucket bucketLocal = bucketMap.get(scopeAndCollection.getBucket());
        if (bucketLocal == null) {
            bucketLocal = cluster.bucket(scopeAndCollection.getBucket());
            bucketMap.put(scopeAndCollection.getBucket(), bucketLocal);
        }
        return Objects.requireNonNull(bucketLocal).scope(scopeAndCollection.getScope()).collection(scopeAndCollection.getCollection());
    }

    @Override
    public void close() {
        // Disconnects first, because the cluster runs on this environment; the environment is shut
        // down only afterwards.
        cluster.disconnect();
        env.shutdown();
    }
}
