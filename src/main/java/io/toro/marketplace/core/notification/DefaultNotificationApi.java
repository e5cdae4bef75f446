/*
 * Serves notifications for one product key from the HTTP Notification API through a Guava cache
 * with two entries. Key false holds the full list and key true the unread list; each entry expires
 * one minute after it was loaded. Paged queries choose an entry by probing the caller's predicate,
 * then filter, skip and limit that list into a DefaultPage. markAsRead goes straight to the HTTP
 * API and does not touch the cache, so cached lists can lag the server by up to a minute.
 */
package io.toro.marketplace.core.notification;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.marketplace.core.ApiServiceException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Notification API implementation using caching functionality
 */
public class DefaultNotificationApi implements NotificationApi {

    private static final Logger logger = LoggerFactory.getLogger(NotificationApi.class);

    // Cache key: VIEWED loads all notifications, !VIEWED loads only the unread ones
    static final Boolean VIEWED = false;

    private final HttpNotificationApi api;
    private final String productKey;

    private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;

    @VisibleForTesting
    final LoadingCache<Boolean, List<Notification>> notifications;

    public DefaultNotificationApi(HttpNotificationApi api,
                                  String productKey,
                                  BiFunction<Response, Throwable, ApiServiceException> exceptionParser) {
        this.api = Preconditions.checkNotNull(api, "null api");
        this.productKey = Preconditions.checkNotNull(productKey, "null product key");

        notifications = CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .maximumSize(2)
                .build(new CacheLoader<Boolean, List<Notification>>() {
                    @Override
                    public List<Notification> load(Boolean onlyUnread) throws Exception {
                        // Blocks the loading thread on the HTTP future; the load happens on the
                        // first access of each key and again after it expires.
                        return doGetNotifications(onlyUnread).thenApply(WrappedNotificationList::notifications).get();
                    }
                });
        this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exception parser");
    }

    @Override
    public Page<Notification> getNotifications(final Predicate<Notification> predicate, Pageable pageable) {
        return getPagedNotifications(predicate, pageable);
    }

    @Override
    public Page<Notification> getUnreadNotifications(final Predicate<Notification> predicate, Pageable pageable) {
        // !VIEWED is true, which selects the unread-only entry.
        List<Notification> unread = notifications.getUnchecked(!VIEWED);
        return getPagedNotifications(unread, predicate, pageable);
    }

    @Override
    public boolean markAsRead(List<Notification> notifications) {
        // Empty or null input returns false without any HTTP call.
        if (notifications == null || notifications.isEmpty()) {
            return false;
        }

        Map<String, Object> results;
        try {
            // A parser exception thrown inside handle makes get() throw ExecutionException, which
            // the catch below turns into an error map.
            results  = api.markAsRead(notifications).handle((response, ex) -> {
                if (response != null && response.isSuccessful()) {
                    return response.body();
                }
                throw exceptionParser.apply(response, ex);
            }).get();
        } catch (InterruptedException | ExecutionException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.debug("API call failed when attempting to mark notifications as read", ex);
            results = ImmutableMap.of("error", "API call failed");
        }
        // Success means the reply map lacks an "error" key; a failed call is mapped to such a key
        // above, so it also yields false.
        return !results.containsKey("error");
    }

    @Override
    public boolean markAsRead(Long id) {
        if (id == null) {
            return false;
        }
        // Finds the first unread notification with a matching id; if none matches, the result is
        // false and no HTTP call is made.
        Optional<Notification> match = getUnreadNotifications()
                .stream()
                .filter(notif -> notif.id().equals(id))
                .findFirst();
        return match.map(notif -> markAsRead(ImmutableList.of(notif))).orElse(false);
    }

    @Override
    public long getNotificationCount() {
        // Counts the full list returned by getNotifications(), not only the unread ones.
        return getNotifications().size();
    }

    @VisibleForTesting
    Page<Notification> getPagedNotifications(final Predicate<Notification> predicate, Pageable pageable) {
        // If the predicate only allows for unread notifications use the unread call
        if (predicate.test(unreadNotification()) && !predicate.test(viewedNotification())) {
            // A predicate that accepts the unread probe but rejects the viewed probe is treated as
            // unread-only, such as one keeping notifications whose viewed flag is false, so it
            // reads the smaller unread entry. Any other predicate, including one accepting
            // everything, reads the full list.
            return getUnreadNotifications(predicate, pageable);
        }

        List<Notification> all = notifications.getUnchecked(VIEWED);
        return getPagedNotifications(all, predicate, pageable);
    }

    @VisibleForTesting
    Page<Notification> getPagedNotifications(Collection<Notification> notifications,
                                                    final Predicate<Notification> predicate,
                                                    Pageable pageable) {

        // The total counts every match before paging, so the page knows the full size. The
        // predicate runs twice per notification, once here and once below.
        long count = notifications.stream().filter(predicate).count();

        // Example: 25 matches, offset 20, page size 10 gives 5 items on the page with a total of
        // 25.
        List<Notification> items = notifications
                .stream()
                .filter(predicate)
                .skip(pageable.getOffset())
                .limit(pageable.getPageSize())
                .collect(Collectors.toList());

        return new DefaultPage<>(items, pageable, count);
    }

    /** Unread notification used for predicate testing */
    private Notification unreadNotification() {
        return emptyNotificationBuilder().viewed(false).build();
    }

    /** Viewed notification used for predicate testing */
    private Notification viewedNotification() {
        return emptyNotificationBuilder().viewed(true).build();
    }

    /** Builder for predicate testing. Just don't let it be null, OK? */
    private Notification.Builder emptyNotificationBuilder() {
        // Fills every field set here with a non-null placeholder so the probe notifications can be
        // built; only the viewed flag differs between the two probes.
        return Notification.builder()
                .id(-1L)
                .description("")
                .name("")
                .applicationName("")
                .organizationName("")
                .message("")
                .ipAddress("0.0.0.0")
                .avatar("");
    }

    @VisibleForTesting
    CompletableFuture<WrappedNotificationList> doGetNotifications(boolean onlyUnread) {
        // The flag chooses the endpoint: true calls the unread route, false the full route.
        CompletableFuture<Response<WrappedNotificationList>> list = onlyUnread ?
                api.getUnreadNotifications(productKey) : api.getNotifications(productKey);

        // Same mapping as elsewhere: a successful response yields its body, while a null or failed
        // response goes to the parser and completes the future exceptionally.
        return list.handle((response, ex) -> {
            if (response != null && response.isSuccessful()) {
                return response.body();
            }
            throw exceptionParser.apply(response, ex);
        });
    }
}
