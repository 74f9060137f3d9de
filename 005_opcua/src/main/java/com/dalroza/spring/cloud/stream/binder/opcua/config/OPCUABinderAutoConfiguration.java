/*
 * Spring auto-configuration that builds one OPC UA client from the binder properties and hands it,
 * with a shared completion future, to the message channel binder. createClient first decides
 * transport security: a key store is loaded, and the configured policy used, only when all four
 * certificate settings are non-empty; otherwise SecurityPolicy.None applies. It then picks the
 * user identity, trying an X.509 user certificate, then username and password, then anonymous.
 * loadKeyStore also sets the validator field that createClient reads when building the client. The
 * binder bean hooks the future so that completing it disconnects the client and releases the
 * shared stack resources.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.config;

import com.dalroza.spring.cloud.stream.binder.opcua.OPCUAMessageChannelBinder;
import com.dalroza.spring.cloud.stream.binder.opcua.health.OPCUACompositeHealthContributor;
import com.dalroza.spring.cloud.stream.binder.opcua.health.OPCUAConnectionHealthIndicator;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUABinderProperties;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAExtendedBindingProperties;
import com.dalroza.spring.cloud.stream.binder.opcua.provisioning.OPCUAProvisioningProvider;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.X509IdentityProvider;
import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator;
import org.eclipse.milo.opcua.stack.client.security.DefaultClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.Stack;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.lang.Nullable;

/**
 * The whole configuration is skipped when the context already holds any Binder bean.
 */
@Configuration
@ConditionalOnMissingBean(Binder.class)
@EnableConfigurationProperties({OPCUAExtendedBindingProperties.class, OPCUABinderProperties.class})
@Import(OPCUABinderHealthConfiguration.class)
public class OPCUABinderAutoConfiguration {
    static {
        // Runs once when the class loads, before any bean method, so the Bouncy Castle algorithms
        // are registered for the certificate and key lookups made later in this JVM.
        Security.addProvider(new BouncyCastleProvider());
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(OPCUABinderAutoConfiguration.class);
    // One future per configuration instance: the same object is exposed as a bean, given to the
    // binder and hooked by registerFuture, so completing it normally or exceptionally triggers the
    // disconnect.
    private final CompletableFuture<OpcUaClient> future = new CompletableFuture<>();

    // Written only by loadKeyStore and not read elsewhere in this class.
    private DefaultTrustListManager trustListManager;
    // Stays null when no key store is loaded, or when validation is on but neither a custom trust
    // store nor the default trust store is configured; null is then passed to the client config.
    private ClientCertificateValidator clientCertificateValidator;

    @Bean  //Bean of future whose completion disconnects the client
    public CompletableFuture<OpcUaClient> getFuture(){
        return future;
    }

    //load the various certs to a keyStore for secure connection establishment
    private KeyStoreLoader loadKeyStore(OPCUABinderProperties.Certificate certificate){

        KeyStoreLoader loader = null;
        try {
            // With validation off, any server certificate is accepted and the certificate
            // directory is not checked for existence.
            if(!certificate.getValidateCertificates()) {
                clientCertificateValidator = new ClientCertificateValidator.InsecureValidator();
                loader = new KeyStoreLoader().load(certificate);
            } else {
            Path certificatePath = Paths.get(certificate.getCertificatePath());

            // Only checks existence and creates nothing; a missing path is rethrown by the catch
            // below and fails bean creation.
            if (!Files.exists(certificatePath)) {
                throw new RuntimeException("unable to create security dir: " + certificatePath);
            }

            LOGGER.info("client certificate directory: {}", certificatePath.toAbsolutePath());
            loader = new KeyStoreLoader().load(certificate);

            // A custom trust store path wins over the default trust store flag: an empty path with
            // useDefaultTrustStore true selects DefaultTrustStoreValidator, and an empty path with
            // the flag false leaves the validator unset.
            if (certificate.getValidateCertificates() && !certificate.getCustomTrustStorePath().isEmpty()) {
                trustListManager = new DefaultTrustListManager(Paths.get(certificate.getCustomTrustStorePath()).toFile());
                clientCertificateValidator = new DefaultClientCertificateValidator(trustListManager);
            } else if (certificate.getValidateCertificates() && certificate.getUseDefaultTrustStore()) {
                clientCertificateValidator = new DefaultTrustStoreValidator();
            }
        }

            return loader;

        }
        catch(Exception e){
            // Every failure, including the missing-directory exception above, is logged and
            // rewrapped with the original as its cause.
            LOGGER.error("Unable to load the configured certificate",e);
            throw new RuntimeException("Unable to load the configured certificate",e);
        }
    }


    @SuppressWarnings("IOStreamConstructor")
    @Bean
    public OpcUaClient createClient(OPCUABinderProperties opcuaBinderProperties) throws Exception {

        KeyStoreLoader loader;
        // All four values must be non-empty; if any one is empty, for example a blank password, no
        // key store is loaded, no client certificate or key pair is sent, the validator is not
        // set, and the policy falls back to None.
        if (opcuaBinderProperties.getCertificate() != null &&
                !opcuaBinderProperties.getCertificate().getCertificatePath().isEmpty() &&
                !opcuaBinderProperties.getCertificate().getCertificateInstance().isEmpty() &&
                !opcuaBinderProperties.getCertificate().getClientAlias().isEmpty() &&
                !opcuaBinderProperties.getCertificate().getPassword().isEmpty()) {
            loader = loadKeyStore(opcuaBinderProperties.getCertificate());
        } else {
            loader = null;
        }

        SecurityPolicy securityPolicy;
        if(loader != null) {
            // The configured policy is honoured only with a loaded key store, since secured
            // endpoints need the client certificate and key pair.
            securityPolicy = opcuaBinderProperties.getCertificate().getSecurityPolicy();
        }
        else{
            securityPolicy = SecurityPolicy.None;
        }

        IdentityProvider identityProvider; //Identify the user to the server via proper authentication

        // A user certificate takes precedence over username and password, and both of its paths
        // must be set.
        if(!opcuaBinderProperties.getUserCertificate().isEmpty() && !opcuaBinderProperties.getUserCertificatePrivateKey().isEmpty()) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            FileInputStream is = new FileInputStream(opcuaBinderProperties.getUserCertificate());
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(is);
            // The key file's raw bytes go straight into a PKCS8EncodedKeySpec for an RSA
            // KeyFactory, so the file must hold an unencrypted DER PKCS#8 RSA key; PEM text or
            // another key type throws here and aborts client creation.
            byte[] key = Files.readAllBytes(Paths.get(opcuaBinderProperties.getUserCertificatePrivateKey()));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
            PrivateKey finalKey = keyFactory.generatePrivate(keySpec);
            identityProvider = new X509IdentityProvider(cert, finalKey);
        }
        else if(StringUtils.isNotEmpty(opcuaBinderProperties.getUsername()) && StringUtils.isNotEmpty(opcuaBinderProperties.getPassword())){
            identityProvider = new UsernameProvider(opcuaBinderProperties.getUsername(), opcuaBinderProperties.getPassword());
        }
        else{
            identityProvider = new AnonymousProvider();
        }

        // The selector keeps the first server endpoint whose policy URI equals the chosen policy;
        // if none match it returns an empty Optional and no endpoint is selected. Key pair,
        // certificate and chain are all null when no key store was loaded.
        return OpcUaClient.create(opcuaBinderProperties.getEndpointUrl(),
                endpoints -> endpoints.stream()
                        .filter(e -> e.getSecurityPolicyUri().equals(securityPolicy.getUri()))
                        .findFirst(),
                configBuilder -> configBuilder
                        .setApplicationName(LocalizedText.english(opcuaBinderProperties.getApplicationName()))
                        .setApplicationUri(opcuaBinderProperties.getApplicationUri())
                        .setRequestTimeout(uint(opcuaBinderProperties.getRequestTimeout()))
                        .setConnectTimeout(uint(opcuaBinderProperties.getConnectTimeout()))
                        .setSessionTimeout(uint(opcuaBinderProperties.getSessionTimeout()))
                        .setKeepAliveInterval(uint(opcuaBinderProperties.getKeepAliveInterval()))
                        .setKeepAliveTimeout(uint(opcuaBinderProperties.getKeepAliveTimeout()))
                        .setMaxResponseMessageSize(uint(opcuaBinderProperties.getMaxResponseMessageSize()))
                        .setMaxPendingPublishRequests(uint(opcuaBinderProperties.getMaxPendingPublishRequests()))
                        .setKeyPair((loader != null) ? loader.getClientKeyPair() : null)
                        .setCertificate((loader != null) ? loader.getClientCertificate() : null)
                        .setCertificateValidator(clientCertificateValidator)
                        .setCertificateChain((loader != null) ? loader.getClientCertificateChain() : null)
                        .setIdentityProvider(identityProvider).build()
        );
    }

