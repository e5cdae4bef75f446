package io.toro.marketplace.core.invoice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Remote HTTP API service definition for invoice management.
 */
public interface HttpInvoiceApi {

    /**
     * Fetches registered billing items from the server.
     *
     * @param organizationCode organization code
     * @return registered billing items
     */
    @GET("/api/v1/invoices/billing/{orgCode}")
    CompletableFuture<Response<Map<String, List<BillingItem>>>> getBillingItems(
            @Path("orgCode") String organizationCode);

}
