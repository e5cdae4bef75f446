/*
 * Runs one marketplace session from start to end, as a caller would. It builds a factory from
 * system properties and registers a no-op download processor for plugins. It then signs in, reads
 * the member, uploads a zip and a text item, and checks which versions may be uploaded again. Next
 * it lists, searches, subscribes to and downloads the tool, then reads and marks notifications,
 * reads billing items and signs out. The finally block closes the factory even when a step fails.
 */
package io.toro.marketplace.example;

import io.toro.marketplace.core.DefaultMarketplaceApiFactoryProvider;
import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.MarketplaceApiFactoryBuilder;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.market.NoopFileMarketItemDownloadFunction;
import io.toro.marketplace.core.notification.Notification;
import io.toro.marketplace.core.notification.NotificationApi;
import io.toro.marketplace.core.product.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Uses the library as a caller does, against the server at io.toro.marketplace.url, signed in with
 * marketplace.user and marketplace.password (both "demo" unless set).
 */
public final class MarketplaceExample {

	public static void main(String[] args) throws Exception {
		// The processor registered for PLUGIN is what the download below runs for the plugin found
		// by the search, since downloadItem goes through the function registered for the item's
		// type.
		MarketplaceApiFactory factory = MarketplaceApiFactoryBuilder.create()
				.serverUri(System.getProperty(DefaultMarketplaceApiFactoryProvider.SERVER_URI_PROPERTY))
				.product(() -> Product.create("example", "example-key"))
				.usernameAndPassword(System.getProperty("marketplace.user", "demo"),
						System.getProperty("marketplace.password", "demo"))
				.downloadProcessor(MarketItem.Type.PLUGIN, new NoopFileMarketItemDownloadFunction())
				.build();

		try {
			OAuthToken token = factory.getOAuthApi().login();
			System.out.println("signed in, the token lasts " + token.expiresIn(TimeUnit.SECONDS) + " s");
			System.out.println("me: " + factory.getMemberApi().me());

			MarketApi market = factory.getMarketApi();
			// A fresh temporary directory keeps the fixed file name from meeting a file left by an
			// earlier run.
			File zip = new File(Files.createTempDirectory("example").toFile(), "example-tool.zip");
			// Closing the zip stream at the end of this block finishes the archive before it is
			// uploaded, so the upload never reads a half-written zip.
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				out.putNextEntry(new ZipEntry("README.txt"));
				out.write("An example tool".getBytes(StandardCharsets.UTF_8));
			}
			// get() blocks until the upload's future completes, so the item exists before the
			// canUpload checks and the searches below; a failed upload is thrown here as an
			// ExecutionException.
			market.uploadItem(MarketItem.builder().name("Example Tool").version("1.0").type(MarketItem.Type.PLUGIN).build(), zip).get();
			market.uploadItem(MarketItem.builder().name("Example Notes").version("1.0").type(MarketItem.Type.PLUGIN).build(), "Some notes").get();
			System.out.println("uploaded " + zip.getName() + " and a text item");
			// Checks the version just uploaded, then an unused version, so the two answers can be
			// compared.
			System.out.println("can upload Example Tool 1.0 again: " + market.canUpload(MarketItem.Type.PLUGIN, "Example Tool", "1.0"));
			System.out.println("can upload Example Tool 1.1: " + market.canUpload(MarketItem.Type.PLUGIN, "Example Tool", "1.1"));

			System.out.println("items: " + market.getItems());
			System.out.println("search 'tool': " + market.searchItems("tool", MarketItem.Type.PLUGIN));
			// The single-argument search passes a null type, which searches every type; get(0)
			// throws if the search finds nothing.
			MarketItem tool = market.searchItems("tool").getContent().get(0);
			System.out.println("subscribed to " + tool.id() + ": " + market.subscribeToItem(tool.id()));
			System.out.println("outstanding: " + market.getOutstandingItems());
			// The explicit File type argument only fixes the generic result, so if the registered
			// processor gives back anything else, the cast fails at this assignment.
			File downloaded = market.<File>downloadItem(tool).get();
			System.out.println("downloaded " + downloaded + " (" + downloaded.length() + " bytes)");

			NotificationApi notifications = factory.getNotificationApi();
			List<Notification> unread = notifications.getUnreadNotifications();
			System.out.println(notifications.getNotificationCount() + " notifications, unread: " + unread);
			// Marks exactly the list fetched above, so notifications that arrive in between stay
			// unread.
			System.out.println("marked as read: " + notifications.markAsRead(unread));

			System.out.println("billing items: " + factory.getInvoiceApi().getBillingItems("example-org"));

			// The callback receives the revoked access token once logout is done.
			factory.getOAuthApi().logout(token.accessToken(), accessToken -> System.out.println("signed out"));
		} finally {
			// Runs whether or not a step above threw, so the factory's resources are always
			// released.
			factory.close();
		}
		// The market API's download threads idle for a minute before they end: don't wait for them.
		System.exit(0);
	}
}
