/*
 * Stand-in for an OPC UA server (the project names none): a small server on Eclipse Milo's sdk-server, loopback only.
 * Endpoints opc.tcp://127.0.0.1:<port>/opcua with security None and Basic256Sha256/SignAndEncrypt; anonymous,
 * username/password and X.509 user logins; any client certificate is accepted. Namespace nodes (ns index printed at start):
 * Counter (Int32, +1 every 500 ms), Temperature (Double, changes every 500 ms), Setpoint (Double, writable);
 * the Server object (i=2253) emits a BaseEventType event every second.
 * Run: java -jar stubs/opcua-server/target/opcua-server-stub-<version>-exec.jar [--port 12686] [--user user] [--password password] [--pki dir]
 */
package stubs.opcua;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ushort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.CompositeValidator;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.X509IdentityValidator;
import org.eclipse.milo.opcua.sdk.server.model.nodes.objects.BaseEventTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.ServerCertificateValidator;

public class OpcUaServerStub implements AutoCloseable {
    public static final String APPLICATION_URI = "urn:dalroza:stubs:opcua-server";
    private final OpcUaServer server;
    private final StandInNamespace namespace;
    private final X509Certificate certificate;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "opcua-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    public OpcUaServerStub(int port, String user, String password, Path pki) throws Exception {
        KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        certificate = new SelfSignedCertificateBuilder(keyPair).setCommonName("OPC UA stand-in").setOrganization("stubs")
                .setOrganizationalUnit("dev").setLocalityName("Local").setStateName("Local").setCountryCode("DE")
                .setApplicationUri(APPLICATION_URI).addDnsName("localhost").addIpAddress("127.0.0.1").build();
        Files.createDirectories(pki);
        Files.write(pki.resolve("server-cert.der"), certificate.getEncoded());
        // Both methods return without any check, so every client certificate chain is accepted;
        // Milo's default validator instead checks chains against the trust list kept under the pki
        // directory.
        ServerCertificateValidator acceptAll = new ServerCertificateValidator() {
            @Override
            public void validateCertificateChain(List<X509Certificate> chain) {
            }

            @Override
            public void validateCertificateChain(List<X509Certificate> chain, String applicationUri) {
            }
        };
        EndpointConfiguration.Builder base = EndpointConfiguration.newBuilder().setBindAddress("127.0.0.1").setHostname("127.0.0.1")
                .setBindPort(port).setPath("/opcua").setCertificate(certificate).setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                .addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS, OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME,
                        OpcUaServerConfig.USER_TOKEN_POLICY_X509);
        Set<EndpointConfiguration> endpoints = Set.of(
                base.copy().setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None).build(),
                base.copy().setSecurityPolicy(SecurityPolicy.Basic256Sha256).setSecurityMode(MessageSecurityMode.SignAndEncrypt).build());
        // A username login passes only with exactly the user and password given at start,
        // anonymous logins are allowed by the true argument, and any X.509 user certificate passes
        // because its check always returns true.
        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri(APPLICATION_URI).setApplicationName(LocalizedText.english("OPC UA stand-in"))
                .setProductUri(APPLICATION_URI).setEndpoints(endpoints)
                .setCertificateManager(new DefaultCertificateManager(keyPair, certificate))
                .setTrustListManager(new DefaultTrustListManager(pki.toFile()))
                .setCertificateValidator(acceptAll)
                .setIdentityValidator(new CompositeValidator<>(
                        new UsernameIdentityValidator(true, challenge -> user.equals(challenge.getUsername()) && password.equals(challenge.getPassword())),
                        new X509IdentityValidator(c -> true)))
                .build();
        server = new OpcUaServer(config);
        namespace = new StandInNamespace(server);
        namespace.startup();
        server.startup().get();
        ticker.scheduleAtFixedRate(namespace::tick, 500, 500, TimeUnit.MILLISECONDS);
        ticker.scheduleAtFixedRate(this::emitEvent, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--port", "12686", "--user", "user", "--password", "password", "--pki", "opcua-pki"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        OpcUaServerStub stub = new OpcUaServerStub(Integer.parseInt(options.get("--port")), options.get("--user"),
                options.get("--password"), Path.of(options.get("--pki")));
        System.out.println("OPC UA stand-in on " + stub.endpointUrl(Integer.parseInt(options.get("--port"))) + ", nodes " + stub.nodeIds()
                + ", server certificate " + Path.of(options.get("--pki"), "server-cert.der"));
        Thread.currentThread().join();
    }

    public String endpointUrl(int port) {
        return "opc.tcp://127.0.0.1:" + port + "/opcua";
    }

    /** @return the NodeIds of Counter, Temperature and Setpoint, in that order, as strings such as "ns=2;s=Counter" */
    public List<String> nodeIds() {
        return List.of(namespace.counter.getNodeId().toParseableString(), namespace.temperature.getNodeId().toParseableString(),
                namespace.setpoint.getNodeId().toParseableString());
    }

    /** @return the value the Setpoint node holds */
    public Object setpoint() {
        return namespace.setpoint.getValue().getValue().getValue();
    }

    public X509Certificate certificate() {
        return certificate;
    }

    private final AtomicInteger events = new AtomicInteger();

    private void emitEvent() {
        try {
            BaseEventTypeNode event = server.getEventFactory().createEvent(new NodeId(1, UUID.randomUUID()), Identifiers.BaseEventType);
            int number = events.incrementAndGet();
            event.setBrowseName(new org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName(1, "tick"));
            event.setDisplayName(LocalizedText.english("tick"));
            event.setEventId(ByteString.of(("event-" + number).getBytes()));
            event.setEventType(Identifiers.BaseEventType);
            event.setSourceNode(Identifiers.Server);
            event.setSourceName("Server");
            event.setTime(DateTime.now());
            event.setReceiveTime(DateTime.NULL_VALUE);
            event.setMessage(LocalizedText.english("tick " + number));
            event.setSeverity(ushort(100));
            server.getEventBus().post(event);
            event.delete();
        } catch (Exception e) {
            System.err.println("event failed: " + e);
        }
    }

    @Override
    public void close() throws Exception {
        ticker.shutdownNow();
        server.shutdown().get();
    }

    /** The namespace with the stand-in's variables. */
    private static final class StandInNamespace extends ManagedNamespaceWithLifecycle {
        private final SubscriptionModel subscriptionModel;
        private UaVariableNode counter;
        private UaVariableNode temperature;
        private UaVariableNode setpoint;
        private int count;

        StandInNamespace(OpcUaServer server) {
            super(server, "urn:dalroza:stubs:opcua-server:nodes");
            subscriptionModel = new SubscriptionModel(server, this);
            getLifecycleManager().addLifecycle(subscriptionModel);
            getLifecycleManager().addStartupTask(this::addNodes);
        }

        private void addNodes() {
            UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId("StandIn"), newQualifiedName("StandIn"), LocalizedText.english("StandIn"));
            getNodeManager().addNode(folder);
            folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes, Identifiers.ObjectsFolder.expanded(), false));
            counter = variable(folder, "Counter", Identifiers.Int32, new Variant(0), false);
            temperature = variable(folder, "Temperature", Identifiers.Double, new Variant(20.0), false);
            setpoint = variable(folder, "Setpoint", Identifiers.Double, new Variant(0.0), true);
            setpoint.addAttributeObserver((node, attribute, value) -> {
                if (attribute == AttributeId.Value) {
                    System.out.println("Setpoint = " + ((DataValue) value).getValue().getValue());
                }
            });
        }

        private UaVariableNode variable(UaFolderNode folder, String name, NodeId dataType, Variant initial, boolean writable) {
            UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                    .setNodeId(newNodeId(name)).setBrowseName(newQualifiedName(name)).setDisplayName(LocalizedText.english(name))
                    .setDataType(dataType).setTypeDefinition(Identifiers.BaseDataVariableType)
                    .setAccessLevel(writable ? AccessLevel.READ_WRITE : AccessLevel.READ_ONLY)
                    .setUserAccessLevel(writable ? AccessLevel.READ_WRITE : AccessLevel.READ_ONLY)
                    .build();
            node.setValue(new DataValue(initial));
            getNodeManager().addNode(node);
            folder.addOrganizes(node);
            return node;
        }

        void tick() {
            if (counter != null) {
                count++;
                counter.setValue(new DataValue(new Variant(count)));
                // The values are generated rather than read from any device: the temperature
                // follows 20 + 5·sin(count/10), so it stays between 15 and 25; for example at
                // count 10 it is about 24.21.
                temperature.setValue(new DataValue(new Variant(20.0 + 5 * Math.sin(count / 10.0))));
            }
        }

        @Override
        public void onDataItemsCreated(List<DataItem> items) {
            subscriptionModel.onDataItemsCreated(items);
        }

        @Override
        public void onDataItemsModified(List<DataItem> items) {
            subscriptionModel.onDataItemsModified(items);
        }

        @Override
        public void onDataItemsDeleted(List<DataItem> items) {
            subscriptionModel.onDataItemsDeleted(items);
        }

        @Override
        public void onMonitoringModeChanged(List<MonitoredItem> items) {
            subscriptionModel.onMonitoringModeChanged(items);
        }
    }
}
