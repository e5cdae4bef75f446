/*
 * Declares the Retrofit endpoints for notifications: two GETs return the full or the unread
 * activity list for a product key wrapped in WrappedNotificationList, and a POST marks a list of
 * notifications as read.
 */
package io.toro.marketplace.core.notification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Interface for HTTP calls for the Notification API.
 */
public interface HttpNotificationApi {

    @GET("/api/v1/activities/all/{productKey}")
    CompletableFuture<Response<WrappedNotificationList>> getNotifications(@Path("productKey") String productKey);

    @GET("/api/v1/activities/new/{productKey}")
    CompletableFuture<Response<WrappedNotificationList>> getUnreadNotifications(@Path("productKey") String productKey);

    /**
     * Sends the notifications as the JSON request body and reads the reply as a free-form map,
     * which DefaultNotificationApi checks for an "error" key.
     */
    @POST("/api/v1/activities/mark")
    CompletableFuture<Response<Map<String, Object>>> markAsRead(@Body List<Notification> notifications);
}
