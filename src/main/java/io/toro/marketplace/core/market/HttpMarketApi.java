/*
 * Declares the Retrofit endpoints of the Market API, each returning a CompletableFuture of a
 * Retrofit Response so callers can check status and body asynchronously. The v1 store routes carry
 * the product key and auth token as path segments, while the v2 marketplace routes put only ids
 * and query parameters in the URL. The two getItems overloads and the two downloadItem overloads
 * map to different routes, and Retrofit picks the route from the annotations on whichever overload
 * is called.
 */
package io.toro.marketplace.core.market;

import java.util.concurrent.CompletableFuture;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * HTTP methods for the Market API.
 */
public interface HttpMarketApi {

    /**
     * Lists store items with no status filter; the authKey argument fills the {authToken} segment,
     * so the Java name and the path name differ.
     */
    @GET("/api/v1/store/list/{productKey}/{authToken}")
    CompletableFuture<Response<MarketItemListResponse>> getItems(@Path("productKey") String productKey,
                                                                 @Path("authToken") String authKey);

    /**
     * Same listing narrowed by a status segment placed after the token.
     */
    @GET("/api/v1/store/list/{productKey}/{authToken}/{status}")
    CompletableFuture<Response<MarketItemListResponse>> getItems(@Path("productKey") String productKey,
                                                                 @Path("authToken") String authKey,
                                                                 @Path("status") String status);

    /**
     * Returns the raw ResponseBody so the caller can stream the bytes, and the caller is then
     * responsible for closing the body.
     */
    @GET("/api/v1/store/get/{productKey}/{authToken}/{id}/{version}/{hashToken}")
    CompletableFuture<Response<ResponseBody>> downloadItem(@Path("productKey") String productKey,
                                                    @Path("authToken") String authKey,
                                                    @Path("id") String id,
                                                    @Path("version") String version,
                                                    @Path("hashToken") String hashToken);

    @Multipart
    @POST("/api/v1/store/addFile/{productKey}/{authToken}/{id}/{version}")
    CompletableFuture<Response<ResponseBody>> uploadFileItem(@Path("productKey") String productKey,
                                       @Path("authToken") String authKey,
                                       @Path("id") String id,
                                       @Path("version") String version,
                                       @Part MultipartBody.Part file,
                                       @Part MultipartBody.Part json);

    @FormUrlEncoded
    @POST("/api/v1/store/add/{productKey}/{authToken}/{id}/{version}")
    CompletableFuture<Response<ResponseBody>> uploadTextItem(@Path("productKey") String productKey,
                                       @Path("authToken") String authKey,
                                       @Path("id") String id,
                                       @Path("version") String version,
                                       @Field("content") String content,
                                       @Field("json") String json);

    /**
     * Response<Void> discards any body, so only the HTTP status tells whether the rollback
     * succeeded.
     */
    @POST("/api/v1/store/rollback/{productKey}/{authToken}/{id}/{version}")
    CompletableFuture<Response<Void>> rollbackItem(@Path("productKey") String productKey,
                                 @Path("authToken") String authKey,
                                 @Path("id") String id,
                                 @Path("version") String version);

    /**
     * Paged v2 search: page and limit are primitives and so are always sent, while Retrofit omits
     * the search or type parameter when it is passed as null.
     */
    @GET("/api/v2/marketplace/items/{productName}/list")
    CompletableFuture<Response<PaginatedMarketItem>> searchItems(@Path("productName") String productName,
                                            @Query("search") String search,
                                            @Query("type") String type,
                                            @Query("page") int page,
                                            @Query("limit") int limit);

    /**
     * PUT with no request body; the outcome is carried only by the status code.
     */
    @PUT("/api/v2/marketplace/items/subscribe/{id}")
    CompletableFuture<Response<Void>> subscribeToItem(@Path("id") String id);

    /**
     * v2 download keyed by marketplace id, with the version sent as a query parameter; it
     * overloads the v1 downloadItem by parameter count.
     */
    @GET("/api/v2/marketplace/items/{marketplaceId}/download")
    CompletableFuture<Response<ResponseBody>> downloadItem(@Path("marketplaceId") String marketplaceId,
                                         @Query("version") String version);
}
