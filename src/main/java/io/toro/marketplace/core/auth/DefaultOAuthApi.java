package io.toro.marketplace.core.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;

import io.toro.marketplace.core.ApiAuthenticationException;
import io.toro.marketplace.core.ApiServiceException;
import io.toro.marketplace.core.product.Product;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import retrofit2.Response;

/**
 * Default implementation of the {@link OAuthApi} interface supporting OAuth2
 * password-based grants with dynamic reauthentication and token expiration.
 */
public class DefaultOAuthApi implements OAuthApi, Supplier<OAuthToken> {

    /**
     * Reads and writes of principal and credentials are unsynchronized; concurrent callers are
     * deduplicated only through the memoized loader.
     */
    private final HttpAuthApi api;
    private final OAuthClientDetails client;
    private final Supplier<OAuthToken> loader;
    private final Product product;
    private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;
    private char[] principal;
    private char[] credentials;

    /**
     * Constructs an instance of the default OAuth API client.
     *
     * @param api            Auth REST API client
     * @param details        OAuth client details (client ID, client secret)
     * @param product        product details
     * @param exceptionParser server exception parser
     * @param username       username to authenticate with
     * @param password       password to authenticate with
     */
    public DefaultOAuthApi(
            final HttpAuthApi api,
            final OAuthClientDetails details,
            final Product product,
            final BiFunction<Response, Throwable, ApiServiceException> exceptionParser,
            final String username,
            final String password) {
        this.api = Preconditions.checkNotNull(api, "null api");
        this.client = Preconditions.checkNotNull(details, "null client details");
        this.product = Preconditions.checkNotNull(product, "null product");
        this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exception parser");
        // A null username becomes an empty array, which makes get() treat the password argument as
        // a refresh token.
        this.principal = Strings.nullToEmpty(username).toCharArray();
        this.credentials = Strings.nullToEmpty(password).toCharArray();
        // Avoid duplicate concurrent token generation requests by enabling memoization with a 5-second TTL.
        this.loader = Suppliers.memoizeWithExpiration(this::get, 5, TimeUnit.SECONDS);
    }

    /**
     * Constructs an instance of the default OAuth API client using a refresh token.
     *
     * @param api            Auth REST API client
     * @param details        OAuth client details (client ID, client secret)
     * @param product        product details
     * @param exceptionParser server exception parser
     * @param token          refresh token
     */
    public DefaultOAuthApi(
            final HttpAuthApi api,
            final OAuthClientDetails details,
            final Product product,
            final BiFunction<Response, Throwable, ApiServiceException> exceptionParser,
            final String token) {
        // Passing a null username leaves principal empty, so the first get() uses the
        // refresh-token grant.
        this(api, details, product, exceptionParser, null, token);
    }

    /**
     * Fetches a new access token using the provided credentials. This may be
     * a supplied refresh token or a combination of a username and password.
     *
     * @return access token
     */
    @Override
    public OAuthToken get() {
        // Process a login request using configured credentials
        OAuthToken token;
        // An empty principal selects the refresh grant; after a password login the principal is
        // emptied, so later fetches also refresh.
        if (principal.length == 0) {
            token = this.login(new String(credentials));
        } else {
            token = this.login(new String(principal), new String(credentials));
            // Once a new token has been granted, clear private credentials from memory
            // and store the refresh credential to obtain a new token without re-authorization
            if (token != null) {
                Arrays.fill(credentials, '-');
                // Stores the refresh token as the next credential, so a new token no longer needs
                // the password.
                credentials = token.refreshToken().toCharArray();
                principal = new char[0];
            }
        }
        // Throw a new authentication exception on failure
        if (token == null) {
            throw new ApiAuthenticationException(
                    "Failed to fetch access token using the provided credentials" +
                            " (principal=" + new String(principal) + ", credentials=[PROTECTED])");
        }
        return token;
    }

    /**
     * Fetches an OAuth2 token using the provided authentication credentials.
     * Repeated calls to this method will result in the same token details being
     * returned up until the expiration time has been reached
     *
     * @return access token
     */
    @Override
    public OAuthToken login() {
        // Returns the cached token for up to five seconds after a fetch, even if the server has
        // since revoked it.
        return loader.get();
    }

    /**
     * Revokes an existing OAuth2 authentication token.
     *
     * @param accessToken access token
     * @param consumer    operation callback
     */
    @Override
    public void logout(final String accessToken, final Consumer<String> consumer) {
        // Exit immediately if no token was provided
        if (accessToken == null) {
            return;
        }
        // Send a network request to the server if an access token has been given
        try {
            api.revokeToken(accessToken).get();
        } catch (final InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Silently ignore the exception here, as there's nothing the
            // user can do anyway.
        } finally {
            // Runs whether or not the revoke succeeded; afterwards the stored credentials are
            // dashes, so a later fetch sends them as a refresh token.
            Arrays.fill(principal, '-');
            Arrays.fill(credentials, '-');
            consumer.accept(accessToken);
        }
    }

    /**
     * Processes a login request using username and password authentication.
     *
     * @param username username
     * @param password password
     * @return token credentials
     */
    private OAuthToken login(final String username, final String password) {
        // Empty values are rejected before any network call with IllegalArgumentException, which
        // is not wrapped as an authentication exception.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "empty username");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(password), "empty password");
        try {
            return api.getTokenByPassword(client.id(), client.secret(), product.key(),
                    client.sessionId(),"password", username, password).handle((res, err) -> {
                if (res != null && res.isSuccessful()) {
                    return res.body();
                }
                throw exceptionParser.apply(res, err);
            }).get();
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ApiAuthenticationException("Authentication request was interrupted", ex);
        } catch (final ExecutionException ex) {
            // If the cause is an authentication exception, be polite and rethrow it as-is;
            // otherwise, wrap in a generic auth exception and include the original cause:
            if (ex.getCause() instanceof ApiAuthenticationException) {
                // Keeps the parser's own authentication exception as-is; any other cause, such as
                // a plain service exception, is wrapped below.
                throw ApiAuthenticationException.class.cast(ex.getCause());
            }
            throw new ApiAuthenticationException(
                    "Failed to fetch access token using the provided credentials" +
                            " (username=" + username + ", password=[PROTECTED])", ex.getCause());
        }
    }

    /**
     * Processes a login request using time-limited refresh credentials.
     *
     * @param refreshToken refresh token
     * @return token credentials
     */
    private OAuthToken login(final String refreshToken) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(refreshToken), "empty refresh token");
        try {
            return api.getTokenByRefreshToken(client.id(), client.secret(), product.key(),
                    client.sessionId(), "refresh_token", refreshToken).handle((res, err) -> {
                if (res != null && res.isSuccessful()) {
                    return res.body();
                }
                throw exceptionParser.apply(res, err);
            }).get();
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ApiAuthenticationException("Authentication request was interrupted", ex);
        } catch (final ExecutionException ex) {
            // If the cause is an authentication exception, be polite and rethrow it as-is;
            // otherwise, wrap in a generic auth exception and include the original cause:
            if (ex.getCause() instanceof ApiAuthenticationException) {
                throw ApiAuthenticationException.class.cast(ex.getCause());
            }
            throw new ApiAuthenticationException(
                    "Failed to fetch access token using the provided refresh token",
                    ex.getCause());
        }
    }

}
