package net.shibboleth.oidfed.metadata.payload.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.BasePayload;

/**
 * The registered claims shared by all federation JWT payloads, bound from JSON. Claims without a field here are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BasePayloadImpl implements BasePayload {

    /** Issuer. */
    @JsonProperty("iss") @Nullable private String issuer;

    /** Subject. */
    @JsonProperty("sub") @Nullable private String subject;

    /** Issue time. */
    @JsonProperty("iat") @Nullable private Instant issuedAt;

    /** Expiration. */
    @JsonProperty("exp") @Nullable private Instant expiration;

    /** {@inheritDoc} */
    @Override
    @Nullable public String getIssuer() {
        return issuer;
    }

    /**
     * Set the issuer.
     *
     * @param iss the issuer
     */
    public void setIssuer(@Nullable final String iss) {
        issuer = iss;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public String getSubject() {
        return subject;
    }

    /**
     * Set the subject.
     *
     * @param sub the subject
     */
    public void setSubject(@Nullable final String sub) {
        subject = sub;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public Instant getIssuedAt() {
        return issuedAt;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public Instant getExpiration() {
        return expiration;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [iss=" + issuer + ", sub=" + subject + ", exp=" + expiration + "]";
    }
}
