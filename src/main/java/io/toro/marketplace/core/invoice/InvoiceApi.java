package io.toro.marketplace.core.invoice;

import java.util.List;

/**
 * Reads an organization's invoices.
 */
public interface InvoiceApi {

    /**
     * Fetches registered billing items from the server.
     *
     * @param organizationCode organization code
     * @return registered billing items
     */
    List<BillingItem> getBillingItems(String organizationCode);

}
