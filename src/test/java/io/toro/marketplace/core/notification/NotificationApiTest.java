package io.toro.marketplace.core.notification;

import static io.toro.marketplace.core.StubServer.plugin;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.common.data.Pageable;
import io.toro.marketplace.core.StubServer;
import io.toro.marketplace.core.market.MarketApi;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class NotificationApiTest {

	@Rule
	public final StubServer server = new StubServer();

	/** Each upload tells the member of it with an unread notification. */
	@Before
	public void uploadThreeItems() throws Exception {
		MarketApi market = server.builder().build().getMarketApi();
		for (String name : asList("One", "Two", "Three")) {
			market.uploadItem(plugin(name, "1.0"), name).get();
		}
	}

	private NotificationApi notifications() {
		return server.builder().build().getNotificationApi();
	}

	private static List<Long> ids(List<Notification> notifications) {
		return notifications.stream().map(Notification::id).collect(Collectors.toList());
	}

	@Test
	public void readsFiltersPagesAndCountsNotificationsAndMarksThemAsRead() {
		NotificationApi notifications = notifications();

		assertEquals(3, notifications.getNotificationCount());
		assertEquals(singletonList(3L), ids(notifications.getNotifications(n -> true, Pageable.create(1, 2)).getContent()));
		assertEquals(singletonList(2L), ids(notifications.getNotifications(n -> n.description().startsWith("Two"),
				Pageable.create(0, 10)).getContent()));

		assertTrue(notifications.markAsRead(1L));
		assertTrue(notifications.markAsRead(singletonList(notifications.getNotifications().get(1))));

		assertEquals(singletonList(3L), ids(notifications().getUnreadNotifications()));
	}

	@Test
	public void aPredicateThatLetsOnlyUnreadThroughReadsTheUnreadList() {
		NotificationApi notifications = notifications();
		List<Notification> all = notifications.getNotifications(); // now kept for a minute

		notifications.markAsRead(all.subList(0, 1));

		assertEquals(asList(2L, 3L), ids(notifications.getNotifications(n -> !n.viewed(), Pageable.create(0, 10)).getContent()));
	}

	@Test
	public void markingNothingOrOnlyUnknownNotificationsFails() {
		NotificationApi notifications = notifications();
		Notification unknown = Notification.builder().id(42L).viewed(false).build();

		assertFalse(notifications.markAsRead(Collections.<Notification>emptyList()));
		assertFalse(notifications.markAsRead(singletonList(unknown)));
		assertFalse(notifications.markAsRead(42L));
		assertEquals(3, notifications().getUnreadNotifications().size());
	}
}
