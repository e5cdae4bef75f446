/*
 * Stands in for the market when working offline, without making any network calls. Reads log at
 * debug level and return an empty Optional or Page.empty(). Both canUpload checks and
 * subscribeToItem answer false. Uploads and downloads throw UnsupportedOperationException directly
 * from the call instead of returning a failed future.
 */
package io.toro.marketplace.core.market;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offline implementation of the {@link MarketApi}.
 * <p>
 * Lists / gets always return their respective empty cases. Uploads/downloads always throw
 * {@link UnsupportedOperationException}.
 */
public class OfflineMarketApi implements MarketApi {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Optional<MarketItem> getItem(String id, String version) {
        logger.debug("(offline) No market item found with id {}", id);
        return Optional.empty();
    }

    @Override
    public Page<MarketItem> getItems(Pageable pageable) {
        logger.debug("(offline) No market items found");
        return Page.empty();
    }

    @Override
    public Page<MarketItem> getInstalledItems(Pageable pageable) {
        logger.debug("(offline) No installed market items found");
        return Page.empty();
    }

    @Override
    public Page<MarketItem> getOutstandingItems(Pageable pageable) {
        logger.debug("(offline) No outstanding market items found");
        return Page.empty();
    }

    /**
     * Both canUpload overloads answer false, so a caller that checks canUpload first avoids the
     * upload methods, which throw.
     */
    @Override
    public boolean canUpload(String id, String version) {
        return false;
    }

    @Override
    public boolean canUpload(MarketItem.Type type, String name, String version) {
        return false;
    }

    @Override
    public CompletableFuture<Void> uploadItem(MarketItem marketItem, File file) {
        // Thrown synchronously: the caller gets the exception at the call site, not through the
        // returned future.
        throw new UnsupportedOperationException("Can't upload items while offline");
    }

    @Override
    public CompletableFuture<Void> uploadItem(MarketItem marketItem, String content) {
        throw new UnsupportedOperationException("Can't upload items while offline");
    }

    @Override
    public CompletableFuture<Void> uploadItem(MarketItem marketItem, InputStream source, String fileName) {
        throw new UnsupportedOperationException("Can't upload items while offline");
    }

    /**
     * The type parameter T is never bound to a value because the method always exits by throwing.
     */
    @Override
    public <T> CompletableFuture<T> downloadItem(MarketItem marketItem, Map<String,Object> properties) {
        throw new UnsupportedOperationException("Can't download items while offline");
    }

    @Override
    public Page<MarketItem> searchItems(String q, MarketItem.Type type, Pageable pageable) {
        logger.debug("(offline) No market items found");
        return Page.empty();
    }

    /**
     * Unlike uploads, a subscription attempt reports failure by returning false rather than
     * throwing.
     */
    @Override
    public boolean subscribeToItem(String marketItemId) {
        logger.debug("(offline) Can't subscribe while offline");
        return false;
    }

}
