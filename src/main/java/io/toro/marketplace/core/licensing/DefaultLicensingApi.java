/*
 * Wraps an HttpLicensingApi so each licensing call comes in an asynchronous form and a blocking
 * form. Each async method sends the HTTP call, then in its handle stage returns the body (or true)
 * on a 2xx response. Otherwise it throws whatever the injected parser builds. Each blocking method
 * waits on its async twin and turns any failure into a debug log plus a fallback value: an empty
 * list or false.
 */
package io.toro.marketplace.core.licensing;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.toro.marketplace.core.ApiServiceException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class DefaultLicensingApi implements LicensingApi {

  private static final Logger logger = LoggerFactory.getLogger(LicensingApi.class);

  private final HttpLicensingApi api;
  /**
   * Gets a null response when the call itself failed, or a null throwable when a response arrived
   * with a non-2xx status.
   */
  private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;

  public DefaultLicensingApi(HttpLicensingApi api,
                             BiFunction<Response, Throwable, ApiServiceException> exceptionParser) {
    this.api = Preconditions.checkNotNull(api, "null api");
    this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exception parser");
  }

  @Override
  public List<UserSubscriptions> getAvailableSubscriptions(SubscriptionParams params) {
    try {
      // Blocks the calling thread until the HTTP call and its handle stage finish.
      return getAvailableSubscriptionsAsync(params).get();
    } catch (InterruptedException e1) {
      logger.debug("Request to fetch subscription was interrupted");
    } catch (ExecutionException e1) {
      // If a cause has no message, its cause is tried next; for example, a wrapper with no message
      // around a timeout logs the timeout's text.
      Throwable t = e1.getCause();
      String message = e1.getCause().getMessage();
      // walk the cause chain until a non-empty message is found
      while ((t != null) && (Strings.isNullOrEmpty(message))) {
        t = t.getCause();
        message = (t != null) ? t.getMessage() : message;
      }
      logger.debug("Failed to fetch subscriptions because: {}", message);
    }
    // Callers get an empty list for both interruption and failure, so no result and an error look
    // the same.
    return Collections.emptyList();
  }

  @Override
  public CompletableFuture<List<UserSubscriptions>> getAvailableSubscriptionsAsync(SubscriptionParams params) {
    return api.getAvailableSubscriptions(
      params.productKey(),
      params.cores(),
      params.appCode(),
      params.editionType(),
      params.licenseType()
    ).handle((response, ex) -> {
      // A non-2xx response still completes the HTTP future normally, so throwing here is what
      // makes the returned future fail.
      if (response != null && response.isSuccessful()) {
        return response.body();
      }
      throw exceptionParser.apply(response, ex);
    });
  }

  @Override
  public boolean generateLicense(LicenseRequest licenseRequest) {
    try {
      return generateLicenseAsync(licenseRequest).get();
    } catch (InterruptedException | ExecutionException e) {
      logger.debug("Failed to generate license with request: {}", licenseRequest);
    }
    return false;
  }

  @Override
  public CompletableFuture<Boolean> generateLicenseAsync(LicenseRequest licenseRequest) {
    return api.generateLicense(licenseRequest)
      .handle((response, ex) -> {
        if (response != null && response.isSuccessful()) {
          return true;
        }
        throw exceptionParser.apply(response, ex);
      });
  }

}
