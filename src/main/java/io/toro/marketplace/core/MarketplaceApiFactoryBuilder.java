/*
 * Collects connection, product, credential and download settings and turns them into a marketplace
 * API factory. Setters return the builder for chaining; build then fills defaults into unset
 * fields, checks that a product supplier and an authentication type were given, and chooses the
 * factory. A token equal to a reserved value yields an offline factory; any other token, or a
 * username/password pair, yields a default factory wrapped in a caching one.
 */
package io.toro.marketplace.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.market.MarketItemDownloadFunction;
import io.toro.marketplace.core.product.Product;
import io.toro.shaded.util.BackOff;
import io.toro.shaded.util.ExponentialBackOff;

import java.net.URI;
import java.util.EnumMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MarketplaceApiFactoryBuilder
{
	private static final Logger logger = LoggerFactory.getLogger(MarketplaceApiFactoryBuilder.class);
	
	private URI serverUri;
	private Supplier<Product> product;
	/**
	 * Each builder starts with its own random session id unless one is set.
	 */
	private String sessionId = UUID.randomUUID().toString();
	private String username;
	private char[] password = new char[0];
	private char[] refreshToken = new char[0];
	private AuthenticationType authType;
	private EnumMap<MarketItem.Type, MarketItemDownloadFunction> downloadProcessors = Maps.newEnumMap(MarketItem.Type.class);
	private MarketplaceApiDecorator decorator;
	private BackOff retryBackOff;

	public static MarketplaceApiFactoryBuilder create() {return new MarketplaceApiFactoryBuilder();}

	private MarketplaceApiFactoryBuilder() {}

	public MarketplaceApiFactoryBuilder serverUri(String uri)
	{
		// Null or empty input keeps the current URI; a malformed string makes URI.create throw
		// IllegalArgumentException.
		return Strings.isNullOrEmpty(uri) ? this : serverUri(URI.create(uri));
	}

	public MarketplaceApiFactoryBuilder serverUri(URI uri)
	{
		this.serverUri = uri;
		return this;
	}

	public MarketplaceApiFactoryBuilder serverAuthUri(String uri)
	{
		// The string is still parsed, so a malformed one throws, even though the result is then
		// ignored.
		return Strings.isNullOrEmpty(uri) ? this : serverAuthUri(URI.create(uri));
	}

	@Deprecated
	public MarketplaceApiFactoryBuilder serverAuthUri(URI uri)
	{
		logger.warn("Overriding auth urls is no longer honored");
		return this;
	}
	
	public MarketplaceApiFactoryBuilder productName(String productName)
	{
		// Product creation is deferred until the supplier is called, with null as the second
		// argument.
		return product(() -> Product.create(productName, null));
	}

	public MarketplaceApiFactoryBuilder product(Supplier<Product> product)
	{
		this.product = product;
		return this;
	}

	public MarketplaceApiFactoryBuilder sessionId(String sessionId)
	{
		this.sessionId = sessionId;
		return this;
	}

	public MarketplaceApiFactoryBuilder usernameAndPassword(String username, String password)
	{
		this.username = username;
		this.password = password.toCharArray();
		// This and refreshToken both set the authentication type, so whichever runs last decides
		// which credentials build uses.
		this.authType = AuthenticationType.PASSWORD;
		return this;
	}
	
	public MarketplaceApiFactoryBuilder refreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken.toCharArray();
		this.authType = AuthenticationType.TOKEN;
		return this;
	}

	public MarketplaceApiFactoryBuilder downloadProcessors(EnumMap<MarketItem.Type, MarketItemDownloadFunction> downloadProcessors)
	{
		// The map is kept, not copied, so later downloadProcessor calls add entries to the
		// caller's map; a null here is replaced by an empty map in build.
		this.downloadProcessors = downloadProcessors; 
		return this;
	}

	public MarketplaceApiFactoryBuilder downloadProcessor(MarketItem.Type type, MarketItemDownloadFunction function)
	{
		downloadProcessors.put(type, function);
		return this;
	}

	public MarketplaceApiFactoryBuilder decorator(MarketplaceApiDecorator decorator)
	{
		this.decorator = decorator;
		return this;
	}
	
	public MarketplaceApiFactoryBuilder retryBackOff(BackOff backOff)
	{
		this.retryBackOff = backOff;
		return this;
	}
	
	public MarketplaceApiFactory build()
	{
		// Defaults are written back into the builder's fields, so they persist across repeated
		// build calls.
		if (serverUri == null)
			serverUri = MarketplaceApiFactory.SERVER_URI;
			
		if (downloadProcessors == null)
			downloadProcessors = Maps.newEnumMap(MarketItem.Type.class);
		
		if (decorator == null)
			decorator = new MarketplaceApiDecorator() {};

		if (retryBackOff == null)
		{
			ExponentialBackOff exponentialBackOff = new ExponentialBackOff();
			// Default retry policy: intervals double up to 10000 ms each, and retrying stops once
			// 60000 ms have elapsed.
			exponentialBackOff.setMaxElapsedTime(TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
			exponentialBackOff.setMultiplier(2d);
			exponentialBackOff.setMaxInterval(TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
			retryBackOff = exponentialBackOff;
		}
		
		// These checks come after the defaults because product and authType have no default.
		Preconditions.checkNotNull(product, "productName is missing");
		Preconditions.checkNotNull(authType, "set either username/password or access token/refresh token");
		
		if (authType == AuthenticationType.TOKEN)
		{
			final String hash = "$2a$08$74gkJ8phAi2ilxsywaGxS.qvVKkxLdQ0Ld5LiQXZ5.llOtJ3PwPbu";
			final String offline = "$2a$08$8IHPqb.GoSoxNDjC3pOS8uCxqIbL5XJDQE.DCj2qrJwK0Q42kqoXu";
			
			final String refreshToken = new String(this.refreshToken);
			
			// A reserved token switches the factory to offline mode
			if (offline.equals(refreshToken))
				return new OfflineMarketplaceApiFactory();
			
			// On the token path the username is fixed and the refresh token is passed where the
			// password goes for password authentication.
			final String username = "N/A";
			
			final DefaultMarketplaceApiFactory apiFactory = new DefaultMarketplaceApiFactory(serverUri, product, sessionId, username, refreshToken, authType, decorator, downloadProcessors, retryBackOff);
			
			return new CachingMarketplaceApiFactory(apiFactory);
		}

		final DefaultMarketplaceApiFactory apiFactory = new DefaultMarketplaceApiFactory(serverUri, product, sessionId, username, new String(this.password), authType, decorator, downloadProcessors, retryBackOff);
		
		return new CachingMarketplaceApiFactory(apiFactory);
	}
}
