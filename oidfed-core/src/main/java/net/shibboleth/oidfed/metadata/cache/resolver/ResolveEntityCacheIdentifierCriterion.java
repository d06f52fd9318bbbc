package net.shibboleth.oidfed.metadata.cache.resolver;

import javax.annotation.Nonnull;

import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion carrying the identifier of a resolve request.
 */
public class ResolveEntityCacheIdentifierCriterion implements Criterion {

    /** The value. */
    @Nonnull private final ResolveEntityCacheContainerIdentifier value;

    /**
     * Constructor.
     *
     * @param criterionValue the identifier
     */
    public ResolveEntityCacheIdentifierCriterion(@Nonnull final ResolveEntityCacheContainerIdentifier criterionValue) {
        value = Constraint.isNotNull(criterionValue, "Criterion value cannot be null");
    }

    /**
     * Get the value.
     *
     * @return the identifier
     */
    @Nonnull public ResolveEntityCacheContainerIdentifier getIdentifier() {
        return value;
    }

    @Override
    public String toString() {
        return "ResolveEntityCacheIdentifierCriterion [value=" + value + "]";
    }
}
