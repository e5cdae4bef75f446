/*
 * Immutable name and key pair made only through create; name must be non-null, while key may be
 * null.
 */
package io.toro.marketplace.core.product;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * The product whose marketplace this client uses.
 */
@AutoValue
public abstract class Product {

  public static Product create(String name, @Nullable String key) {
    return new AutoValue_Product(name, key);
  }

  public abstract String name();

  @Nullable
  public abstract String key();
}
