package net.shibboleth.oidfed.metadata.payload.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jose.jwk.JWKSet;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.payload.EntityStatementPayload;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;

/**
 * The claims of an entity statement, bound from JSON.
 */
public class EntityStatementPayloadImpl extends BasePayloadImpl implements EntityStatementPayload {

    /** Public keys of the subject. */
    @JsonProperty("jwks") @Nullable private JWKSet jwks;

    /** Metadata of the subject. */
    @JsonProperty("metadata") @Nullable private Metadata metadata;

    /** {@inheritDoc} */
    @Override
    @Nullable public JWKSet getJwks() {
        return jwks;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public Metadata getMetadata() {
        return metadata;
    }
}
