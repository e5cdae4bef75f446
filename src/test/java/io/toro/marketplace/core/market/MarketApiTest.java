package io.toro.marketplace.core.market;

import static io.toro.marketplace.core.StubServer.ids;
import static io.toro.marketplace.core.StubServer.plugin;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.toro.common.data.Pageable;
import io.toro.marketplace.core.StubServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MarketApiTest {

	@Rule
	public final StubServer server = new StubServer();

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private MarketApi market() {
		return server.builder().build().getMarketApi();
	}

	@Test
	public void listsAllInstalledAndOutstandingItemsInPagesCachedForAMinute() throws Exception {
		MarketApi market = market();
		for (String name : asList("One", "Two", "Three")) {
			market.uploadItem(plugin(name, "1.0"), "content of " + name).get();
		}

		assertEquals(singletonList("qa.plugin.three"), ids(market.getItems(Pageable.create(1, 2))));
		market.uploadItem(plugin("Four", "1.0"), "four").get();
		assertEquals(asList("qa.plugin.one", "qa.plugin.two", "qa.plugin.three"), ids(market.getItems()));

		market.subscribeToItem("qa.plugin.one");
		market.subscribeToItem("qa.plugin.two");
		market.downloadItem(market.getItem("qa.plugin.two").get()).get();
		assertEquals(singletonList("qa.plugin.one"), ids(market.getOutstandingItems()));
		assertEquals(singletonList("qa.plugin.two"), ids(market.getInstalledItems()));
	}

	@Test
	public void searchesByTextAndTypeInPagesAndLooksUpOneItemById() throws Exception {
		MarketApi market = market();
		for (String name : asList("Alpha Tool", "Beta Tool", "Gamma")) {
			market.uploadItem(plugin(name, "1.0"), name).get();
		}

		assertEquals(singletonList("qa.plugin.betatool"), ids(market.searchItems("TOOL", MarketItem.Type.PLUGIN, Pageable.create(1, 1))));
		assertEquals(2, market.searchItems("tool").getContent().size());
		assertEquals("Gamma", market.getItem("qa.plugin.gamma").get().name());
		assertFalse(market.getItem("qa.plugin.delta").isPresent());
	}

	@Test
	public void uploadsAZipFileAStreamAndTextUnderIdsMadeFromThePrefixTypeAndName() throws Exception {
		MarketApi market = market();
		File zip = folder.newFile("tool.zip");
		Files.write(zip.toPath(), new byte[] { 'P', 'K', 3, 4 });

		market.uploadItem(plugin("My Tool!", "1.0"), zip).get();
		market.uploadItem(plugin("Streamed", "1.0"), new ByteArrayInputStream(new byte[] { 1 }), "streamed.zip").get();
		market.uploadItem(plugin("Notes", "1.0"), "some notes").get();

		assertEquals(asList("qa.plugin.mytool", "qa.plugin.streamed", "qa.plugin.notes"), ids(market.getItems()));
		assertEquals("tool.zip", market.getItem("qa.plugin.mytool").get().filename());
	}

	@Test
	public void aMemberWithNoPrefixGetsIdsOfTheTypeAndNameAlone() throws Exception {
		MockWebServer mock = new MockWebServer();
		mock.enqueue(new MockResponse().setBody("{}")); // me(): no marketplace prefix
		mock.enqueue(new MockResponse().setBody("{\"access_token\":\"A\",\"refresh_token\":\"R\",\"expires_in\":3600}"));
		mock.enqueue(new MockResponse());
		mock.start();
		try {
			server.builder().serverUri(mock.url("/").toString()).build().getMarketApi()
					.uploadItem(plugin("Tool", "1.0"), "tool").get();

			mock.takeRequest();
			mock.takeRequest();
			assertEquals("/api/v1/store/add/test-key/A/plugin.tool/1.0", mock.takeRequest().getPath());
		} finally {
			mock.shutdown();
		}
	}

	@Test
	public void canUploadOnlyAHigherVersionOrTheSameSnapshot() throws Exception {
		MarketApi market = market();
		market.uploadItem(plugin("Toolbox", "2.0"), "toolbox").get(); // its id contains the id of Tool

		assertFalse(market.getItem("qa.plugin.tool").isPresent());
		assertTrue(market.canUpload(MarketItem.Type.PLUGIN, "Tool", "1.0"));

		market.uploadItem(plugin("Tool", "1.0"), "tool").get();
		market.uploadItem(plugin("Snap", "2.0-SNAPSHOT"), "snap").get();

		assertEquals("qa.plugin.tool", market.getItem("qa.plugin.tool").get().id());
		assertTrue(market.canUpload(MarketItem.Type.PLUGIN, "Tool", "1.1"));
		assertFalse(market.canUpload(MarketItem.Type.PLUGIN, "Tool", "1.0"));
		assertFalse(market.canUpload("qa.plugin.tool", "0.9"));
		assertTrue(market.canUpload(MarketItem.Type.PLUGIN, "Snap", "2.0-snapshot"));
	}

	@Test
	public void uploadsRefuseANameWithNothingLeftForTheIdAFileThatIsNotZipAndEmptyText() throws Exception {
		MarketApi market = market();
		File text = folder.newFile("notes.txt");

		assertThrows(IllegalArgumentException.class, () -> market.uploadItem(plugin("!!!", "1.0"), "text"));
		assertThrows(IllegalArgumentException.class, () -> market.uploadItem(plugin("Notes", "1.0"), text));
		assertThrows(IllegalArgumentException.class, () -> market.uploadItem(plugin("Notes", "1.0"), ""));
		assertTrue(market.getItems().getContent().isEmpty());
	}

	@Test
	public void subscribesToAKnownItemOnly() throws Exception {
		MarketApi market = market();
		market.uploadItem(plugin("Tool", "1.0"), "tool").get();

		assertTrue(market.subscribeToItem("qa.plugin.tool"));
		assertFalse(market.subscribeToItem("qa.plugin.unknown"));
		assertEquals(singletonList("qa.plugin.tool"), ids(market.getOutstandingItems()));
	}
}
