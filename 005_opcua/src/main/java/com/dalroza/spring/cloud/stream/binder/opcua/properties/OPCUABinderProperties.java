/*
 * Holds the settings for an OPC UA client connection, filled by Spring Boot from keys under the
 * opcua.java prefix through the public setters, with defaults kept in the field initialisers. The
 * endpoint URL, credentials, application identity, timeouts and publish limits sit directly on
 * this class. Keystore and trust-store options sit in the nested Certificate object, and
 * health-check options sit in a HealthCheckProperties object. endpointFilter offers a predicate
 * for choosing among discovered endpoints by security policy.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.properties;

import java.util.function.Predicate;

import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Keys such as opcua.java.endpoint-url bind to the matching setter, so any field without a setter
 * keeps its initial value.
 */
@ConfigurationProperties("opcua.java")
public class OPCUABinderProperties {

	/**
	 * Unlike the fields below, endpointUrl, username and password have no initialiser, so they
	 * stay null until configured.
	 */
	private String endpointUrl;
	private String username;
	private String password;
	private String applicationName = "Solace OPC UA connector";
	private String applicationUri = "urn:solace:opcua:connector";
	private int sessionTimeout = 120000;
	private int connectTimeout = 5000;
	private int requestTimeout = 5000;
	private int keepAliveInterval = 5000;
	private int keepAliveTimeout = 5000;
	private int maxResponseMessageSize = 0;
	/**
	 * A long is used because UInteger.MAX_VALUE is 4294967295, the largest unsigned 32-bit value,
	 * which does not fit in a Java int.
	 */
	private long maxPendingPublishRequests = UInteger.MAX_VALUE;
	private String userCertificate = "";
	private String userCertificatePrivateKey = "";

	/**
	 * The nested object is created eagerly, so keys under opcua.java.certificate bind into an
	 * existing instance; calling setCertificate(null) would make getCertificate return null.
	 */
	@NestedConfigurationProperty
	private Certificate certificate = new Certificate();

	/**
	 * Created eagerly for the same reason, so keys under opcua.java.health-check have an object to
	 * bind into.
	 */
	@NestedConfigurationProperty
	private HealthCheckProperties healthCheck = new HealthCheckProperties();

	public HealthCheckProperties getHealthCheck() {
		return healthCheck;
	}

	public void setHealthCheck(HealthCheckProperties healthCheck) {
		this.healthCheck = healthCheck;
	}

	public String getEndpointUrl() {
		return endpointUrl;
	}

	public void setEndpointUrl(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}

	/**
	 * The predicate matches an endpoint only when that endpoint's security policy URI equals the
	 * URI of Basic256Sha256. equals is called on the policy URI, so an endpoint that reports a
	 * null URI is rejected rather than causing an exception.
	 */
	public Predicate<EndpointDescription> endpointFilter() {
		return e -> getSecurityPolicy().getUri().equals(e.getSecurityPolicyUri());
	}

	/**
	 * Returns a fixed policy, not the securityPolicy stored in Certificate, so endpoint selection
	 * does not follow that setting.
	 */
	private SecurityPolicy getSecurityPolicy() {
		return SecurityPolicy.Basic256Sha256;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public String getApplicationUri() {
		return applicationUri;
	}

	public void setApplicationUri(String applicationUri) {
		this.applicationUri = applicationUri;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public void setKeepAliveInterval(int keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public int getMaxResponseMessageSize() {
		return maxResponseMessageSize;
	}

	public void setMaxResponseMessageSize(int maxResponseMessageSize) {
		this.maxResponseMessageSize = maxResponseMessageSize;
	}

	public long getMaxPendingPublishRequests() {
		return maxPendingPublishRequests;
	}

	public void setMaxPendingPublishRequests(long maxPendingPublishRequests) {
		this.maxPendingPublishRequests = maxPendingPublishRequests;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
	}

	public String getUserCertificate() {
		return userCertificate;
	}

	public void setUserCertificate(String userCertificate) {
		this.userCertificate = userCertificate;
	}

	public String getUserCertificatePrivateKey() {
		return userCertificatePrivateKey;
	}

	public void setUserCertificatePrivateKey(String userCertificatePrivateKey) {
		this.userCertificatePrivateKey = userCertificatePrivateKey;
	}

	/**
	 * Groups the keystore and trust-store options; it is an inner class, so each instance is tied
	 * to an enclosing OPCUABinderProperties.
	 */
	public class Certificate {
		private String certificatePath = "";
		private String clientAlias = "";
		private String password = "";
		/**
		 * There is only a getter for this field, so this class never changes it from PKCS12.
		 */
		private String certificateInstance = "PKCS12";
		private SecurityPolicy securityPolicy = SecurityPolicy.None;
		/**
		 * These flags are boxed Booleans, so their setters can store null, unlike a primitive
		 * boolean.
		 */
		private Boolean validateCertificates = false;
		private Boolean useDefaultTrustStore = true;
		private String customTrustStorePath = "";

		public String getCertificatePath() {
			return certificatePath;
		}

		public void setCertificatePath(String certificatePath) {
			this.certificatePath = certificatePath;
		}

		public String getClientAlias() {
			return clientAlias;
		}

		public void setClientAlias(String clientAlias) {
			this.clientAlias = clientAlias;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getCertificateInstance() {
			return certificateInstance;
		}

		public SecurityPolicy getSecurityPolicy() {
			return securityPolicy;
		}

		public void setSecurityPolicy(SecurityPolicy securityPolicy) {
			this.securityPolicy = securityPolicy;
		}

		public Boolean getValidateCertificates() {
			return validateCertificates;
		}

		public void setValidateCertificates(Boolean validateCertificates) {
			this.validateCertificates = validateCertificates;
		}

		public Boolean getUseDefaultTrustStore() {
			return useDefaultTrustStore;
		}

		public void setUseDefaultTrustStore(Boolean useDefaultTrustStore) {
			this.useDefaultTrustStore = useDefaultTrustStore;
		}

		public String getCustomTrustStorePath() {
			return customTrustStorePath;
		}

		public void setCustomTrustStorePath(String customTrustStorePath) {
			this.customTrustStorePath = customTrustStorePath;
		}
	}
}
