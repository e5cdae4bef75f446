package io.toro.marketplace.core.product;

import java.util.function.Supplier;

/**
 * Provides resolution mechanism for getting defined products.
 */
public interface ProductResolver extends Supplier<Product> {
}
