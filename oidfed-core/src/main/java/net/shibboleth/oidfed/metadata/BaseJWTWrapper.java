package net.shibboleth.oidfed.metadata;

import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;

/**
 * A signed JWT together with its parsed payload.
 *
 * @param <T> type of the payload
 */
public interface BaseJWTWrapper<T extends BasePayload> {

    /**
     * Get the signed JWT.
     *
     * @return the JWT
     */
    @Nonnull SignedJWT getJwt();

    /**
     * Get the issuer of the JWT.
     *
     * @return the issuer
     */
    @Nonnull @NotEmpty String getIssuer();

    /**
     * Get the parsed payload.
     *
     * @return the payload
     */
    @Nonnull T getParsedPayload();
}
