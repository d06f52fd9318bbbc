/*
 * Looks up the entity configuration of whoever issued a given JWT, such as a trust mark, by
 * querying the entity configuration cache with the JWT's issuer as the subject entity ID. The
 * cache must be set before initialize; after that, apply may be called from several threads. A
 * null JWT, an empty cache result and a cache failure all give null, and a failure is also logged
 * as a warning. Only the first container the cache returns is used.
 */
package net.shibboleth.oidfed.profile.navigate;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.oidfed.metadata.BaseJWTWrapper;
import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.slf4j.Logger;

/**
 * Gives the entity configuration of the issuer of a JWT, such as a trust mark, from the entity configuration cache.
 */
@ThreadSafeAfterInit
public class DefaultTrustMarkIssuerConfigurationFetchingStrategy extends AbstractIdentifiableInitializableComponent
        implements Function<BaseJWTWrapper<?>, EntityConfiguration> {

    /** Class logger. */
    @Nonnull private final Logger log =
            LoggerFactory.getLogger(DefaultTrustMarkIssuerConfigurationFetchingStrategy.class);

    /** The entity configuration cache. */
    @NonnullAfterInit private MetadataCache<EntityConfigurationContainer> entityConfigurationCache;

    /**
     * Set the entity configuration cache.
     *
     * @param cache the cache
     */
    public void setEntityConfigurationCache(@Nonnull final MetadataCache<EntityConfigurationContainer> cache) {
        // The base class check refuses setters once the component is initialized, so the cache
        // cannot be swapped while apply is running.
        checkSetterPreconditions();
        entityConfigurationCache = Constraint.isNotNull(cache, "Entity configuration cache cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        // Failing here surfaces a missing cache at startup rather than as a NullPointerException
        // on the first apply.
        if (entityConfigurationCache == null) {
            throw new ComponentInitializationException("Entity configuration cache cannot be null");
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public EntityConfiguration apply(@Nullable final BaseJWTWrapper<?> jwt) {
        // Throws unless the component has been initialized and not yet destroyed.
        checkComponentActive();
        if (jwt == null) {
            return null;
        }
        try {
            // The issuer's entity ID is the only criterion given, so whatever the cache does on a
            // miss is driven by that value alone.
            final List<EntityConfigurationContainer> result =
                    entityConfigurationCache.get(new CriteriaSet(new SubjectEntityIDCriterion(jwt.getIssuer())));
            // Any containers after the first are ignored. A container can hold a null statement,
            // and that null is returned unchanged.
            return result.isEmpty() ? null : result.get(0).getStatement();
        } catch (final MetadataCacheException e) {
            // Passing the exception after the placeholder argument makes SLF4J log its stack trace
            // as well as the issuer.
            log.warn("Could not fetch the entity configuration of {}", jwt.getIssuer(), e);
            return null;
        }
    }
}
