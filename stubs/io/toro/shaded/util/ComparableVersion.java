package io.toro.shaded.util;

/**
 * Stand-in for the shaded utilities the client was written against, which no registry serves:
 * hands on to maven-artifact's ComparableVersion.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {

	/**
	 * Without an equals override, instances compare by identity, unlike Maven's.
	 */
	private final org.apache.maven.artifact.versioning.ComparableVersion delegate;

	public ComparableVersion(String version) {
		this.delegate = new org.apache.maven.artifact.versioning.ComparableVersion(version);
	}

	@Override
	public int compareTo(ComparableVersion other) {
		return delegate.compareTo(other.delegate);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}
}
