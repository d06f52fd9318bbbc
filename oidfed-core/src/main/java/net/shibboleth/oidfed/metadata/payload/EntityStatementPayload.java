package net.shibboleth.oidfed.metadata.payload;

import com.nimbusds.jose.jwk.JWKSet;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.BasePayload;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;

/**
 * The claims of an entity statement.
 */
public interface EntityStatementPayload extends BasePayload {

    /**
     * Get the subject's public keys ({@code jwks}).
     *
     * @return the keys
     */
    @Nullable JWKSet getJwks();

    /**
     * Get the subject's metadata ({@code metadata}).
     *
     * @return the metadata
     */
    @Nullable Metadata getMetadata();
}
