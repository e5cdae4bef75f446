package io.toro.marketplace.core;

import io.toro.marketplace.core.auth.OAuthApi;
import io.toro.marketplace.core.invoice.InvoiceApi;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.member.MemberApi;
import io.toro.marketplace.core.notification.NotificationApi;

import java.net.URI;

/**
 * Hands out the APIs of one signed-in session with the marketplace.
 */
public interface MarketplaceApiFactory extends AutoCloseable
{
	/**
	 * The address used when none is set.
	 */
	URI SERVER_URI = URI.create("http://localhost:8180");

	OAuthApi getOAuthApi();

	InvoiceApi getInvoiceApi();

	MarketApi getMarketApi();

	MemberApi getMemberApi();

	NotificationApi getNotificationApi();

	/**
	 * False once the factory is closed, for example after a rejected password or an invalidate.
	 * The getters then throw IllegalStateException.
	 */
	boolean available();

	@Override
	void close() throws Exception;
}
