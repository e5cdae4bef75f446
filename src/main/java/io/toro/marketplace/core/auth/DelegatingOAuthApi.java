package io.toro.marketplace.core.auth;

import com.google.common.base.Preconditions;

import java.util.function.Consumer;

/**
 * Generic delegating implementation of the {@link OAuthApi} interface. This
 * class holds a reference to a {@link OAuthApi} instance, and forwards all
 * method invocations to it. This implementation serves as a base-class that
 * can easily be extended.
 */
public class DelegatingOAuthApi implements OAuthApi {

    /**
     * Subclasses override selected methods and call through this field for the rest.
     */
    protected final OAuthApi delegate;

    /**
     * Constructs a new delegating OAuth API instance using the provided
     * delegate.
     *
     * @param delegate OAuth API implementation delegate
     */
    public DelegatingOAuthApi(final OAuthApi delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    /**
     * Fetches an OAuth2 token using the provided authentication credentials.
     *
     * @return access token
     */
    @Override
    public OAuthToken login() {
        return delegate.login();
    }

    /**
     * Revokes an existing OAuth2 authentication token.
     *
     * @param accessToken access token
     */
    @Override
    public void logout(final String accessToken) {
        // Forwards the one-argument logout explicitly, so the delegate's own overload is used
        // rather than any default on the interface.
        delegate.logout(accessToken);
    }

    /**
     * Revokes an existing OAuth2 authentication token.
     *
     * @param accessToken access token
     * @param consumer    operation callback
     */
    @Override
    public void logout(final String accessToken, final Consumer<String> consumer) {
        delegate.logout(accessToken, consumer);
    }

}
