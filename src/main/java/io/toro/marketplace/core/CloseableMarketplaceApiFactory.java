/*
 * Gives a factory a one-way closed state. Each public getter checks the flag and then defers to
 * the matching doGet method. close runs the doClose hook once, under a lock. The getters read the
 * flag without the lock, so a getter racing close may still reach its doGet method.
 */
package io.toro.marketplace.core;

import com.google.common.base.Preconditions;

import io.toro.marketplace.core.auth.OAuthApi;
import io.toro.marketplace.core.invoice.InvoiceApi;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.member.MemberApi;
import io.toro.marketplace.core.notification.NotificationApi;

import java.util.concurrent.locks.ReentrantLock;

public abstract class CloseableMarketplaceApiFactory implements MarketplaceApiFactory {

	private final ReentrantLock lock;

	/**
	 * Written under the lock. Volatile, because checkNotClosed reads it without the lock.
	 */
	private volatile boolean closed = false;

	public CloseableMarketplaceApiFactory() {
		this.lock = new ReentrantLock();
	}

	@Override
	public OAuthApi getOAuthApi() {
		checkNotClosed();

		return doGetOAuthApi();
	}

	protected abstract OAuthApi doGetOAuthApi();

	@Override
	public InvoiceApi getInvoiceApi() {
		checkNotClosed();

		return doGetInvoiceApi();
	}

	protected abstract InvoiceApi doGetInvoiceApi();

	@Override
	public MarketApi getMarketApi() {
		checkNotClosed();

		return doGetMarketApi();
	}

	protected abstract MarketApi doGetMarketApi();

	@Override
	public MemberApi getMemberApi() {
		checkNotClosed();

		return doGetMemberApi();
	}

	protected abstract MemberApi doGetMemberApi();

	@Override
	public NotificationApi getNotificationApi() {
		checkNotClosed();

		return doGetNotificationApi();
	}

	protected abstract NotificationApi doGetNotificationApi();

	@Override
	public boolean available() {
		this.lock.lock();

		try {
			return !this.closed;
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public final void close() throws Exception {
		this.lock.lock();

		try {
			// A repeated close returns here without running doClose again.
			if (this.closed) {
				return;
			}

			doClose();

		} finally {
			// The flag is set in finally, so a doClose that throws still leaves the factory
			// closed, and doClose is never retried.
			this.closed = true;
			this.lock.unlock();
		}
	}

	protected void doClose() throws Exception {

	}

	protected void checkNotClosed() {
		// Throws IllegalStateException once the factory is closed; each of the five getters calls
		// this first.
		Preconditions.checkState(!this.closed, "Factory is already closed");
	}

}
