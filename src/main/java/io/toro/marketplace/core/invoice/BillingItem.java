/*
 * An immutable billing line that Jackson fills through the generated builder, whose JsonProperty
 * names must match the server's field names; it ignores unknown fields.
 */
package io.toro.marketplace.core.invoice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.math.BigDecimal;

/**
 * One item of an organization's billing.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AutoValue_BillingItem.Builder.class)
public abstract class BillingItem {

    @JsonProperty("name")
    public abstract String name();

    /**
     * BigDecimal keeps decimal amounts exact, with no binary floating-point rounding.
     */
    @JsonProperty("amount")
    public abstract BigDecimal amount();

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("amount")
        public abstract Builder amount(BigDecimal amount);

        public abstract BillingItem build();

    }

}
