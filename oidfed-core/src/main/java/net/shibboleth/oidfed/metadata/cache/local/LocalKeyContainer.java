package net.shibboleth.oidfed.metadata.cache.local;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nimbusds.jose.jwk.JWKSet;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.jackson.LocalKeyContainerDeserializer;

/**
 * Container for locally stored keys. These may differ from valid JWKs if they are used for signing
 * both OIDC and OIDF JWTs. Example: <code>
 * {
 *    "signing_alg_values_supported"=[
 *       "RS256",
 *       "ES256"
 *    ],
 *    "keys"=[
 *       {
 *          "kty":"EC",
 *          "crv":"P-256",
 *          "d":"<private-key-placeholder>",
 *          "use":"sig",
 *          "x":"<x-coordinate-placeholder>",
 *          "y":"<y-coordinate-placeholder>"
 *       }
 *    ]
 * }
 * </code>
 */
@JsonDeserialize(using = LocalKeyContainerDeserializer.class)
public class LocalKeyContainer {

    /** Set of local keys. */
    @Nullable private JWKSet jwkSet;

    /**
     * Get JWK set.
     *
     * @return the set
     */
    @Nullable public JWKSet getJWKSet() {
        // May be null. The trust anchor validator treats a null set as acceptable.
        return jwkSet;
    }

    /**
     * Set the JWK set.
     *
     * @param set the set
     */
    public void setJWKSet(@Nullable final JWKSet set) {
        // No checks are made here. A set containing private keys is accepted and is caught for
        // trust anchors by DefaultLocalTrustAnchorsValidator.
        jwkSet = set;
    }
}
