/*
 * Loads the client's identity from a keystore in one call to load, which fills the three fields
 * that the getters then return; before load runs, all three are null.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.config;

import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUABinderProperties;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/** Reads the client's key pair and certificate chain from the keystore file {@code certificate-path} (PKCS12). */
class KeyStoreLoader {
    private KeyPair clientKeyPair;
    private X509Certificate clientCertificate;
    private X509Certificate[] clientCertificateChain;

    KeyStoreLoader load(OPCUABinderProperties.Certificate certificate) throws Exception {
        // The same password unlocks both the store and the private key under the alias.
        char[] password = certificate.getPassword().toCharArray();
        // The store type comes from getCertificateInstance, e.g. "PKCS12".
        KeyStore keyStore = KeyStore.getInstance(certificate.getCertificateInstance());
        try (InputStream in = Files.newInputStream(Path.of(certificate.getCertificatePath()))) {
            keyStore.load(in, password);
        }
        Key key = keyStore.getKey(certificate.getClientAlias(), password);
        // This check also fails when the alias is missing, since getKey then returns null.
        if (!(key instanceof PrivateKey)) {
            throw new IllegalStateException("No private key under alias '" + certificate.getClientAlias() + "' in " + certificate.getCertificatePath());
        }
        clientCertificate = (X509Certificate) keyStore.getCertificate(certificate.getClientAlias());
        Certificate[] chain = keyStore.getCertificateChain(certificate.getClientAlias());
        // Every chain entry is cast to X509Certificate, in the order the keystore returns them,
        // starting with the alias's own certificate.
        clientCertificateChain = Arrays.stream(chain).map(X509Certificate.class::cast).toArray(X509Certificate[]::new);
        // The public half comes from the alias's certificate and the private half from the store.
        clientKeyPair = new KeyPair(clientCertificate.getPublicKey(), (PrivateKey) key);
        // Returning this lets a caller chain load with a getter.
        return this;
    }

    KeyPair getClientKeyPair() {
        return clientKeyPair;
    }

    X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    X509Certificate[] getClientCertificateChain() {
        return clientCertificateChain;
    }
}
