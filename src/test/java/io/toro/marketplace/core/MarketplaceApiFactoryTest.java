package io.toro.marketplace.core;

import static io.toro.marketplace.core.StubServer.USER;
import static io.toro.marketplace.core.StubServer.plugin;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.market.DelegatingMarketApi;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.member.DelegatingMemberApi;
import io.toro.marketplace.core.member.Member;
import io.toro.marketplace.core.member.MemberApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class MarketplaceApiFactoryTest {

	/** The refresh token that MarketplaceApiFactoryBuilder reserves for offline use. */
	private static final String OFFLINE_TOKEN = "$2a$08$8IHPqb.GoSoxNDjC3pOS8uCxqIbL5XJDQE.DCj2qrJwK0Q42kqoXu";

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void passwordFactoryBuildsEachApiOnceAndRefusesUseOnceClosed() throws Exception {
		MarketplaceApiFactory factory = server.builder().build();

		assertSame(factory.getMarketApi(), factory.getMarketApi());
		assertSame(factory.getNotificationApi(), factory.getNotificationApi());
		assertTrue(factory.available());

		factory.close();

		assertFalse(factory.available());
		assertThrows(IllegalStateException.class, factory::getMemberApi);
	}

	@Test
	public void refreshTokenFactorySignsInWithTheToken() {
		OAuthToken token = server.builder().build().getOAuthApi().login();

		MarketplaceApiFactory factory = server.builder().refreshToken(token.refreshToken()).build();

		assertEquals(USER, factory.getMemberApi().me().marketplacePrefix());
	}

	@Test
	public void offlineTokenGivesApisThatAnswerEmptyAndRefuseUploadsAndDownloads() {
		MarketplaceApiFactory factory = server.builder().refreshToken(OFFLINE_TOKEN).build();
		MarketApi market = factory.getMarketApi();

		assertTrue(factory instanceof OfflineMarketplaceApiFactory);
		assertTrue(market.getItems().getContent().isEmpty());
		assertTrue(market.searchItems("tool").getContent().isEmpty());
		assertFalse(market.canUpload(MarketItem.Type.PLUGIN, "Tool", "1.0"));
		assertFalse(market.subscribeToItem("qa.plugin.tool"));
		assertNull(factory.getOAuthApi().login());
		assertNull(factory.getMemberApi().me());
		assertEquals(0, factory.getNotificationApi().getNotificationCount());
		assertTrue(factory.getInvoiceApi().getBillingItems("acme").isEmpty());
		assertThrows(UnsupportedOperationException.class, () -> market.uploadItem(plugin("Tool", "1.0"), "text"));
		assertThrows(UnsupportedOperationException.class, () -> market.downloadItem(plugin("Tool", "1.0")));
	}

	@Test
	public void decoratorsOfACompositeWrapTheApisInTurn() {
		List<String> calls = new ArrayList<>();
		MarketplaceApiFactory factory = server.builder()
				.decorator(new MarketplaceApiDecoratorComposite(asList(tagging("inner", calls), tagging("outer", calls))))
				.build();

		assertEquals(USER, factory.getMemberApi().me().marketplacePrefix());
		assertEquals(asList("outer", "inner"), calls);
		assertTrue(factory.getMarketApi() instanceof DelegatingMarketApi);
	}

	private static MarketplaceApiDecorator tagging(String tag, List<String> calls) {
		return new MarketplaceApiDecorator() {
			@Override
			public MemberApi decorate(MemberApi api) {
				return new DelegatingMemberApi(api) {
					@Override
					public Member me() {
						calls.add(tag);
						return super.me();
					}
				};
			}

			@Override
			public MarketApi decorate(MarketApi api) {
				return new DelegatingMarketApi(api);
			}
		};
	}
}
