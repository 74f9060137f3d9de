/*
 * Tests that the OPC UA client built by OPCUABinderAutoConfiguration.createClient from
 * OPCUABinderProperties can log in to a server stub and read from it. One stub serves every test.
 * It is started once for the class on a free port with user "user", password "password" and its
 * own PKI folder under the temp dir. Each test builds fresh properties pointing at the stub's
 * endpoint and goes through readCounter, which connects, reads the stub's first node and
 * disconnects. Login and trust failures surface as ExecutionException from the client's futures,
 * and the negative cases assert exactly that.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUABinderProperties;

import stubs.opcua.OpcUaServerStub;

/** The shared OpcUaClient of opcua.java.*: username, X.509 user, secured channel with the client keystore, and trust validation. */
class OpcUaClientLoginTest {
    /**
     * Temp dir shared by the whole class; it holds the server's PKI folder and the certificate,
     * key, keystore and trust files the tests write.
     */
    @TempDir
    static Path dir;
    static OpcUaServerStub server;
    static String endpoint;

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and the socket is closed again before the
        // stub binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new OpcUaServerStub(port, "user", "password", dir.resolve("server-pki"));
        endpoint = server.endpointUrl(port);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    private static OPCUABinderProperties properties() {
        OPCUABinderProperties properties = new OPCUABinderProperties();
        properties.setEndpointUrl(endpoint);
        return properties;
    }

    /** Connects, reads Counter, disconnects. */
    private static void readCounter(OPCUABinderProperties properties) throws Exception {
        // A fresh client per call, so each change to the properties takes effect; the finally
        // block disconnects even when the read or the assertion fails.
        OpcUaClient client = new OPCUABinderAutoConfiguration().createClient(properties);
        try {
            client.connect().get();
            // Reads the first node id the stub lists, without timestamps, and unwraps the value
            // from its DataValue and Variant; an Integer proves the session could read.
            Object counter = client.readValue(0, TimestampsToReturn.Neither, NodeId.parse(server.nodeIds().get(0))).get().getValue().getValue();
            assertTrue(counter instanceof Integer);
        } finally {
            client.disconnect().get();
        }
    }

    private static X509Certificate certificate(KeyPair keyPair, String name) throws Exception {
        return new SelfSignedCertificateBuilder(keyPair).setCommonName(name).setOrganization("test").setOrganizationalUnit("test")
                .setLocalityName("test").setStateName("test").setCountryCode("DE").setApplicationUri("urn:solace:opcua:connector")
                .addDnsName("localhost").addIpAddress("127.0.0.1").build();
    }

    @Test
    void usernameAndX509UserLogIn() throws Exception {
        OPCUABinderProperties user = properties();
        user.setUsername("user");
        user.setPassword("password");
        readCounter(user);
        // The same properties with a wrong password make the connect future fail, which get()
        // rethrows as ExecutionException.
        user.setPassword("wrong");
        assertThrows(ExecutionException.class, () -> readCounter(user));

        KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        // The user certificate is written DER-encoded and the private key in its default encoding,
        // which is PKCS#8 for an RSA key.
        Path certificate = Files.write(dir.resolve("user.der"), certificate(keyPair, "user").getEncoded());
        Path key = Files.write(dir.resolve("user.key"), keyPair.getPrivate().getEncoded());
        OPCUABinderProperties x509 = properties();
        x509.setUserCertificate(certificate.toString());
        x509.setUserCertificatePrivateKey(key.toString());
        readCounter(x509);
    }

    @Test
    void securedChannelWithClientKeystoreTrustsOnlyWhatTheTrustStoreHolds() throws Exception {
        KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty keystore; entries cannot be added before it.
        keyStore.load(null, null);
        // The alias and password must match the clientAlias and password set on the properties
        // below, or the client key cannot be found.
        keyStore.setKeyEntry("opcua-client", keyPair.getPrivate(), "changeit".toCharArray(), new Certificate[] {certificate(keyPair, "client")});
        Path p12 = dir.resolve("client.p12");
        try (OutputStream out = Files.newOutputStream(p12)) {
            keyStore.store(out, "changeit".toCharArray());
        }
        Path trust = Files.createDirectories(dir.resolve("trust/trusted/certs"));
        // The server's certificate is placed under trusted/certs of the directory that is later
        // given as the custom trust store path, so validation accepts the stub.
        Files.write(trust.resolve("server.der"), server.certificate().getEncoded());

        OPCUABinderProperties secured = properties();
        secured.getCertificate().setCertificatePath(p12.toString());
        secured.getCertificate().setClientAlias("opcua-client");
        secured.getCertificate().setPassword("changeit");
        secured.getCertificate().setSecurityPolicy(SecurityPolicy.Basic256Sha256);
        secured.getCertificate().setValidateCertificates(true);
        secured.getCertificate().setCustomTrustStorePath(dir.resolve("trust").toString());
        readCounter(secured);

        // Emptying the custom path switches the properties to the default trust store. As the next
        // assertion expects, that store does not hold the stub's self-signed certificate.
        secured.getCertificate().setCustomTrustStorePath("");
        assertEquals(true, secured.getCertificate().getUseDefaultTrustStore());
        assertThrows(ExecutionException.class, () -> readCounter(secured));

        // With validation off, the same secured channel opens without checking the server
        // certificate.
        secured.getCertificate().setValidateCertificates(false);
        readCounter(secured);
        // The client's config carries an endpoint whose security policy matches the configured
        // one; this is checked without connecting.
        assertEquals(SecurityPolicy.Basic256Sha256.getUri(),
                new OPCUABinderAutoConfiguration().createClient(secured).getConfig().getEndpoint().getSecurityPolicyUri());
    }
}
