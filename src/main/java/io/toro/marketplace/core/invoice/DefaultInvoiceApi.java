package io.toro.marketplace.core.invoice;

import com.google.common.base.Preconditions;

import io.toro.marketplace.core.ApiServiceException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Default implementation of the {@link InvoiceApi} interface.
 * Requires access to the remote invoice API.
 */
public class DefaultInvoiceApi implements InvoiceApi {

    /**
     * Logs under the InvoiceApi category, not this class's name.
     */
    private final static Logger logger = LoggerFactory.getLogger(InvoiceApi.class);

    private final HttpInvoiceApi api;
    private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;

    /**
     * Constructs an instance of the default invoice API client.
     *
     * @param api            Invoice REST API client
     * @param exceptionParser server exception parser
     */
    public DefaultInvoiceApi(
            final HttpInvoiceApi api,
            final BiFunction<Response, Throwable, ApiServiceException> exceptionParser) {
        this.api = Preconditions.checkNotNull(api, "null api");
        this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exception parser");
    }

    /**
     * Fetches registered billing items from the server. Returns an empty
     * list if the request fails.
     *
     * @return registered billing items
     */
    @Override
    public List<BillingItem> getBillingItems(final String organizationCode) {
        try {
            // Non-2xx responses and transport errors become the parser's exception, which get()
            // then raises as ExecutionException.
            return api.getBillingItems(organizationCode).handle((res, err) -> {
                if (res != null && res.isSuccessful()) {
                    return res.body();
                }
                throw exceptionParser.apply(res, err);
            }).thenApply(body -> body.get("items")).get();
        } catch (final InterruptedException | ExecutionException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Logged only at debug level, so failures are silent under the default log levels.
            logger.debug("Failed to fetch billing items from server", ex);
            return Collections.emptyList();
        }
    }

}
