/*
 * Builds one Product at construction from the license manager's product name and key, and get()
 * returns that same instance on every call.
 */
package io.toro.marketplace.core.product;

import com.toro.licensing.LicenseManager;

import java.util.function.Supplier;

public final class LicensedProductResolver implements Supplier<Product> {
  private final Product product;

  public LicensedProductResolver() {
    final String productKey = LicenseManager.getInstance().getProductKey();
    final String productName = LicenseManager.getInstance().getProduct().getName();
    // Built only once, so later license changes are not reflected in get().
    product = Product.create(productName, productKey);
  }

  @Override
  public Product get() {
    return product;
  }
}
