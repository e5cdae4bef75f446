package io.toro.marketplace.core.invoice;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link InvoiceApi} interface for use with offline
 * products. All methods are no-op and not suitable for general use.
 */
public class OfflineInvoiceApi implements InvoiceApi {

    /**
     * Uses getClass(), so subclasses log under their own names.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns no billing items, as offline products have no server access.
     *
     * @return empty list
     */
    @Override
    public List<BillingItem> getBillingItems(final String organizationCode) {
        logger.debug("(offline) No billing items found for '{}'", organizationCode);
        // Returns an immutable list; callers that try to modify it get
        // UnsupportedOperationException.
        return ImmutableList.of();
    }

}
