/*
 * Wraps a non-null ApiAuthenticationException. DefaultMarketplaceApiFactory subscribes to this
 * event on its bus, and on receiving it clears its token and closes itself.
 */
package io.toro.marketplace.core;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class CredentialsRejectedEvent implements Serializable {

	private static final long serialVersionUID = -6303547393520917288L;

	private final ApiAuthenticationException exception;

	public CredentialsRejectedEvent(ApiAuthenticationException exception) {
		this.exception = Preconditions.checkNotNull(exception, "null exception");
	}

	public ApiAuthenticationException getException() {
		return exception;
	}

}
