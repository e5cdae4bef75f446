package io.toro.marketplace.core.auth;

import javax.annotation.Nullable;

/**
 * Internal class which encapsulates OAuth client details.
 */
public abstract class OAuthClientDetails {

    /**
     * Returns the client ID.
     *
     * @return client ID
     */
    public abstract String id();

    /**
     * Returns the client secret.
     *
     * @return client secret
     */
    public abstract String secret();

    /**
     * Returns the product key.
     *
     * @return product key
     */
    @Nullable
    public abstract String productKey();

    /**
     * Returns the session ID.
     *
     * @return session ID
     */
    public abstract String sessionId();

    /**
     * Returns a fluent builder initialized with these client details.
     *
     * @return client details builder
     */
    public Builder toBuilder() {
        // The returned builder is prefilled, so callers can change one field and rebuild without
        // touching the others.
        return new AutoValue_OAuthClientDetails.Builder(this);
    }

    /**
     * Returns a new builder instance.
     *
     * @return builder instance
     */
    public static Builder builder() {
        // The returned builder starts empty; build() throws IllegalStateException unless id,
        // secret and sessionId are all set.
        return new AutoValue_OAuthClientDetails.Builder();
    }

    /**
     * Builder class for client details.
     */
    public abstract static class Builder {

        /**
         * Sets the client ID.
         *
         * @param id client ID
         * @return builder instance
         */
        public abstract Builder id(String id);

        /**
         * Sets the client secret.
         *
         * @param secret client secret
         * @return builder instance
         */
        public abstract Builder secret(String secret);

        /**
         * Sets the product key.
         *
         * @param productKey product key
         * @return builder instance
         */
        public abstract Builder productKey(String productKey);

        /**
         * Sets the session ID.
         *
         * @param sessionId session ID
         * @return builder instance
         */
        public abstract Builder sessionId(String sessionId);

        /**
         * Returns a new instance using the builder parameters.
         *
         * @return client details instance
         */
        public abstract OAuthClientDetails build();

    }

}
