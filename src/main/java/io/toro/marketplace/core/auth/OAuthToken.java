package io.toro.marketplace.core.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * The token endpoint's answer.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AutoValue_OAuthToken.Builder.class)
public abstract class OAuthToken {

    /**
     * The JSON names are those of the OAuth2 token response, and unknown fields are ignored.
     */
    @JsonProperty("access_token")
    public abstract String accessToken();

    /**
     * Null when the server grants no refresh token.
     */
    @Nullable
    @JsonProperty("refresh_token")
    public abstract String refreshToken();

    /**
     * The lifetime in seconds.
     */
    @JsonProperty("expires_in")
    abstract long expiresInSeconds();

    /**
     * Returns the token's lifetime, counted from when it was granted.
     *
     * @param unit the unit of the answer
     * @return lifetime in that unit
     */
    public long expiresIn(TimeUnit unit) {
        // TimeUnit.convert truncates. For example, 3600 s is 60 in MINUTES, and 90 s is 1 in
        // MINUTES.
        return unit.convert(expiresInSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Jackson builds through this builder, so every JSON name must match on both the getter and
     * the builder method.
     */
    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty("access_token")
        public abstract Builder accessToken(String accessToken);

        @JsonProperty("refresh_token")
        public abstract Builder refreshToken(String refreshToken);

        @JsonProperty("expires_in")
        public abstract Builder expiresInSeconds(long expiresInSeconds);

        public abstract OAuthToken build();

    }

}
