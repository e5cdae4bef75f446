package io.toro.marketplace.core.auth;

import java.util.function.Consumer;

/**
 * Signs a member in and out of the marketplace.
 */
public interface OAuthApi {

    /**
     * Fetches an OAuth2 token using the configured credentials.
     *
     * @return access token
     */
    OAuthToken login();

    /**
     * Revokes an existing OAuth2 authentication token.
     *
     * @param accessToken access token
     * @param consumer    operation callback
     */
    void logout(String accessToken, Consumer<String> consumer);

    /**
     * Revokes an existing OAuth2 authentication token.
     *
     * @param accessToken access token
     */
    default void logout(String accessToken) {
        // Passes a callback that ignores the token, for callers that only need the revocation
        // done.
        logout(accessToken, token -> { });
    }

}
