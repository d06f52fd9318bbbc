package net.shibboleth.oidfed.metadata.cache;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion carrying the entity configuration of the entity whose federation endpoint is called.
 */
public class FederationEndpointEntityStatementCriterion implements Criterion {

    /** The value. */
    @Nonnull private final EntityConfiguration value;

    /**
     * Constructor.
     *
     * @param criterionValue the entity configuration
     */
    public FederationEndpointEntityStatementCriterion(@Nonnull final EntityConfiguration criterionValue) {
        value = Constraint.isNotNull(criterionValue, "Criterion value cannot be null");
    }

    /**
     * Get the value.
     *
     * @return the entity configuration
     */
    @Nonnull public EntityConfiguration getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "FederationEndpointEntityStatementCriterion [value=" + value + "]";
    }
}
