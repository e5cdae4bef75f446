package io.toro.marketplace.core.market;

import java.io.File;

/**
 * Reads the downloaded item as a File.
 */
public interface FileMarketItemDownloadFunction<T> extends MarketItemDownloadFunction<File, T> {
}
