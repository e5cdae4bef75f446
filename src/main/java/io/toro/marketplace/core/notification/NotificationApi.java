package io.toro.marketplace.core.notification;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.List;
import java.util.function.Predicate;

/**
 * Reads the member's notifications and marks them as read.
 */
public interface NotificationApi {

    /**
     * Returns every notification, read or not.
     */
    default List<Notification> getNotifications() {
        // A single page of Integer.MAX_VALUE items from page 0 asks for all of them in one call.
        return getNotifications(notification -> true, Pageable.create(0, Integer.MAX_VALUE)).getContent();
    }

    Page<Notification> getNotifications(Predicate<Notification> predicate, Pageable pageable);

    /**
     * Returns the notifications not read yet.
     */
    default List<Notification> getUnreadNotifications() {
        // The predicate accepts every unread notification, and the page size asks for all of them
        // at once.
        return getUnreadNotifications(notification -> true, Pageable.create(0, Integer.MAX_VALUE)).getContent();
    }

    Page<Notification> getUnreadNotifications(Predicate<Notification> predicate, Pageable pageable);

    boolean markAsRead(List<Notification> notifications);

    boolean markAsRead(Long id);

    long getNotificationCount();
}
