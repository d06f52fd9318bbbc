/* Stand-in for the host's library: the in-memory metadata cache that the host wires with a
 * fetching strategy, a key, an expiration strategy and an optional filter. */
package net.shibboleth.oidc.metadata.cache;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.filter.MetadataFilterContext;
import net.shibboleth.shared.resolver.CriteriaSet;

/**
 * Keeps one value per key taken from the criteria until its expiration, fetching it again after.
 *
 * @param <T> type of the cached metadata
 */
public class InMemoryMetadataCache<T> implements MetadataCache<T> {

    /** Cached values and their expirations, by key. */
    @Nonnull private final Map<Object, Map.Entry<T, Instant>> entries = new ConcurrentHashMap<>();

    /** Fetches a value for the criteria. */
    @Nonnull private final Function<CriteriaSet, ? extends T> fetchingStrategy;

    /** Gives the key of the criteria, null when there is none. */
    @Nonnull private final Function<CriteriaSet, Object> keyStrategy;

    /** Gives the expiration of a fetched value. */
    @Nonnull private Function<ExpirationTimeContext<T>, Instant> expirationStrategy =
            context -> context.getNow().plus(context.getMaxCacheDuration());

    /** Longest time a value is kept. */
    @Nonnull private final Duration maxCacheDuration = Duration.ofHours(1);

    /** Filter applied to each fetched value; it may drop the value by giving null. */
    @Nullable private BiFunction<T, MetadataFilterContext, T> filter;

    /**
     * Constructor.
     *
     * @param fetching fetches a value for the criteria
     * @param key gives the key of the criteria
     */
    public InMemoryMetadataCache(@Nonnull final Function<CriteriaSet, ? extends T> fetching,
            @Nonnull final Function<CriteriaSet, Object> key) {
        fetchingStrategy = fetching;
        keyStrategy = key;
    }

    /**
     * Set the expiration strategy.
     *
     * @param strategy the strategy
     */
    public void setExpirationStrategy(@Nonnull final Function<ExpirationTimeContext<T>, Instant> strategy) {
        expirationStrategy = strategy;
    }

    /**
     * Set the filter applied to each fetched value.
     *
     * @param metadataFilter the filter
     */
    public void setFilter(@Nullable final BiFunction<T, MetadataFilterContext, T> metadataFilter) {
        filter = metadataFilter;
    }

    @Override
    @Nonnull public List<T> get(@Nonnull final CriteriaSet criteria) throws MetadataCacheException {
        try {
            final Object key = keyStrategy.apply(criteria);
            if (key == null) {
                return List.of();
            }
            final Instant now = Instant.now();
            final Map.Entry<T, Instant> cached = entries.get(key);
            if (cached != null && now.isBefore(cached.getValue())) {
                return List.of(cached.getKey());
            }
            T value = fetchingStrategy.apply(criteria);
            if (value != null && filter != null) {
                value = filter.apply(value, new MetadataFilterContext());
            }
            if (value == null) {
                entries.remove(key);
                return List.of();
            }
            entries.put(key, Map.entry(value,
                    expirationStrategy.apply(new ExpirationTimeContext<>(value, now, maxCacheDuration))));
            return List.of(value);
        } catch (final RuntimeException e) {
            throw new MetadataCacheException("Could not fetch metadata", e);
        }
    }
}
