package io.toro.marketplace.core.market;

import java.util.Map;

/**
 * Turns a downloaded market item into a result, then hands the result the download's properties.
 *
 * @param <I> the form the download is read in: File, InputStream or String
 * @param <T> the result
 */
public interface MarketItemDownloadFunction<I, T> {

    T apply(I input);

    /**
     * Gets what apply returned, together with the properties passed to downloadItem.
     */
    void accept(T result, Map<String, Object> properties);
}
