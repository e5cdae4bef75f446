/*
 * A search page as the server sends it, read through the generated builder with unknown fields
 * ignored. PaginatedToPage turns it into a Page, using limit as the page size, total as the
 * overall count and page minus one as the index.
 */
package io.toro.marketplace.core.market;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * One page of a search, as the server sends it: pages count from 1.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AutoValue_PaginatedMarketItem.Builder.class)
public abstract class PaginatedMarketItem {

    @JsonProperty("items")
    public abstract List<MarketItem> items();

    /**
     * Counts from 1: a value of 1 becomes page index 0 after the conversion.
     */
    @JsonProperty("page")
    public abstract int page();

    @JsonProperty("limit")
    public abstract int limit();

    /**
     * Counts matches over all pages, not just the items in this page; a long holds counts beyond
     * the int range.
     */
    @JsonProperty("total")
    public abstract long total();

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty("items")
        public abstract Builder items(List<MarketItem> items);

        @JsonProperty("page")
        public abstract Builder page(int page);

        @JsonProperty("limit")
        public abstract Builder limit(int limit);

        @JsonProperty("total")
        public abstract Builder total(long total);

        public abstract PaginatedMarketItem build();
    }
}
