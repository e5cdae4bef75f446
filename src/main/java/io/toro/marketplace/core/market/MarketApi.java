/*
 * Declares the market operations, with default methods that fill in what callers leave out. They
 * supply a first page of DEFAULT_PAGE_SIZE items, a null version, a null type that searches every
 * type, and an empty property map for downloads. Uploads and downloads return futures. The async
 * search and subscribe defaults instead run the blocking call on the caller's thread and wrap its
 * result.
 */
package io.toro.marketplace.core.market;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Lists, searches, uploads, downloads and subscribes to market items.
 */
public interface MarketApi {

    /**
     * The page size of the calls that take no pageable.
     */
    int DEFAULT_PAGE_SIZE = 20;

    default Optional<MarketItem> getItem(String id) {
        // A null version is passed through to the two-argument lookup, which decides which version
        // it returns.
        return getItem(id, null);
    }

    Optional<MarketItem> getItem(String id, String version);

    Page<MarketItem> getItems(Pageable pageable);

    Page<MarketItem> getInstalledItems(Pageable pageable);

    Page<MarketItem> getOutstandingItems(Pageable pageable);

    default Page<MarketItem> getItems() {
        // Page index 0 is the first page, since Pageable counts pages from 0 while the server's
        // pages count from 1.
        return getItems(Pageable.create(0, DEFAULT_PAGE_SIZE));
    }

    default Page<MarketItem> getInstalledItems() {
        return getInstalledItems(Pageable.create(0, DEFAULT_PAGE_SIZE));
    }

    default Page<MarketItem> getOutstandingItems() {
        return getOutstandingItems(Pageable.create(0, DEFAULT_PAGE_SIZE));
    }

    /**
     * Looks up by id, whereas the overload below identifies the item by type, name and version.
     */
    boolean canUpload(String id, String version);

    boolean canUpload(MarketItem.Type type, String name, String version);

    CompletableFuture<Void> uploadItem(MarketItem item, File file);

    CompletableFuture<Void> uploadItem(MarketItem item, String content);

    CompletableFuture<Void> uploadItem(MarketItem item, InputStream source, String fileName);

    default <T> CompletableFuture<T> downloadItem(MarketItem item) {
        // An empty map leaves installDependencies unset, so this download does not fetch the
        // item's dependencies first.
        return downloadItem(item, Collections.<String, Object>emptyMap());
    }

    /**
     * Downloads the item through the function registered for its type. The property
     * "installDependencies" set to true downloads its dependencies first.
     */
    <T> CompletableFuture<T> downloadItem(MarketItem item, Map<String, Object> properties);

    default Page<MarketItem> searchItems(String q) {
        return searchItems(q, null, Pageable.create(0, DEFAULT_PAGE_SIZE));
    }

    default Page<MarketItem> searchItems(String q, Pageable pageable) {
        return searchItems(q, null, pageable);
    }

    default Page<MarketItem> searchItems(String q, MarketItem.Type type) {
        return searchItems(q, type, Pageable.create(0, DEFAULT_PAGE_SIZE));
    }

    /**
     * A null type searches every type.
     */
    Page<MarketItem> searchItems(String q, MarketItem.Type type, Pageable pageable);

    /**
     * The search runs before this returns, so the future is already complete and a failure is
     * thrown to the caller rather than completing the future exceptionally.
     */
    default CompletableFuture<Page<MarketItem>> searchItemsAsync(String q, MarketItem.Type type, Pageable pageable) {
        return CompletableFuture.completedFuture(searchItems(q, type, pageable));
    }

    boolean subscribeToItem(String marketItemId);

    default CompletableFuture<Boolean> subscribeToItemAsync(String marketItemId) {
        // Blocking like the search above: the subscribe call finishes before the completed future
        // is returned.
        return CompletableFuture.completedFuture(subscribeToItem(marketItemId));
    }

}
