/*
 * Immutable value holder for WrappedNotificationList that stores one notification list and gives
 * it value-based equals, hashCode and toString. Its Builder is the one Jackson uses, through the
 * parent's @JsonDeserialize, to read the "activities" array. The builder refuses to build while
 * the list is unset.
 */
package io.toro.marketplace.core.notification;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@SuppressWarnings("Immutable")
final class AutoValue_WrappedNotificationList extends WrappedNotificationList {

  private final List<Notification> notifications;

  private AutoValue_WrappedNotificationList(
      List<Notification> notifications) {
    this.notifications = notifications;
  }

  @JsonProperty(value = "activities")
  @Override
  public List<Notification> notifications() {
    return notifications;
  }

  @Override
  public String toString() {
    return "WrappedNotificationList{"
        + "notifications=" + notifications
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any WrappedNotificationList, not only this class, so two wrappers holding equal
    // lists are equal.
    if (o instanceof WrappedNotificationList) {
      WrappedNotificationList that = (WrappedNotificationList) o;
      return this.notifications.equals(that.notifications());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, multiplies by 1000003, then XORs in the list's hash, so equal lists always give
    // equal hashes, as equals requires.
    int h = 1;
    h *= 1000003;
    h ^= this.notifications.hashCode();
    return h;
  }

  static final class Builder extends WrappedNotificationList.Builder {
    private List<Notification> notifications;
    Builder() {
    }
    Builder(WrappedNotificationList source) {
      this.notifications = source.notifications();
    }
    @Override
    public WrappedNotificationList.Builder notifications(List<Notification> notifications) {
      this.notifications = notifications;
      return this;
    }
    @Override
    public WrappedNotificationList build() {
      // Collects the names of unset properties so the exception can name them. Only notifications
      // can be missing; for example, Jackson starts from the no-arg builder, so JSON without
      // "activities" ends here with "Missing required properties: notifications".
      String missing = "";
      if (this.notifications == null) {
        missing += " notifications";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_WrappedNotificationList(
          this.notifications);
    }
  }

}
