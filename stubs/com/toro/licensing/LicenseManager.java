package com.toro.licensing;

/**
 * Stand-in for the licence manager of the product that embeds this client, which can't be had
 * here. No licence is installed, so every answer refuses.
 */
public final class LicenseManager {

	private static final LicenseManager INSTANCE = new LicenseManager();

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	public String getProductKey() {
		throw new IllegalStateException("No licence is installed");
	}

	public Product getProduct() {
		throw new IllegalStateException("No licence is installed");
	}

	/**
	 * The licensed product.
	 */
	public interface Product {

		String getName();
	}
}
