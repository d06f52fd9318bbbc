package net.shibboleth.oidfed.metadata.cache;

import java.util.Map;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.payload.claim.TrustMarkOwner;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion carrying the trusted trust mark owners by trust mark type.
 */
public class TrustMarkOwnersCriterion implements Criterion {

    /** The value. */
    @Nonnull private final Map<String, TrustMarkOwner> value;

    /**
     * Constructor.
     *
     * @param criterionValue the owners by trust mark type
     */
    public TrustMarkOwnersCriterion(@Nonnull final Map<String, TrustMarkOwner> criterionValue) {
        value = Constraint.isNotNull(criterionValue, "Criterion value cannot be null");
    }

    /**
     * Get the value.
     *
     * @return the owners by trust mark type
     */
    @Nonnull public Map<String, TrustMarkOwner> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TrustMarkOwnersCriterion [value=" + value + "]";
    }
}
