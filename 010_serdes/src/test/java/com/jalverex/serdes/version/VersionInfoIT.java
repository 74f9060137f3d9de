package com.jalverex.serdes.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** Runs against the packaged jar (failsafe), whose manifest carries the version entries. */
class VersionInfoIT {

	@Test
	void readsVersionRevisionAndModuleFromJarManifest() {
		VersionInfo info = VersionInfo.getInfo();
		// The test run must pass project.version as a system property for this to match the
		// manifest.
		assertEquals(System.getProperty("project.version"), info.getVersion());
		assertNotEquals("--", info.getRevision());
		assertEquals("com.jalverex.serdes", info.getModule());
	}
}
