/*
 * Passes each of the seven NotificationApi calls unchanged to the wrapped delegate and returns its
 * result as is. A subclass can override only the calls it wants to change and inherit forwarding
 * for the rest. Apart from the constructor's null check, no caching, logging or validation is
 * added.
 */
package io.toro.marketplace.core.notification;

import com.google.common.base.Preconditions;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.List;
import java.util.function.Predicate;

/**
 * "Forwarding" implementation of the {@link NotificationApi}.
 * This doesn't provide any special functionality, however it's a handy (non-abstract) base
 * for extending other implementations.
 */
public class DelegatingNotificationApi implements NotificationApi {

    /**
     * Protected so subclasses can call the wrapped API directly and bypass their own overrides.
     */
    protected final NotificationApi delegate;

    public DelegatingNotificationApi(NotificationApi delegate) {
        // Rejects a null delegate when the object is built, so the forwarding methods can use it
        // without checks.
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    @Override
    public List<Notification> getNotifications() {
        return delegate.getNotifications();
    }

    @Override
    public Page<Notification> getNotifications(Predicate<Notification> predicate, Pageable pageable) {
        return delegate.getNotifications(predicate, pageable);
    }

    @Override
    public List<Notification> getUnreadNotifications() {
        return delegate.getUnreadNotifications();
    }

    @Override
    public Page<Notification> getUnreadNotifications(Predicate<Notification> predicate, Pageable pageable) {
        return delegate.getUnreadNotifications(predicate, pageable);
    }

    @Override
    public boolean markAsRead(List<Notification> notifications) {
        return delegate.markAsRead(notifications);
    }

    @Override
    public boolean markAsRead(Long id) {
        return delegate.markAsRead(id);
    }

    @Override
    public long getNotificationCount() {
        return delegate.getNotificationCount();
    }
}
