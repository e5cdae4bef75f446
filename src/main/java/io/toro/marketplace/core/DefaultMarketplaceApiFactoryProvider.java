/*
 * Hands out factories. A username-and-password request builds a new factory each time. A
 * refresh-token request goes through a cache keyed by refresh token, which builds a factory on a
 * miss and closes each factory it drops. Each factory is built with the server URL property and
 * with the product, decorator, download processors and back-off held at that moment.
 */
package io.toro.marketplace.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.market.MarketItemDownloadFunction;
import io.toro.marketplace.core.product.Product;
import io.toro.shaded.util.BackOff;

import java.util.EnumMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMarketplaceApiFactoryProvider implements MarketplaceApiFactoryProvider {
	private static final Logger logger = LoggerFactory.getLogger(DefaultMarketplaceApiFactoryProvider.class);

	/**
	 * Use the system property "io.toro.marketplace.url" to specify the API URL.
	 */
	public static String SERVER_URI_PROPERTY = "io.toro.marketplace.url";

	static {
		// Runs once at class load. When the property is unset or empty, it is set to the default
		// SERVER_URI, so apiFactoryBuilder finds a value without any configuration.
		String serverUrl = System.getProperty(SERVER_URI_PROPERTY);
		if (Strings.isNullOrEmpty(serverUrl)) {
			serverUrl = MarketplaceApiFactory.SERVER_URI.toString();
			System.setProperty(SERVER_URI_PROPERTY, serverUrl);
		}
	}

	protected final Supplier<Product> product;

	protected EnumMap<MarketItem.Type, MarketItemDownloadFunction> downloadProcessors;

	protected MarketplaceApiDecorator decorator;

	protected BackOff retryBackOff;

	// maps from refresh token to factory
	protected final LoadingCache<String, MarketplaceApiFactory> cache;

	public DefaultMarketplaceApiFactoryProvider(Supplier<Product> product) {
		this.product = Preconditions.checkNotNull(product, "null product");

		// configure the cache
		this.cache = CacheBuilder.newBuilder()
				.expireAfterAccess(30, TimeUnit.MINUTES)
				.removalListener(notification -> {
					// Runs on each removal, whether by expiry after 30 idle minutes, by
					// invalidation or by replacement, and closes the removed factory.
					try {
						logger.debug("Closing factory {}", notification.getValue());
						((MarketplaceApiFactory) notification.getValue()).close();
					} catch (Exception e) {
						// A failed close is only logged at debug level, so the removal itself
						// still completes.
						logger.debug("Failed to shutdown MarketplaceApiFactory", e);
					}
				})
				.build(new CacheLoader<String, MarketplaceApiFactory>() {
					@Override
					public MarketplaceApiFactory load(String key) throws Exception {
						// when a factory is retrieved from the cache with a key that has expired,
						// this will cause the factory to reauthenticate returning a fresh factory instance
						return DefaultMarketplaceApiFactoryProvider.this.apiFactoryBuilder()
								.refreshToken(key) // this is the key
								.build();
					}
				});
	}

	public void setDecorator(MarketplaceApiDecorator decorator) {
		this.decorator = decorator;
	}

	public void setDownloadProcessors(EnumMap<MarketItem.Type, MarketItemDownloadFunction> downloadProcessors) {
		this.downloadProcessors = downloadProcessors;
	}

	public void setRetryBackOff(BackOff retryBackOff) {
		this.retryBackOff = retryBackOff;
	}

	@Override
	public void put(OAuthToken token, MarketplaceApiFactory factory) {
		// Putting under a refresh token already cached replaces the old factory, which the removal
		// listener then closes.
		this.cache.put(token.refreshToken(), factory);
	}

	@Override
	@Deprecated
	public void putIfAbsent(OAuthToken token, MarketplaceApiFactory factory) {
		this.put(token, factory);
	}

	@Override
	public MarketplaceApiFactory get(String username, String password) {
		return apiFactoryBuilder()
				.usernameAndPassword(username, password)
				.build();
	}

	@Override
	public MarketplaceApiFactory get(String refreshToken) {
		// A miss builds and stores a new factory from the refresh token. If building fails,
		// Guava's unchecked exception reaches the caller and nothing is stored.
		return this.cache.getUnchecked(refreshToken);
	}

	@Override
	public boolean invalidate() {
		return false;
	}

	@Override
	public boolean invalidate(String refreshToken) {
		// The removal listener also closes the removed factory. This returns true even when the
		// token was not cached.
		this.cache.invalidate(refreshToken);
		return true;
	}

	@Override
	public void close() throws Exception {
		// Invalidation runs the removal listener for each entry, which closes every cached
		// factory.
		this.cache.invalidateAll();
	}

	protected MarketplaceApiFactoryBuilder apiFactoryBuilder() {
		// Reads the system property and the setters' fields on each call, so a changed setting
		// applies only to factories built afterwards.
		return MarketplaceApiFactoryBuilder.create()
				.serverUri(System.getProperty(SERVER_URI_PROPERTY))
				.product(this.product)
				.decorator(this.decorator)
				.downloadProcessors(this.downloadProcessors)
				.retryBackOff(this.retryBackOff);
	}

}