    //Once the future completes, disconnect the client and release the shared stack resources
    private void registerFuture(OpcUaClient opcUaClient, CompletableFuture<OpcUaClient> future){

        try {
            // The callback runs on an async executor after the future completes either way; on
            // exceptional completion the error is logged and the disconnect still proceeds, while
            // the completed value is ignored.
            future.whenCompleteAsync((c, ex) -> {
                if (ex != null) {
                    LOGGER.error("Error running example: {}", ex.getMessage(), ex);
                }

                try {
                    LOGGER.info("Disconnecting OPC UA client");
                    // Blocks the callback thread until the disconnect finishes, so the shared
                    // resources are released only after the client stops using them.
                    opcUaClient.disconnect().get();
                    LOGGER.info("OPC UA client disconnected and releasing resources");
                    Stack.releaseSharedResources();
                    LOGGER.info("Successfully released shared resources.");
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("Error disconnecting OPCUA client: {}", e.getMessage(), e);
                }
            });
        }
        catch(Throwable t){
            // Only covers registering the callback, not the callback itself, which runs later and
            // handles its own errors.
            LOGGER.error("Error getting client: {}", t.getMessage(), t);
            future.completeExceptionally(t);
        }
    }

    //Our customized binder needs to be returned here
    @SuppressWarnings("rawtypes")
    @Bean
    public OPCUAMessageChannelBinder OPCUAMessageChannelBinder(OPCUAExtendedBindingProperties extendedBindingProperties, @Nullable OPCUACompositeHealthContributor binderHealthContributor,
                                                               OPCUABinderProperties binderProperties,
                                                               OpcUaClient opcUaClient, CompletableFuture<OpcUaClient>future) {

        // The health contributor is optional and null when no such bean exists; if present it
        // gains a connection indicator built from the same binder properties.
        if(binderHealthContributor != null){
            binderHealthContributor.addConnectionComponent(new OPCUAConnectionHealthIndicator(binderProperties));
        }

        // The disconnect hook is attached to the same future the binder receives, so whichever
        // code completes it shuts the client down.
        registerFuture(opcUaClient, future);
        OPCUAMessageChannelBinder messageChannelBinder = new OPCUAMessageChannelBinder(new OPCUAProvisioningProvider(), opcUaClient, future);
        // Per-binding extended properties are set after construction, so the binder reads them
        // from this setter, not from its constructor.
        messageChannelBinder.setExtendedBindingProperties(extendedBindingProperties);
        return messageChannelBinder;
    }
}
