package io.toro.marketplace.core.auth;

import java.util.concurrent.CompletableFuture;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Remote HTTP API service definition for user account authentication.
 */
public interface HttpAuthApi {

    /**
     * Fetches an OAuth2 password-based token.
     *
     * @param clientId     client ID
     * @param clientSecret client secret
     * @param sessionId    session ID
     * @param grantType    grant type (password)
     * @param username     username
     * @param password     password
     * @return access token
     */
    @POST("/oauth/token")
    @FormUrlEncoded
    CompletableFuture<Response<OAuthToken>> getTokenByPassword(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("session_id") String sessionId,
            @Field("grant_type") String grantType,
            @Field("username") String username,
            @Field("password") String password);

    /**
     * Fetches an OAuth2 password-based token.
     *
     * @param clientId     client ID
     * @param clientSecret client secret
     * @param productKey   product key
     * @param sessionId    session ID
     * @param grantType    grant type (password)
     * @param username     username
     * @param password     password
     * @return access token
     */
    @POST("/oauth/token")
    @FormUrlEncoded
    CompletableFuture<Response<OAuthToken>> getTokenByPassword(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("product_key") String productKey,
            @Field("session_id") String sessionId,
            @Field("grant_type") String grantType,
            @Field("username") String username,
            @Field("password") String password);

    /**
     * Fetches an OAuth2 token using a refresh token.
     *
     * @param clientId     client ID
     * @param clientSecret client secret
     * @param productKey   product key
     * @param sessionId    session ID
     * @param grantType    grant type (refresh_token)
     * @param refreshToken refresh token
     * @return access token
     */
    @POST("/oauth/token")
    @FormUrlEncoded
    CompletableFuture<Response<OAuthToken>> getTokenByRefreshToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("product_key") String productKey,
            @Field("session_id") String sessionId,
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken);

    /**
     * Fetches an OAuth2 token using a refresh token.
     *
     * @param clientId     client ID
     * @param clientSecret client secret
     * @param sessionId    session ID
     * @param grantType    grant type (refresh_token)
     * @param refreshToken refresh token
     * @return access token
     */
    @POST("/oauth/token")
    @FormUrlEncoded
    CompletableFuture<Response<OAuthToken>> getTokenByRefreshToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("session_id") String sessionId,
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken);

    /**
     * Revokes an existing OAuth2 authentication token by removing it from the
     * server cache.
     *
     * @param accessToken access token
     */
    @POST("/oauth/token/revoke")
    @FormUrlEncoded
    CompletableFuture<Void> revokeToken(@Field("access_token") String accessToken);

}
