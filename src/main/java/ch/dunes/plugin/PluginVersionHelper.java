package ch.dunes.plugin;

import ch.dunes.util.VersionUtil;

/**
 * Versions of an installed plug-in: a dotted version with its build number, stored in the
 * installed-versions file as "version,buildNumber".
 */
public class PluginVersionHelper {

	public static class Version {

		public final String version;

		public final long buildNumber;

		public Version(String version, long buildNumber) {
			this.version = version;
			this.buildNumber = buildNumber;
		}
	}

	private PluginVersionHelper() {
	}

	public static String encodeInstalledVersion(Version version) {
		return version.version + "," + version.buildNumber;
	}

	/** The stored form read back; null (never installed) or an unreadable one gives null. */
	public static Version decodeInstalledVersion(String encoded) {
		if (encoded == null) {
			return null;
		}
		int comma = encoded.lastIndexOf(',');
		try {
			if (comma < 0) {
				return new Version(encoded.trim(), -1L);
			}
			return new Version(encoded.substring(0, comma).trim(), Long.parseLong(encoded.substring(comma + 1).trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Positive when current is newer than installed (or nothing is installed), negative when it is
	 * older, 0 when both version and build number are the same; the version decides first.
	 */
	public static long compareInstalledVersion(Version current, Version installed) {
		if (installed == null) {
			return 1L;
		}
		int byVersion = VersionUtil.compareVersions(current.version, installed.version);
		if (byVersion != 0) {
			return byVersion;
		}
		return current.buildNumber - installed.buildNumber;
	}
}
