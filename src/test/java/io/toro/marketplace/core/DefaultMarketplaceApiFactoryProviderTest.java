/*
 * Checks the provider's cache keyed by refresh token. A factory put under a token comes back for
 * that token, and invalidating the token closes the factory. A later get with the same token
 * builds a new factory that can call the member API, and closing the provider closes the factory
 * it holds. The server address reaches the provider only through the system property.
 */
package io.toro.marketplace.core;

import static io.toro.marketplace.core.StubServer.PASSWORD;
import static io.toro.marketplace.core.StubServer.PRODUCT;
import static io.toro.marketplace.core.StubServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.toro.marketplace.core.auth.OAuthToken;

import org.junit.Rule;
import org.junit.Test;

public class DefaultMarketplaceApiFactoryProviderTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void keepsFactoriesPerRefreshTokenUntilInvalidatedOrClosed() throws Exception {
		// Set before the provider is built and left set afterwards, because System.setProperty
		// changes the whole JVM.
		System.setProperty(DefaultMarketplaceApiFactoryProvider.SERVER_URI_PROPERTY, server.url());
		DefaultMarketplaceApiFactoryProvider provider = new DefaultMarketplaceApiFactoryProvider(() -> PRODUCT);

		MarketplaceApiFactory signedIn = provider.get(USER, PASSWORD);
		OAuthToken token = signedIn.getOAuthApi().login();
		provider.put(token, signedIn);
		assertSame(signedIn, provider.get(token.refreshToken()));

		assertTrue(provider.invalidate(token.refreshToken()));
		assertFalse(signedIn.available());

		// Only the refresh token is given here, yet the rebuilt factory's member call below
		// succeeds.
		MarketplaceApiFactory rebuilt = provider.get(token.refreshToken());
		assertNotSame(signedIn, rebuilt);
		assertEquals(USER, rebuilt.getMemberApi().me().marketplacePrefix());

		provider.close();
		assertFalse(rebuilt.available());
	}
}
