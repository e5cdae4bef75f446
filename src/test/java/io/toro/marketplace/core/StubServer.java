package io.toro.marketplace.core;

import io.toro.common.data.Page;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.market.StringMarketItemDownloadFunction;
import io.toro.marketplace.core.product.Product;
import io.toro.marketplace.stub.MarketplaceServerStub;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;

/**
 * Starts the server stand-in on a free loopback port for each test, and builds factories against it.
 */
public class StubServer extends ExternalResource {

	/** The member prefix that ids are made from, trailing dots included. */
	public static final String USER = "qa..";

	public static final String PASSWORD = "secret";

	public static final Product PRODUCT = Product.create("test-product", "test-key");

	/** Reads a downloaded item as text. */
	public static final StringMarketItemDownloadFunction<String> TEXT = new StringMarketItemDownloadFunction<String>() {
		@Override
		public String apply(String input) {
			return input;
		}

		@Override
		public void accept(String result, Map<String, Object> properties) {
		}
	};

	private final long tokenSeconds;

	public MarketplaceServerStub stub;

	public StubServer() {
		this(3600);
	}

	public StubServer(long tokenSeconds) {
		this.tokenSeconds = tokenSeconds;
	}

	@Override
	protected void before() throws IOException {
		stub = new MarketplaceServerStub(0, USER, PASSWORD, tokenSeconds);
		stub.start();
	}

	@Override
	protected void after() {
		stub.stop();
	}

	public String url() {
		return "http://localhost:" + stub.getPort();
	}

	/**
	 * A caller's builder: the stand-in's account, text downloads of plugins and no waits between
	 * retries.
	 */
	public MarketplaceApiFactoryBuilder builder() {
		return MarketplaceApiFactoryBuilder.create()
				.serverUri(url())
				.product(() -> PRODUCT)
				.usernameAndPassword(USER, PASSWORD)
				.downloadProcessor(MarketItem.Type.PLUGIN, TEXT)
				.retryBackOff(() -> () -> -1L);
	}

	public static MarketItem plugin(String name, String version) {
		return MarketItem.builder().name(name).version(version).type(MarketItem.Type.PLUGIN).build();
	}

	public static List<String> ids(Page<MarketItem> page) {
		return page.getContent().stream().map(MarketItem::id).collect(Collectors.toList());
	}
}
