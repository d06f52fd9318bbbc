/* Stand-in for the host's library: a cache of metadata looked up by criteria. */
package net.shibboleth.oidc.metadata.cache;

import java.util.List;

import javax.annotation.Nonnull;

import net.shibboleth.shared.resolver.CriteriaSet;

/**
 * A cache of metadata looked up by criteria.
 *
 * @param <T> type of the cached metadata
 */
public interface MetadataCache<T> {

    /**
     * Get the metadata matching the criteria, fetching it when it is missing or expired.
     *
     * @param criteria the criteria
     * @return the metadata found, an empty list when there is none
     * @throws MetadataCacheException if the lookup fails
     */
    @Nonnull List<T> get(@Nonnull CriteriaSet criteria) throws MetadataCacheException;
}
