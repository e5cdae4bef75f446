/*
 * An immutable notification that Jackson fills through the generated builder, ignoring fields it
 * does not map. Every text field is Nullable, so a notification may lack any of them. id and
 * viewed carry no Nullable mark, so the builder needs both set before build succeeds. The public
 * builder() also lets notifications be made outside JSON reading.
 */
package io.toro.marketplace.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * One notification of the member's activity.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AutoValue_Notification.Builder.class)
public abstract class Notification {

    /**
     * A boxed Long without Nullable, so the generated builder rejects a null id, and build fails
     * when none was given.
     */
    @JsonProperty("id")
    public abstract Long id();

    @Nullable
    @JsonProperty("name")
    public abstract String name();

    @Nullable
    @JsonProperty("description")
    public abstract String description();

    @Nullable
    @JsonProperty("message")
    public abstract String message();

    @Nullable
    @JsonProperty("applicationName")
    public abstract String applicationName();

    @Nullable
    @JsonProperty("organizationName")
    public abstract String organizationName();

    @Nullable
    @JsonProperty("ipAddress")
    public abstract String ipAddress();

    @Nullable
    @JsonProperty("avatar")
    public abstract String avatar();

    /**
     * A primitive, so it has no null state, yet as a required property it must still be set before
     * build.
     */
    @JsonProperty("viewed")
    public abstract boolean viewed();

    public static Builder builder() {
        return new AutoValue_Notification.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Takes the boxed type to match the getter; passing null here is refused rather than
         * stored.
         */
        @JsonProperty("id")
        public abstract Builder id(Long id);

        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("description")
        public abstract Builder description(String description);

        @JsonProperty("message")
        public abstract Builder message(String message);

        @JsonProperty("applicationName")
        public abstract Builder applicationName(String applicationName);

        @JsonProperty("organizationName")
        public abstract Builder organizationName(String organizationName);

        @JsonProperty("ipAddress")
        public abstract Builder ipAddress(String ipAddress);

        @JsonProperty("avatar")
        public abstract Builder avatar(String avatar);

        @JsonProperty("viewed")
        public abstract Builder viewed(boolean viewed);

        public abstract Notification build();
    }
}
