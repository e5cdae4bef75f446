/*
 * Immutable holder for OAuth client details: an id, a secret, an optional product key and a
 * session id. Its nested Builder collects the fields in any order, and build() refuses to create
 * an instance until id, secret and sessionId are set. equals and hashCode compare all four fields,
 * and a null product key matches only another null.
 */
package io.toro.marketplace.core.auth;

import javax.annotation.Nullable;

final class AutoValue_OAuthClientDetails extends OAuthClientDetails {

    private final String id;
    private final String secret;
    private final String productKey;
    private final String sessionId;

    /**
     * Performs no null checks itself. It relies on build() to guarantee non-null id, secret and
     * sessionId, which equals and hashCode dereference without guarding.
     */
    private AutoValue_OAuthClientDetails(
            String id,
            String secret,
            @Nullable String productKey,
            String sessionId) {
        this.id = id;
        this.secret = secret;
        this.productKey = productKey;
        this.sessionId = sessionId;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String secret() {
        return secret;
    }

    @Nullable
    @Override
    public String productKey() {
        return productKey;
    }

    @Override
    public String sessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "OAuthClientDetails{"
                + "id=" + id + ", "
                + "secret=" + secret + ", "
                + "productKey=" + productKey + ", "
                + "sessionId=" + sessionId
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any OAuthClientDetails subtype and compares through its accessors rather than
        // its fields.
        if (o instanceof OAuthClientDetails) {
            OAuthClientDetails that = (OAuthClientDetails) o;
            return this.id.equals(that.id())
                    && this.secret.equals(that.secret())
                    && (this.productKey == null ? that.productKey() == null : this.productKey.equals(that.productKey()))
                    && this.sessionId.equals(that.sessionId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Before each field, the running hash is multiplied by 1000003 and then XORed with that
        // field's hash, in declaration order. A null product key contributes 0, and swapping two
        // fields' values changes the result.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.id.hashCode();
        h$ *= 1000003;
        h$ ^= this.secret.hashCode();
        h$ *= 1000003;
        h$ ^= (productKey == null) ? 0 : this.productKey.hashCode();
        h$ *= 1000003;
        h$ ^= this.sessionId.hashCode();
        return h$;
    }

    static final class Builder extends OAuthClientDetails.Builder {
        private String id;
        private String secret;
        private String productKey;
        private String sessionId;
        Builder() {
        }
        /**
         * Copies every field from source, so calling build() with no further changes yields an
         * instance equal to source.
         */
        Builder(OAuthClientDetails source) {
            this.id = source.id();
            this.secret = source.secret();
            this.productKey = source.productKey();
            this.sessionId = source.sessionId();
        }
        @Override
        public OAuthClientDetails.Builder id(String id) {
            this.id = id;
            return this;
        }
        @Override
        public OAuthClientDetails.Builder secret(String secret) {
            this.secret = secret;
            return this;
        }
        @Override
        public OAuthClientDetails.Builder productKey(@Nullable String productKey) {
            this.productKey = productKey;
            return this;
        }
        @Override
        public OAuthClientDetails.Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }
        @Override
        public OAuthClientDetails build() {
            // Collects the name of each missing required field, each preceded by a space. For
            // example, with id and sessionId unset the message reads "Missing required properties:
            // id sessionId". productKey is not checked because it may be null.
            String missing = "";
            if (this.id == null) {
                missing += " id";
            }
            if (this.secret == null) {
                missing += " secret";
            }
            if (this.sessionId == null) {
                missing += " sessionId";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_OAuthClientDetails(
                    this.id,
                    this.secret,
                    this.productKey,
                    this.sessionId);
        }
    }

}
