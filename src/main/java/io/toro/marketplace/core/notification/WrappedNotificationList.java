/*
 * Models the JSON envelope around a notification list. Jackson reads the "activities" array
 * through the concrete builder named in @JsonDeserialize and ignores every other field.
 */
package io.toro.marketplace.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

/**
 * Wrapped notification list
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AutoValue_WrappedNotificationList.Builder.class)
public abstract class WrappedNotificationList {
  @JsonProperty("activities")
  public abstract List<Notification> notifications();

  /**
   * Seeds the builder with an empty list, so build() succeeds even if notifications is never set.
   * Jackson does not go through this method and starts from a null list instead.
   */
  public static Builder builder() {
    return new AutoValue_WrappedNotificationList.Builder()
        .notifications(Collections.<Notification>emptyList());
  }

  public abstract static class Builder {
    @JsonProperty("activities")
    public abstract Builder notifications(List<Notification> notifications);

    public abstract WrappedNotificationList build();
  }
}
