/*
 * Turns cached metadata skeleton claims into a Metadata object for a set of lookup criteria. The
 * cache must be injected through setMetadataSkeletonCache before initialization, and doInitialize
 * refuses to start without it; after that apply only reads the field. apply queries the cache with
 * the criteria and wraps the single match in a MetadataImpl. On null criteria, on anything other
 * than exactly one match, or on a cache error it returns an empty MetadataImpl, so no path through
 * apply returns null.
 */
package net.shibboleth.oidfed.metadata.cache.local;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;
import net.shibboleth.oidfed.metadata.payload.claim.impl.MetadataImpl;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.slf4j.Logger;

@ThreadSafeAfterInit
public class DefaultEntityConfigurationMetadataSkeletonLookupStrategy
        extends AbstractIdentifiableInitializableComponent implements Function<CriteriaSet, Metadata> {

    /** Class logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultEntityConfigurationMetadataSkeletonLookupStrategy.class);

    /** Cache for metadata skeleton claims. */
    @NonnullAfterInit private MetadataCache<Map<String, Map<String, Object>>> metadataSkeletonCache;

    /**
     * Set the cache for entity configuration metadata skeleton claims.
     * 
     * @param cache the cache
     */
    public void setMetadataSkeletonCache(@Nonnull final MetadataCache<Map<String, Map<String, Object>>> cache) {
        // Setters are only allowed before initialization, so the cache that apply reads cannot
        // change under concurrent callers.
        checkSetterPreconditions();
        metadataSkeletonCache = Constraint.isNotNull(cache, "Metadata skeleton cache cannot be null");
    }

    /** {@inheritDoc} */
    @Override protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        // Setting the cache is a separate step, so a missing cache is caught at startup rather
        // than as a NullPointerException inside apply.
        if (metadataSkeletonCache == null) {
            throw new ComponentInitializationException("Metadata skeleton cache cannot be null");
        }
    }

    /** {@inheritDoc} */
    @Nullable @Override public Metadata apply(@Nullable final CriteriaSet criteria) {
        checkComponentActive();
        if (criteria != null) {
            // Example: a null cache result, an empty one, or one holding two skeleton maps all
            // give the empty map; only a result of size one gives its first element.
            try {
                // Only a single hit is used as the skeleton, otherwise the skeleton is empty.
                final var skeletonClaims = Optional.ofNullable(metadataSkeletonCache.get(criteria))
                        .filter(result -> result.size() == 1)
                        .map(result -> result.get(0))
                        .orElse(CollectionSupport.emptyMap());
                assert skeletonClaims != null;
                return new MetadataImpl(skeletonClaims);
            } catch (final MetadataCacheException e) {
                // A cache failure is logged and not rethrown, so the lookup falls through to the
                // empty skeleton below.
                log.error("Could not fetch metadata skeleton via metadata cache", e);
            }
        }
        return new MetadataImpl(CollectionSupport.emptyMap());
    }

}
