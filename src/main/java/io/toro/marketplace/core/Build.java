/*
 * Supplies the client's name, version and build timestamp, each read once at class load. It joins
 * them into the User-Agent value that the HTTP client's header interceptor sets.
 */
package io.toro.marketplace.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Read information from build.properties.
 */
final class Build {

	private static final String VERSION;

	private static final String TIMESTAMP;

	static {
		String version = null;
		String timestamp = "";

		Properties properties = new Properties();

		try (InputStream stream = Build.class.getResourceAsStream("/build.properties")) {
			if (stream != null) {
				properties.load(stream);

				version = properties.getProperty("version");
				// If the file has no timestamp key, this is null, and the user agent then reads
				// "(build null)".
				timestamp = properties.getProperty("timestamp");
			}
		} catch (IOException e) {
			// forget about it
		}

		// With no file, or no version key in it, the version falls back to the jar manifest's
		// implementation version, then to its specification version, and finally to "???".
		if (version == null) {
			Package thePackage = Build.class.getPackage();
			if (thePackage != null) {
				version = thePackage.getImplementationVersion();
				if (version == null) {
					version = thePackage.getSpecificationVersion();
				}
			}
		}

		if (version == null) {
			version = "???";
		}

		VERSION = version;
		TIMESTAMP = timestamp;
	}

	private Build() {
		throw new AssertionError("Unintentionally unimplemented");
	}

	static String getName() {
		return "marketplace-client";
	}

	static String getVersion() {
		return VERSION;
	}

	static String getTimestamp() {
		return TIMESTAMP;
	}

	static String getUserAgent() {
		// With neither a file nor a manifest version, this yields "marketplace-client/??? (build
		// )".
		return getName() + "/" + getVersion() + " (build " + getTimestamp() + ")";
	}

}
