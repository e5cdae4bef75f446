package io.toro.marketplace.core.market;

import static io.toro.marketplace.core.StubServer.plugin;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import io.toro.marketplace.core.ApiServiceException;
import io.toro.marketplace.core.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;

public class MarketDownloadTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void downloadsAFileThroughTheFunctionRegisteredForItsType() throws Exception {
		MarketApi market = server.builder()
				.downloadProcessor(MarketItem.Type.PLUGIN, new NoopFileMarketItemDownloadFunction())
				.build().getMarketApi();
		byte[] bytes = { 'P', 'K', 5, 6 };
		market.uploadItem(plugin("Tool", "1.0"), new ByteArrayInputStream(bytes), "tool.zip").get();

		File file = market.<File>downloadItem(market.getItem("qa.plugin.tool").get()).get();

		assertEquals("tool.zip", file.getName());
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void unpacksAGzipBody() throws Exception {
		MarketApi market = server.builder().build().getMarketApi();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
			gzip.write("packed text".getBytes(StandardCharsets.UTF_8));
		}
		market.uploadItem(plugin("Packed", "1.0"), new ByteArrayInputStream(packed.toByteArray()), "packed.zip").get();

		assertEquals("packed text", market.<String>downloadItem(market.getItem("qa.plugin.packed").get()).get());
	}

	@Test
	public void downloadsDependenciesOnlyWhenInstallDependenciesIsTrue() throws Exception {
		List<String> read = new ArrayList<>();
		MarketApi market = server.builder().downloadProcessor(MarketItem.Type.PLUGIN, reading(read)).build().getMarketApi();
		market.uploadItem(plugin("Lib", "1.0"), "lib").get();
		MarketItem lib = market.getItem("qa.plugin.lib").get();
		market.uploadItem(plugin("App", "1.0").toBuilder().dependencies(singletonList(lib)).build(), "app").get();
		MarketItem app = market.getItem("qa.plugin.app").get();

		market.downloadItem(app, ImmutableMap.of("installDependencies", "false")).get();
		assertEquals(singletonList("app"), read);

		read.clear();
		market.downloadItem(app, ImmutableMap.of("installDependencies", true)).get();
		assertEquals(asList("lib", "app"), read);
	}

	@Test
	public void refusesAnItemWithNoFunctionForItsTypeAndFailsForAMissingVersion() throws Exception {
		MarketApi market = server.builder().downloadProcessors(Maps.newEnumMap(MarketItem.Type.class)).build().getMarketApi();
		market.uploadItem(plugin("Tool", "1.0"), "tool").get();
		MarketItem tool = market.getItem("qa.plugin.tool").get();
		MarketApi reading = server.builder().build().getMarketApi();

		assertThrows(IllegalArgumentException.class, () -> market.downloadItem(tool));
		ExecutionException failed = assertThrows(ExecutionException.class,
				() -> reading.downloadItem(tool.toBuilder().version("9.9").build()).get());
		assertTrue(failed.getCause() instanceof ApiServiceException);
	}

	private static InputStreamMarketItemDownloadFunction<String> reading(List<String> read) {
		return new InputStreamMarketItemDownloadFunction<String>() {
			@Override
			public String apply(InputStream input) {
				try {
					return new String(ByteStreams.toByteArray(input), StandardCharsets.UTF_8);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			@Override
			public void accept(String result, Map<String, Object> properties) {
				read.add(result);
			}
		};
	}
}
