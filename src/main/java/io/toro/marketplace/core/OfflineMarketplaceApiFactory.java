/*
 * Serves the marketplace API interfaces from offline implementations, with no server connection
 * set up here. Each getter builds a new instance on every call, available always reports true, and
 * close does nothing, so the factory holds no state and needs no particular call order.
 */
package io.toro.marketplace.core;

import io.toro.marketplace.core.auth.OAuthApi;
import io.toro.marketplace.core.auth.OfflineOAuthApi;
import io.toro.marketplace.core.invoice.InvoiceApi;
import io.toro.marketplace.core.invoice.OfflineInvoiceApi;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.market.OfflineMarketApi;
import io.toro.marketplace.core.member.MemberApi;
import io.toro.marketplace.core.member.OfflineMemberApi;
import io.toro.marketplace.core.notification.NotificationApi;
import io.toro.marketplace.core.notification.OfflineNotificationApi;

import java.io.IOException;

public class OfflineMarketplaceApiFactory implements MarketplaceApiFactory
{
	@Override
	public OAuthApi getOAuthApi() {return new OfflineOAuthApi();}

	@Override
	public InvoiceApi getInvoiceApi() {return new OfflineInvoiceApi();}

	@Override
	public MarketApi getMarketApi() {return new OfflineMarketApi();}

	@Override
	public MemberApi getMemberApi() {return new OfflineMemberApi();}

	@Override
	public NotificationApi getNotificationApi() {return new OfflineNotificationApi();}

	/**
	 * Always true, so callers never see this factory as unavailable.
	 */
	@Override
	public boolean available() {return true;}

	@Override
	public void close() throws IOException {}
}
