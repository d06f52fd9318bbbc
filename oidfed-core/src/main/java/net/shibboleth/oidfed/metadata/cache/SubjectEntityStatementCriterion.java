package net.shibboleth.oidfed.metadata.cache;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion carrying an entity statement about the subject of a lookup, such as the one whose keys check a signature.
 */
public class SubjectEntityStatementCriterion implements Criterion {

    /** The value. */
    @Nonnull private final EntityStatement<?> value;

    /**
     * Constructor.
     *
     * @param criterionValue the entity statement
     */
    public SubjectEntityStatementCriterion(@Nonnull final EntityStatement<?> criterionValue) {
        value = Constraint.isNotNull(criterionValue, "Criterion value cannot be null");
    }

    /**
     * Get the value.
     *
     * @return the entity statement
     */
    @Nonnull public EntityStatement<?> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SubjectEntityStatementCriterion [value=" + value + "]";
    }
}
