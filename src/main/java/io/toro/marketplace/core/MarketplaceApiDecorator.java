/*
 * Hook points for wrapping each of the five marketplace API types; every default returns its
 * argument unchanged, so an implementation overrides only the APIs it wants to wrap.
 */
package io.toro.marketplace.core;

import io.toro.marketplace.core.auth.OAuthApi;
import io.toro.marketplace.core.invoice.InvoiceApi;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.member.MemberApi;
import io.toro.marketplace.core.notification.NotificationApi;

public interface MarketplaceApiDecorator
{
	default OAuthApi decorate(OAuthApi api) {return api;}
	
	default InvoiceApi decorate(InvoiceApi api) {return api;}

	default MarketApi decorate(MarketApi api) {return api;}

	default MemberApi decorate(MemberApi api) {return api;}

	default NotificationApi decorate(NotificationApi api) {return api;}
}
