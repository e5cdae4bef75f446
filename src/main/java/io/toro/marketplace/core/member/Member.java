/*
 * The signed-in member as read from JSON, holding only the prefix of its market item ids; unknown
 * fields are ignored, and a missing prefix reads as null.
 */
package io.toro.marketplace.core.member;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * A marketplace member.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AutoValue_Member.Builder.class)
public abstract class Member {

    /**
     * The prefix of the ids of the member's market items.
     */
    @Nullable
    @JsonProperty("marketplacePrefix")
    public abstract String marketplacePrefix();

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Must carry the same JSON name as the getter so Jackson fills the field through the
         * builder.
         */
        @JsonProperty("marketplacePrefix")
        public abstract Builder marketplacePrefix(String marketplacePrefix);

        public abstract Member build();
    }
}
