package io.toro.marketplace.core.market;

import java.io.InputStream;

/**
 * Reads the downloaded item as a InputStream.
 */
public interface InputStreamMarketItemDownloadFunction<T> extends MarketItemDownloadFunction<InputStream, T> {
}
