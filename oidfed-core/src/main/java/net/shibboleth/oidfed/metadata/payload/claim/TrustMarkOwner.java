package net.shibboleth.oidfed.metadata.payload.claim;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jose.jwk.JWKSet;

import javax.annotation.Nullable;

/**
 * An entry of the {@code trust_mark_owners} claim: the owner of a trust mark type and the keys it signs
 * delegations with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrustMarkOwner {

    /** Entity ID of the owner. */
    @Nullable private final String sub;

    /** Keys of the owner. */
    @Nullable private final JWKSet jwks;

    /**
     * Constructor.
     *
     * @param owner entity ID of the owner
     * @param keys keys of the owner
     */
    @JsonCreator
    public TrustMarkOwner(@JsonProperty("sub") @Nullable final String owner,
            @JsonProperty("jwks") @Nullable final JWKSet keys) {
        sub = owner;
        jwks = keys;
    }

    /**
     * Get the entity ID of the owner.
     *
     * @return the entity ID
     */
    @Nullable public String getSub() {
        return sub;
    }

    /**
     * Get the keys of the owner.
     *
     * @return the keys
     */
    @Nullable public JWKSet getJwks() {
        return jwks;
    }

    @Override
    public String toString() {
        return "TrustMarkOwner [sub=" + sub + "]";
    }
}
