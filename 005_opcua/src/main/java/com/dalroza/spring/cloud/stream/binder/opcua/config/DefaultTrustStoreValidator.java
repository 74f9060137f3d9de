/*
 * Builds a JSSE trust manager over the JVM's default trust store once, at construction, and uses
 * it to check each server chain that Milo passes in. The second overload runs the same chain check
 * and then adds an application-URI check.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.config;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.validation.CertificateValidationUtil;

/** Trusts a server whose certificate chain the JVM's default trust store (cacerts) trusts, and whose certificate names its application URI. */
class DefaultTrustStoreValidator implements ClientCertificateValidator {
    private final X509TrustManager trustManager;

    DefaultTrustStoreValidator() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the JVM's default trust store.
        factory.init((KeyStore) null);
        // Takes the first X509TrustManager the factory returns; if there is none, construction
        // fails with GeneralSecurityException.
        trustManager = (X509TrustManager) Arrays.stream(factory.getTrustManagers())
                .filter(X509TrustManager.class::isInstance).findFirst()
                .orElseThrow(() -> new GeneralSecurityException("No default X509 trust manager"));
    }

    @Override
    public void validateCertificateChain(List<X509Certificate> chain) throws UaException {
        try {
            // The auth type is the leaf certificate's key algorithm, e.g. "RSA". An empty chain
            // fails at chain.get(0) inside the try and is reported like any other untrusted chain.
            trustManager.checkServerTrusted(chain.toArray(new X509Certificate[0]), chain.get(0).getPublicKey().getAlgorithm());
        } catch (Exception e) {
            throw new UaException(StatusCodes.Bad_SecurityChecksFailed, "Server certificate not trusted by the default trust store: " + e.getMessage(), e);
        }
    }

    @Override
    public void validateCertificateChain(List<X509Certificate> chain, String applicationUri, String... validHostNames) throws UaException {
        validateCertificateChain(chain);
        // The URI check runs only after the chain is trusted, and only when a URI is given.
        if (applicationUri != null) {
            CertificateValidationUtil.checkApplicationUri(chain.get(0), applicationUri);
        }
    }
}
