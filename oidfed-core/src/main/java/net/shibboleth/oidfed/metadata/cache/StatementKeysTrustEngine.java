package net.shibboleth.oidfed.metadata.cache;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.oidfed.metadata.payload.claim.TrustMarkOwner;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.opensaml.security.SecurityException;
import org.opensaml.security.trust.TrustEngine;
import org.slf4j.Logger;

/**
 * Trusts a signed JWT when it verifies with one of the keys named by the criteria: the {@code jwks} of the statement
 * in a {@link SubjectEntityStatementCriterion}, or else the keys of the owner that a {@link TrustMarkOwnersCriterion}
 * lists for the trust mark type in a {@link SubjectEntityIDCriterion}. Only keys that match the JWS header (key ID,
 * key type, use) are tried.
 */
@ThreadSafe
public class StatementKeysTrustEngine implements TrustEngine<SignedJWT> {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(StatementKeysTrustEngine.class);

    /** Verifier factory. */
    @Nonnull private final DefaultJWSVerifierFactory verifierFactory = new DefaultJWSVerifierFactory();

    /** {@inheritDoc} */
    @Override
    public boolean validate(@Nonnull final SignedJWT token, @Nullable final CriteriaSet trustBasisCriteria)
            throws SecurityException {
        final JWKSet keys = trustBasisCriteria == null ? null : resolveKeys(trustBasisCriteria);
        if (keys == null) {
            log.debug("No trusted keys named by the criteria");
            return false;
        }
        for (final JWK key : new JWKSelector(JWKMatcher.forJWSHeader(token.getHeader())).select(keys)) {
            try {
                if (key instanceof AsymmetricJWK asymmetric && token.verify(
                        verifierFactory.createJWSVerifier(token.getHeader(), asymmetric.toPublicKey()))) {
                    return true;
                }
            } catch (final JOSEException e) {
                throw new SecurityException("Could not verify the signature with key " + key.getKeyID(), e);
            }
        }
        return false;
    }

    /**
     * Find the trusted keys named by the criteria.
     *
     * @param criteria the criteria
     * @return the keys, null when the criteria name none
     */
    @Nullable private JWKSet resolveKeys(@Nonnull final CriteriaSet criteria) {
        final SubjectEntityStatementCriterion statement = criteria.get(SubjectEntityStatementCriterion.class);
        if (statement != null) {
            return statement.getValue().getParsedPayload().getJwks();
        }
        final TrustMarkOwnersCriterion owners = criteria.get(TrustMarkOwnersCriterion.class);
        final SubjectEntityIDCriterion trustMarkType = criteria.get(SubjectEntityIDCriterion.class);
        if (owners != null && trustMarkType != null) {
            final TrustMarkOwner owner = owners.getValue().get(trustMarkType.getValue());
            return owner == null ? null : owner.getJwks();
        }
        return null;
    }
}
