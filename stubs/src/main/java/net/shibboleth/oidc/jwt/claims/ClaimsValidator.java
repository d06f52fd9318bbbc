/* Stand-in for the host's library: checks the claims of a JWT. */
package net.shibboleth.oidc.jwt.claims;

import com.nimbusds.jwt.JWTClaimsSet;

import javax.annotation.Nonnull;

import org.opensaml.profile.context.ProfileRequestContext;

/** Checks the claims of a JWT. */
public interface ClaimsValidator {

    /**
     * Check the claims.
     *
     * @param claimsSet the claims
     * @param profileRequestContext the request
     * @throws JWTValidationException if a claim fails its check
     */
    void validate(@Nonnull JWTClaimsSet claimsSet, @Nonnull ProfileRequestContext profileRequestContext)
            throws JWTValidationException;
}
