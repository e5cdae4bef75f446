package io.toro.marketplace.core.response;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.marketplace.core.market.PaginatedMarketItem;

import java.util.List;
import java.util.function.Function;

/**
 * Turns a page of a search into a Page, whose page number counts from 0.
 *
 * @param <T> the type of the page's items
 */
public class PaginatedToPage<T> implements Function<PaginatedMarketItem, Page<T>> {

    @Override
    @SuppressWarnings("unchecked")
    public Page<T> apply(PaginatedMarketItem paginated) {
        // The server counts pages from 1 and Page counts from 0, so page 1 with limit 20 becomes
        // Pageable(0, 20).
        Pageable pageable = Pageable.create(paginated.page() - 1, paginated.limit());
        return new DefaultPage<>((List<T>) paginated.items(), pageable, paginated.total());
    }
}
