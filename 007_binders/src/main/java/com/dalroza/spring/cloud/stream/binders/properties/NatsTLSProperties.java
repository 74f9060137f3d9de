/*
 * Holds the TLS settings bound from a binding's tls.* properties as plain getters and setters. No
 * value is validated, so each store, password and algorithm stays null until it is set.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

/** TLS of a NATS connection ({@code tls.*} of a binding). */
public class NatsTLSProperties {
    /**
     * TLS stays off unless this is set to true.
     */
    private boolean enabled = false;
    /**
     * Also defaults to false; nothing in this class links it to the store settings.
     */
    private boolean opentls = false;
    /**
     * Stores are kept as strings exactly as given; nothing here checks that the paths exist or
     * that the passwords match them.
     */
    private String keyStore;
    private String keyStorePassword;
    private String trustStore;
    private String trustStorePassword;
    /**
     * Stays null when not set, because this class supplies no default algorithm.
     */
    private String algorithm;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isOpentls() {
        return opentls;
    }

    public void setOpentls(boolean opentls) {
        this.opentls = opentls;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
