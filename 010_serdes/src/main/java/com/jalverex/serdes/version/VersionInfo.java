package com.jalverex.serdes.version;

/**
 * The SDK version.
 * 
 *
 */
public interface VersionInfo {

	/**
	 * Get the Info.
	 * 
	 * @return the VersionInfo.
	 */
	public static VersionInfo getInfo() {
		return new VersionInfoImpl();
	}

	/**
	 * @return Returns the version.
	 */
	String getVersion();

	/**
	 * @return Returns the revision.
	 */
	String getRevision();
	
	/**
	 * @return Returns the module.
	 */
	String getModule();
}
