package net.shibboleth.oidfed.metadata.cache;

import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.opensaml.security.SecurityException;
import org.opensaml.security.trust.TrustEngine;
import org.slf4j.Logger;

/**
 * Base of the components that check a JWT's signature through a {@link TrustEngine}.
 */
public abstract class AbstractTrustEngineSignatureValidationComponent
        extends AbstractIdentifiableInitializableComponent {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(AbstractTrustEngineSignatureValidationComponent.class);

    /** Trust engine. */
    @NonnullAfterInit private TrustEngine<SignedJWT> trustEngine;

    /**
     * Set the trust engine.
     *
     * @param engine the trust engine
     */
    public void setTrustEngine(@Nonnull final TrustEngine<SignedJWT> engine) {
        checkSetterPreconditions();
        trustEngine = Constraint.isNotNull(engine, "Trust engine cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        if (trustEngine == null) {
            throw new ComponentInitializationException("Trust engine cannot be null");
        }
    }

    /**
     * Check the signature of a JWT.
     *
     * @param jwt the JWT
     * @param criteria criteria naming the keys to check it with
     * @param entityId the entity the JWT is about, for logging
     * @return whether the signature verified
     */
    protected boolean validateJwt(@Nonnull final SignedJWT jwt, @Nonnull final CriteriaSet criteria,
            @Nullable final String entityId) {
        try {
            if (trustEngine.validate(jwt, criteria)) {
                log.debug("Signature of the statement for {} verified", entityId);
                return true;
            }
            log.warn("Signature of the statement for {} could not be verified", entityId);
        } catch (final SecurityException e) {
            log.warn("Signature of the statement for {} could not be checked", entityId, e);
        }
        return false;
    }
}
