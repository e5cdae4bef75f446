package io.toro.marketplace.core.market;

/**
 * Reads the downloaded item as a String.
 */
public interface StringMarketItemDownloadFunction<T> extends MarketItemDownloadFunction<String, T> {
}
