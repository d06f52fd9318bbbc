package net.shibboleth.oidfed.metadata.payload;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.BasePayload;

/**
 * The claims of a trust mark.
 */
public interface TrustMarkPayload extends BasePayload {

    /**
     * Get the trust mark type ({@code trust_mark_type}).
     *
     * @return the type
     */
    @Nullable String getTrustMarkType();

    /**
     * Get the delegation from the trust mark owner to the issuer, a compact serialized JWT ({@code delegation}).
     *
     * @return the delegation
     */
    @Nullable String getDelegation();
}
