package net.shibboleth.oidfed.metadata.cache;

import java.time.Instant;

import javax.annotation.Nonnull;

import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion carrying the expiration that a fetched response's cache entry gets.
 */
public class ResponseContainerExpirationCriterion implements Criterion {

    /** The value. */
    @Nonnull private final Instant value;

    /**
     * Constructor.
     *
     * @param criterionValue the expiration
     */
    public ResponseContainerExpirationCriterion(@Nonnull final Instant criterionValue) {
        value = Constraint.isNotNull(criterionValue, "Criterion value cannot be null");
    }

    /**
     * Get the value.
     *
     * @return the expiration
     */
    @Nonnull public Instant getExpirationInstant() {
        return value;
    }

    @Override
    public String toString() {
        return "ResponseContainerExpirationCriterion [value=" + value + "]";
    }
}
