package io.toro.marketplace.core.market;

import java.io.File;
import java.util.Map;

/**
 * File download function that doesn't do anything to the downloaded file
 */
public class NoopFileMarketItemDownloadFunction implements FileMarketItemDownloadFunction<File> {
    /**
     * Simply returns the downloaded file
     */
    @Override
    public File apply(File input) {
        // Returns the same file object, neither copied nor moved.
        return input;
    }

    /**
     * Properties are ignored.
     */
    @Override
    public void accept(File file, Map<String, Object> properties) {}
}
