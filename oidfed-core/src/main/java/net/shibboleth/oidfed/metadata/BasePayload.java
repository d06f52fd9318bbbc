package net.shibboleth.oidfed.metadata;

import java.time.Instant;

import javax.annotation.Nullable;

/**
 * The registered claims that the payloads of all federation JWTs share.
 */
public interface BasePayload {

    /**
     * Get the issuer ({@code iss}).
     *
     * @return the issuer
     */
    @Nullable String getIssuer();

    /**
     * Get the subject ({@code sub}).
     *
     * @return the subject
     */
    @Nullable String getSubject();

    /**
     * Get the issue time ({@code iat}).
     *
     * @return the issue time
     */
    @Nullable Instant getIssuedAt();

    /**
     * Get the expiration ({@code exp}).
     *
     * @return the expiration
     */
    @Nullable Instant getExpiration();
}
