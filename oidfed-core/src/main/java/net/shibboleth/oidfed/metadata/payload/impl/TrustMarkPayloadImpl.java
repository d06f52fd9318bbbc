package net.shibboleth.oidfed.metadata.payload.impl;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.payload.TrustMarkPayload;

/**
 * The claims of a trust mark, bound from JSON.
 */
public class TrustMarkPayloadImpl extends BasePayloadImpl implements TrustMarkPayload {

    /** Trust mark type. */
    @JsonProperty("trust_mark_type") @Nullable private String trustMarkType;

    /** Delegation. */
    @JsonProperty("delegation") @Nullable private String delegation;

    /** {@inheritDoc} */
    @Override
    @Nullable public String getTrustMarkType() {
        return trustMarkType;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public String getDelegation() {
        return delegation;
    }
}
