package io.toro.marketplace.core.member;

import java.util.concurrent.CompletableFuture;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Interface for HTTP calls for the Member API.
 */
public interface HttpMemberApi {

    /**
     * The product key is the only parameter, so the server must identify the member by other
     * request data.
     */
    @GET("/member/me/{productKey}")
    CompletableFuture<Response<Member>> me(@Path("productKey") String productKey);
}
