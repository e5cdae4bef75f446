package io.toro.marketplace.core.licensing;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface. Each method returns a future of Response, so non-2xx statuses still complete
 * normally with a response. Only transport errors fail the future, and callers must check
 * isSuccessful() themselves.
 */
public interface HttpLicensingApi {

  /**
   * Retrieve the available subscriptions.
   *
   * @param productKey the product key to find subscriptions for
   * @param cores the total number of cores required
   * @param appCode the application code to find subscriptions for
   * @param editionType edition to find subscriptions for
   * @param licenseType license type specification
   * @return a future wrapping the list of available subscriptions
   */
  @GET("/api/v2/licensing/availableSubscriptions")
  CompletableFuture<Response<List<UserSubscriptions>>> getAvailableSubscriptions(
    @Query("productKey") String productKey,
    @Query("cores") int cores,
    @Query("appCode") String appCode,
    @Query("editionType") Subscription.Edition editionType,
    @Query("licenseType") LicenseRequest.Type licenseType
  );

  /**
   * Request the generation of a new license.
   *
   * @param licenseRequest required data when generating a new license
   * @return a future wrapping the response of the operation
   */
  @POST("/api/v2/licensing/generate")
  CompletableFuture<Response<Void>> generateLicense(@Body LicenseRequest licenseRequest);

}
