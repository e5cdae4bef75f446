package io.toro.shaded.util;

/**
 * Stand-in for the shaded utilities the client was written against, which no registry serves:
 * a policy of waits between retries.
 */
public interface BackOff {

	BackOffExecution start();
}
