/*
 * An immutable market item that Jackson reads through the generated builder and that callers build
 * for uploads. The public build wraps the generated autoBuild so that a missing dependencies value
 * becomes an empty immutable list. Type reads any string without regard to case, and any unmatched
 * value becomes UNRECOGNIZED, so an unknown type never fails deserialization.
 */
package io.toro.marketplace.core.market;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * An item of the market, as listed, searched and uploaded.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AutoValue_MarketItem.Builder.class)
public abstract class MarketItem {

    /**
     * Null until an upload generates it from the member prefix, type and name.
     */
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @Nullable
    @JsonProperty("name")
    public abstract String name();

    @Nullable
    @JsonProperty("version")
    public abstract String version();

    @Nullable
    @JsonProperty("type")
    public abstract Type type();

    @Nullable
    @JsonProperty("filename")
    public abstract String filename();

    /**
     * Empty when the item has none.
     */
    @JsonProperty("dependencies")
    public abstract Collection<MarketItem> dependencies();

    public static Builder builder() {
        return new AutoValue_MarketItem.Builder();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("version")
        public abstract Builder version(String version);

        @JsonProperty("type")
        public abstract Builder type(Type type);

        @JsonProperty("filename")
        public abstract Builder filename(String filename);

        @JsonProperty("dependencies")
        public abstract Builder dependencies(Collection<MarketItem> dependencies);

        /**
         * The Optional getter lets build test whether dependencies was set without reading an
         * unset required property.
         */
        abstract Optional<Collection<MarketItem>> dependencies();

        abstract MarketItem autoBuild();

        /**
         * Example: builder().name("Example Tool").build() yields an item with empty dependencies
         * instead of failing in autoBuild for a missing required property.
         */
        public MarketItem build() {
            if (!dependencies().isPresent()) {
                dependencies(ImmutableList.of());
            }
            return autoBuild();
        }
    }

    /**
     * Jackson calls fromValue for this enum, so what the server sends is never matched by exact
     * name.
     */
    public enum Type {
        PLUGIN,
        UNRECOGNIZED;

        /**
         * Any value that names no type reads as UNRECOGNIZED.
         */
        @JsonCreator
        public static Type fromValue(String value) {
            // Example: "plugin" and "Plugin" give PLUGIN, "theme" gives UNRECOGNIZED, and null
            // also gives UNRECOGNIZED because equalsIgnoreCase(null) is false.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return UNRECOGNIZED;
        }

        /**
         * The key that a search sends, for example "plugin".
         */
        public String getKey() {
            // PLUGIN gives "plugin" and UNRECOGNIZED gives "unrecognized".
            return name().toLowerCase();
        }
    }
}
