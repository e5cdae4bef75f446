package io.toro.marketplace.core;

import io.toro.marketplace.core.auth.OAuthToken;

/**
 * Hands out factories, keyed by the refresh token of their session.
 */
public interface MarketplaceApiFactoryProvider extends AutoCloseable
{
	void put(OAuthToken token, MarketplaceApiFactory factory);

	@Deprecated
	void putIfAbsent(OAuthToken token, MarketplaceApiFactory factory);

	MarketplaceApiFactory get(String username, String password);

	MarketplaceApiFactory get(String refreshToken);

	boolean invalidate();

	/**
	 * Closes the factory kept under this refresh token, and get(refreshToken) then builds a new
	 * one.
	 */
	boolean invalidate(String refreshToken);

	@Override
	void close() throws Exception;
}
