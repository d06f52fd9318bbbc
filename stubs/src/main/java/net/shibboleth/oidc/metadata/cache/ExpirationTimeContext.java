/* Stand-in for the host's library: what an expiration strategy decides a cache entry's lifetime from. */
package net.shibboleth.oidc.metadata.cache;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The metadata just fetched, the time of the fetch and the longest time it may be cached.
 *
 * @param <T> type of the metadata
 */
public class ExpirationTimeContext<T> {

    /** The metadata. */
    @Nullable private final T metadata;

    /** Time of the fetch. */
    @Nonnull private final Instant now;

    /** Longest time the metadata may be cached. */
    @Nonnull private final Duration maxCacheDuration;

    /**
     * Constructor.
     *
     * @param value the metadata
     * @param fetchTime time of the fetch
     * @param maxDuration longest time the metadata may be cached
     */
    public ExpirationTimeContext(@Nullable final T value, @Nonnull final Instant fetchTime,
            @Nonnull final Duration maxDuration) {
        metadata = value;
        now = fetchTime;
        maxCacheDuration = maxDuration;
    }

    /**
     * Get the metadata.
     *
     * @return the metadata
     */
    @Nullable public T getMetadata() {
        return metadata;
    }

    /**
     * Get the time of the fetch.
     *
     * @return the time
     */
    @Nonnull public Instant getNow() {
        return now;
    }

    /**
     * Get the longest time the metadata may be cached.
     *
     * @return the duration
     */
    @Nonnull public Duration getMaxCacheDuration() {
        return maxCacheDuration;
    }
}
