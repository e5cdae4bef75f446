package io.toro.marketplace.core.auth;

import java.util.function.Consumer;

/**
 * Implementation of the {@link OAuthApi} interface for use with offline
 * products. All methods are no-op and not suitable for general use.
 */
public class OfflineOAuthApi implements OAuthApi {

    /**
     * Returns no token, as offline products require no credentials.
     *
     * @return {@code null}
     */
    @Override
    public OAuthToken login() {
        // Callers must handle a null token when running offline.
        return null;
    }

    /**
     * Does nothing, as offline products hold no authentication token.
     *
     * @param apiKey   access token
     * @param callback operation callback
     */
    @Override
    public void logout(String apiKey, final Consumer<String> callback) {
        // no-op as this product is distributed fully offline and requires no credentials
    }

}
