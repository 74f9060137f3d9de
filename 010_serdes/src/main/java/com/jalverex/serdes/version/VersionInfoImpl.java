package com.jalverex.serdes.version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The SDK version.
 * 
 *
 */
class VersionInfoImpl implements VersionInfo {

	// Constants

	private static final String UNKNOWN = "--";

	// Attributes

	private static final Attributes.Name MF_IMPLEMENTATION_VERSION = Attributes.Name.IMPLEMENTATION_VERSION;

	private static final String MF_BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";
	
	private static final String MF_SCM_REVISION = "SCM-Revision";

	/** The version */
	private final String version;

	/** The revision */
	private final String revision;
	
	/** The module */
	private final String module;

	// Constructors

	/**
	 * Ctor.
	 * 
	 */
	VersionInfoImpl() {
		String[] versionInfo = lookupVersionInfo();

		version = versionInfo[0];
		revision = versionInfo[1];
		module = versionInfo[2];
	}

	// Implement VersionInfo

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getRevision() {
		return revision;
	}
	
	@Override
	public String getModule() {
		return module;
	}

	/**
	 * Lookup version info.
	 * 
	 * @return [String] array of [version, revision, module]
	 */
	static String[] lookupVersionInfo() {

		String foundVersion = UNKNOWN;
		String foundRevision = UNKNOWN;
		String foundModule = UNKNOWN;

		try {
			Class<?> clazz = VersionInfoImpl.class;

			// Obtain location this class was loaded from
			ProtectionDomain protectionDomain = clazz.getProtectionDomain();
			if (protectionDomain == null) {
				return new String[] { foundVersion, foundRevision, foundModule };
			}
			
			CodeSource cs = protectionDomain.getCodeSource();
			if (cs == null) {
				return new String[] { foundVersion, foundRevision, foundModule };
			}
			
			URL locationUrl = cs.getLocation();
			if (locationUrl == null) {
				return new String[] { foundVersion, foundRevision, foundModule };
			}

			// Read the manifest for the above URL
			Manifest manifest = readManifest(locationUrl);
			if (manifest == null) {
				return new String[] { foundVersion, foundRevision, foundModule };
			}

			// Extract the implementation version
			Attributes mainAttributes = manifest.getMainAttributes();
			if (mainAttributes == null) {
				return new String[] { foundVersion, foundRevision, foundModule };
			}

			String implVersion = mainAttributes.getValue(MF_IMPLEMENTATION_VERSION);
			String scmRevision = mainAttributes.getValue(MF_SCM_REVISION);
			String bundleSymbolicName = mainAttributes.getValue(MF_BUNDLE_SYMBOLIC_NAME);

			foundVersion = (implVersion != null) ? implVersion : UNKNOWN;
			foundRevision = (scmRevision != null) ? scmRevision : UNKNOWN;
			foundModule = (bundleSymbolicName != null) ? bundleSymbolicName: UNKNOWN;

		}
		catch (Exception e) {
			// Ignore any exception and return "unknown"
		}

		return new String[] { foundVersion, foundRevision, foundModule };
	}

	/**
	 * Read the manifest.
	 * 
	 * @param locationUrl  The URL to read manifest from
	 * @return The read manifest, or null if it cannot be read.
	 */
	static Manifest readManifest(URL locationUrl) {
		try {
			String urlString = locationUrl.toString();

			URL manifestUrl = null;
			if (urlString.endsWith("/")) {
				// Location is a treated like directory
				manifestUrl = new URL(locationUrl, "META-INF/MANIFEST.MF");
			}
			else if (urlString.endsWith(".jar")) {
				// Treat this as JAR file
				manifestUrl = new URL("jar:" + urlString + "!/META-INF/MANIFEST.MF");
			}

			if (manifestUrl == null) {
				return null;
			}

			try (InputStream manifestStream = manifestUrl.openStream();) {
				return new Manifest(manifestStream);
			}
		}
		catch (IOException ioe) {
			return null;
		}
	}

	// Override Object

	@Override
	public String toString() {
		return "VersionInfo[version=" + version + ", revision=" + revision + ", module=" + module + "]";
	}
}
