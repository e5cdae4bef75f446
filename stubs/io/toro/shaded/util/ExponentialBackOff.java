package io.toro.shaded.util;

/**
 * Stand-in for the shaded utilities the client was written against, which no registry serves:
 * hands on to spring-core's ExponentialBackOff.
 */
public class ExponentialBackOff implements BackOff {

	/**
	 * With no initial-interval setter, Spring's default of 2000 ms applies.
	 */
	private final org.springframework.util.backoff.ExponentialBackOff delegate =
			new org.springframework.util.backoff.ExponentialBackOff();

	public void setMaxElapsedTime(long maxElapsedTime) {
		delegate.setMaxElapsedTime(maxElapsedTime);
	}

	public void setMultiplier(double multiplier) {
		delegate.setMultiplier(multiplier);
	}

	public void setMaxInterval(long maxInterval) {
		delegate.setMaxInterval(maxInterval);
	}

	@Override
	public BackOffExecution start() {
		return delegate.start()::nextBackOff;
	}
}
