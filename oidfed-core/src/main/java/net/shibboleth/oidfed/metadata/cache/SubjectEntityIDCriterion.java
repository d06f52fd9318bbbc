package net.shibboleth.oidfed.metadata.cache;

import javax.annotation.Nonnull;

import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion naming the entity ID of the subject of a lookup.
 */
public class SubjectEntityIDCriterion implements Criterion {

    /** The value. */
    @Nonnull private final String value;

    /**
     * Constructor.
     *
     * @param criterionValue the subject's entity ID
     */
    public SubjectEntityIDCriterion(@Nonnull final String criterionValue) {
        value = Constraint.isNotNull(criterionValue, "Criterion value cannot be null");
    }

    /**
     * Get the value.
     *
     * @return the subject's entity ID
     */
    @Nonnull public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SubjectEntityIDCriterion [value=" + value + "]";
    }
}
