/*
 * Chains a list of decorators into one: each decorate overload threads the API through every
 * decorator in list order, feeding each one's result into the next. The first decorator wraps the
 * raw API and the last wraps everything before it, so the last one ends up outermost. The list is
 * stored without copying and read on every call, so later changes to it affect subsequent
 * decorations.
 */
package io.toro.marketplace.core;

import com.google.common.base.Preconditions;

import io.toro.marketplace.core.auth.OAuthApi;
import io.toro.marketplace.core.invoice.InvoiceApi;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.member.MemberApi;
import io.toro.marketplace.core.notification.NotificationApi;

import java.util.List;
import java.util.ListIterator;

public final class MarketplaceApiDecoratorComposite implements MarketplaceApiDecorator
{
	private final List<MarketplaceApiDecorator> decorators;

	public MarketplaceApiDecoratorComposite(List<MarketplaceApiDecorator> decorators)
	{
		// A null list fails here; an empty list makes every overload return its argument
		// unchanged.
		this.decorators = Preconditions.checkNotNull(decorators, "null decorators");
	}

	@Override public OAuthApi decorate(OAuthApi api)
	{
		OAuthApi decorated = api;
		
		for(final ListIterator<MarketplaceApiDecorator> it = decorators.listIterator(); it.hasNext();)
		{
			final MarketplaceApiDecorator decorator = it.next();
			
			// Example with decorators [A, B]: api becomes A.decorate(api), then B.decorate of that
			// result.
			decorated = decorator.decorate(decorated);
		}
		
		return decorated;
	}

	@Override public InvoiceApi decorate(InvoiceApi api)
	{
		InvoiceApi decorated = api;
		
		for(final ListIterator<MarketplaceApiDecorator> it = decorators.listIterator(); it.hasNext();)
		{
			final MarketplaceApiDecorator decorator = it.next();
			
			decorated = decorator.decorate(decorated);
		}
		
		return decorated;
	}

	@Override public MarketApi decorate(MarketApi api)
	{
		MarketApi decorated = api;
		
		for(final ListIterator<MarketplaceApiDecorator> it = decorators.listIterator(); it.hasNext();)
		{
			final MarketplaceApiDecorator decorator = it.next();
			
			decorated = decorator.decorate(decorated);
		}
		
		return decorated;
	}

	@Override public MemberApi decorate(MemberApi api)
	{
		MemberApi decorated = api;
		
		for(final ListIterator<MarketplaceApiDecorator> it = decorators.listIterator(); it.hasNext();)
		{
			final MarketplaceApiDecorator decorator = it.next();
			
			decorated = decorator.decorate(decorated);
		}
		
		return decorated;
	}

	@Override public NotificationApi decorate(NotificationApi api)
	{
		NotificationApi decorated = api;
		
		for(final ListIterator<MarketplaceApiDecorator> it = decorators.listIterator(); it.hasNext();)
		{
			final MarketplaceApiDecorator decorator = it.next();
			
			decorated = decorator.decorate(decorated);
		}
		
		return decorated;
	}
}
