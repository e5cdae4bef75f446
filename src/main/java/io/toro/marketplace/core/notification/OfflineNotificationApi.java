/*
 * Answers every notification query as if none exist: list methods return an empty ImmutableList,
 * paged methods return Page.empty(), both markAsRead overloads return false, and the count is
 * zero. Every method except getNotificationCount logs at debug level, and no HTTP call is made.
 */
package io.toro.marketplace.core.notification;

import com.google.common.collect.ImmutableList;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offline implementation of the {@link NotificationApi}.
 */
public class OfflineNotificationApi implements NotificationApi {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public List<Notification> getNotifications() {
        logger.debug("(offline) No notifications found");
        // ImmutableList.of() rejects mutation, so callers cannot add to the offline result.
        return ImmutableList.of();
    }

    @Override
    public Page<Notification> getNotifications(final Predicate<Notification> predicate, Pageable pageable) {
        logger.debug("(offline) No notifications found");
        return Page.empty();
    }

    @Override
    public List<Notification> getUnreadNotifications() {
        logger.debug("(offline) No unread notifications found");
        return ImmutableList.of();
    }

    @Override
    public Page<Notification> getUnreadNotifications(final Predicate<Notification> predicate, Pageable pageable) {
        logger.debug("(offline) No unread notifications found");
        return Page.empty();
    }

    @Override
    public boolean markAsRead(List<Notification> notifications) {
        logger.debug("(offline) Can't mark notification as read");
        // False signals that nothing was marked, the same result DefaultNotificationApi gives for
        // empty input or a failed call.
        return false;
    }

    @Override
    public boolean markAsRead(Long id) {
        logger.debug("(offline) Can't mark notification as read");
        return false;
    }

    @Override
    public long getNotificationCount() {
        // Zero agrees with the empty lists above; this is the only method here that does not log.
        return 0;
    }
}
