/*
 * Wraps another factory and keeps one instance per API type. The first request for a type asks the
 * delegate, and later requests return the stored instance. Each getter is synchronized, so
 * concurrent first calls reach the delegate only once. Availability is whatever the delegate
 * reports, and closing empties the store and then closes the delegate.
 */
package io.toro.marketplace.core;

import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.MutableClassToInstanceMap;

import io.toro.marketplace.core.auth.OAuthApi;
import io.toro.marketplace.core.invoice.InvoiceApi;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.member.MemberApi;
import io.toro.marketplace.core.notification.NotificationApi;

class CachingMarketplaceApiFactory extends CloseableMarketplaceApiFactory {

	private final MarketplaceApiFactory delegate;

	private final ClassToInstanceMap<Object> instanceMap;

	CachingMarketplaceApiFactory(MarketplaceApiFactory delegate) {
		this.delegate = delegate;
		this.instanceMap = MutableClassToInstanceMap.create();
	}

	@Override
	public synchronized OAuthApi doGetOAuthApi() {
		// The delegate's getter runs its own closed check. If it throws, computeIfAbsent stores
		// nothing, so the next call asks the delegate again.
		return (OAuthApi) this.instanceMap.computeIfAbsent(OAuthApi.class, (clz) -> this.delegate.getOAuthApi());
	}

	@Override
	public synchronized InvoiceApi doGetInvoiceApi() {
		return (InvoiceApi) this.instanceMap.computeIfAbsent(InvoiceApi.class, (clz) -> this.delegate.getInvoiceApi());
	}

	@Override
	public synchronized MarketApi doGetMarketApi() {
		return (MarketApi) this.instanceMap.computeIfAbsent(MarketApi.class, (clz) -> this.delegate.getMarketApi());
	}

	@Override
	public synchronized MemberApi doGetMemberApi() {
		return (MemberApi) this.instanceMap.computeIfAbsent(MemberApi.class, (clz) -> this.delegate.getMemberApi());
	}

	@Override
	public synchronized NotificationApi doGetNotificationApi() {
		return (NotificationApi) this.instanceMap.computeIfAbsent(NotificationApi.class,
				(clz) -> this.delegate.getNotificationApi());
	}

	@Override
	public boolean available() {
		return this.delegate.available();
	}

	@Override
	protected void doClose() throws Exception {
		// The stored instances are dropped before the delegate closes. The base class's final
		// close runs this at most once.
		this.instanceMap.clear();
		this.delegate.close();
	}

}
