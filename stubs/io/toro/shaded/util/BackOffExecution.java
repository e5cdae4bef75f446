package io.toro.shaded.util;

/**
 * Stand-in for the shaded utilities the client was written against, which no registry serves:
 * one run of a back-off policy.
 */
public interface BackOffExecution {

	/**
	 * The next wait in milliseconds, or -1 to stop retrying.
	 */
	long nextBackOff();
}
