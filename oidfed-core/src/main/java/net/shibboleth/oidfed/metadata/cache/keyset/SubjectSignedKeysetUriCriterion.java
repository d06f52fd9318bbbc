package net.shibboleth.oidfed.metadata.cache.keyset;

import javax.annotation.Nonnull;

import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion naming the URI of the subject's signed JWK set.
 */
public class SubjectSignedKeysetUriCriterion implements Criterion {

    /** The value. */
    @Nonnull private final String value;

    /**
     * Constructor.
     *
     * @param criterionValue the URI
     */
    public SubjectSignedKeysetUriCriterion(@Nonnull final String criterionValue) {
        value = Constraint.isNotNull(criterionValue, "Criterion value cannot be null");
    }

    /**
     * Get the value.
     *
     * @return the URI
     */
    @Nonnull public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SubjectSignedKeysetUriCriterion [value=" + value + "]";
    }
}
