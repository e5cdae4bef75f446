/*
 * Each method here forwards its call unchanged to a wrapped MarketApi, so a subclass can override
 * just the calls it wants to change and inherit the rest. The wrapped instance is fixed at
 * construction and reachable by subclasses through the protected delegate field.
 */
package io.toro.marketplace.core.market;

import com.google.common.base.Preconditions;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class DelegatingMarketApi implements MarketApi {

    /**
     * Never null; an overriding subclass can still call through it to get the wrapped behaviour.
     */
    protected final MarketApi delegate;

    public DelegatingMarketApi(MarketApi delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    @Override
    public Optional<MarketItem> getItem(String id) {
        return delegate.getItem(id);
    }

    @Override
    public Optional<MarketItem> getItem(String id, String version) {
        return delegate.getItem(id, version);
    }

    @Override
    public Page<MarketItem> getItems(Pageable pageable) {
        return delegate.getItems(pageable);
    }

    @Override
    public Page<MarketItem> getInstalledItems(Pageable pageable) {
        return delegate.getInstalledItems(pageable);
    }

    @Override
    public Page<MarketItem> getOutstandingItems(Pageable pageable) {
        return delegate.getOutstandingItems(pageable);
    }

    /**
     * Forwarded to the delegate rather than to getItems(Pageable) on this object, so a subclass
     * overriding only getItems(Pageable) does not change this call. The same holds for the other
     * no-argument listings.
     */
    @Override
    public Page<MarketItem> getItems() {
        return delegate.getItems();
    }

    @Override
    public Page<MarketItem> getInstalledItems() {
        return delegate.getInstalledItems();
    }

    @Override
    public Page<MarketItem> getOutstandingItems() {
        return delegate.getOutstandingItems();
    }

    /**
     * Both canUpload overloads and all three uploadItem overloads go straight to the delegate, so
     * changing upload behaviour means overriding each overload that callers use.
     */
    @Override
    public boolean canUpload(String id, String version) {
        return delegate.canUpload(id, version);
    }

    @Override
    public boolean canUpload(MarketItem.Type type, String name, String version) {
        return delegate.canUpload(type, name, version);
    }

    @Override
    public CompletableFuture<Void> uploadItem(MarketItem item, File file) {
        return delegate.uploadItem(item, file);
    }

    @Override
    public CompletableFuture<Void> uploadItem(MarketItem item, String content) {
        return delegate.uploadItem(item, content);
    }

    @Override
    public CompletableFuture<Void> uploadItem(MarketItem item, InputStream source, String fileName) {
        return delegate.uploadItem(item, source, fileName);
    }

    /**
     * Goes to the delegate's own downloadItem(item), not to downloadItem(item, properties) here,
     * so an override of the two-argument form alone is bypassed.
     */
    @Override
    public <T> CompletableFuture<T> downloadItem(MarketItem item) {
        return delegate.downloadItem(item);
    }

    @Override
    public <T> CompletableFuture<T> downloadItem(MarketItem item, Map<String, Object> properties) {
        return delegate.downloadItem(item, properties);
    }

    /**
     * Each searchItems overload forwards separately, so overriding the full form does not affect
     * the shorter ones.
     */
    @Override
    public Page<MarketItem> searchItems(String q) {
        return delegate.searchItems(q);
    }

    @Override
    public Page<MarketItem> searchItems(String q, Pageable pageable) {
        return delegate.searchItems(q, pageable);
    }

    @Override
    public Page<MarketItem> searchItems(String q, MarketItem.Type type) {
        return delegate.searchItems(q, type);
    }

    @Override
    public Page<MarketItem> searchItems(String q, MarketItem.Type type, Pageable pageable) {
        return delegate.searchItems(q, type, pageable);
    }

    /**
     * The async search is forwarded on its own, independent of the synchronous searchItems
     * overloads above.
     */
    @Override
    public CompletableFuture<Page<MarketItem>> searchItemsAsync(String q, MarketItem.Type type, Pageable pageable) {
        return delegate.searchItemsAsync(q, type, pageable);
    }

    /**
     * The blocking and async subscribe calls each reach the delegate directly.
     */
    @Override
    public boolean subscribeToItem(String marketItemId) {
       return delegate.subscribeToItem(marketItemId);
    }

    @Override
    public CompletableFuture<Boolean> subscribeToItemAsync(String marketItemId) {
        return delegate.subscribeToItemAsync(marketItemId);
    }

}
