/* Stand-in for the host's library: the claims validator that the host wires for trust marks
 * and their delegations, checking iat and exp. */
package net.shibboleth.oidc.jwt.claims.impl;

import com.nimbusds.jwt.JWTClaimsSet;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.annotation.Nonnull;

import net.shibboleth.oidc.jwt.claims.ClaimsValidator;
import net.shibboleth.oidc.jwt.claims.JWTValidationException;

import org.opensaml.profile.context.ProfileRequestContext;

/** Requires an iat that is not in the future and, when exp is there, an exp that is not past. */
public class TimeClaimsValidator implements ClaimsValidator {

    /** Clock skew allowed. */
    @Nonnull private static final Duration CLOCK_SKEW = Duration.ofMinutes(1);

    @Override
    public void validate(@Nonnull final JWTClaimsSet claimsSet,
            @Nonnull final ProfileRequestContext profileRequestContext) throws JWTValidationException {
        final Instant now = Instant.now();
        final Date issuedAt = claimsSet.getIssueTime();
        if (issuedAt == null || issuedAt.toInstant().isAfter(now.plus(CLOCK_SKEW))) {
            throw new JWTValidationException("Missing iat or iat in the future");
        }
        final Date expiration = claimsSet.getExpirationTime();
        if (expiration != null && expiration.toInstant().isBefore(now.minus(CLOCK_SKEW))) {
            throw new JWTValidationException("The JWT has expired");
        }
    }
}
