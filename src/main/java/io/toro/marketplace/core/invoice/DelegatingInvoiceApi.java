package io.toro.marketplace.core.invoice;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Generic delegating implementation of the {@link InvoiceApi} interface. This
 * class holds a reference to a {@link InvoiceApi} instance, and forwards all
 * method invocations to it. This implementation serves as a base-class that
 * can easily be extended.
 */
public class DelegatingInvoiceApi implements InvoiceApi {

    protected final InvoiceApi delegate;

    /**
     * Constructs a new delegating invoice API instance using the provided
     * delegate.
     *
     * @param delegate invoice API implementation delegate
     */
    public DelegatingInvoiceApi(final InvoiceApi delegate) {
        // A null delegate fails here at construction rather than on the first call.
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    /**
     * Fetches registered billing items from the server.
     *
     * @return registered billing items
     */
    @Override
    public List<BillingItem> getBillingItems(final String organizationCode) {
        // No fallback is applied here; empty-list handling on failure depends on the delegate.
        return delegate.getBillingItems(organizationCode);
    }

}
