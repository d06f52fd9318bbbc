package net.shibboleth.oidfed.metadata.cache.keyset;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.SignedKeyset;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion carrying the signed JWK set of the subject of a lookup.
 */
public class SubjectSignedKeysetCriterion implements Criterion {

    /** The value. */
    @Nonnull private final SignedKeyset value;

    /**
     * Constructor.
     *
     * @param criterionValue the signed JWK set
     */
    public SubjectSignedKeysetCriterion(@Nonnull final SignedKeyset criterionValue) {
        value = Constraint.isNotNull(criterionValue, "Criterion value cannot be null");
    }

    /**
     * Get the value.
     *
     * @return the signed JWK set
     */
    @Nonnull public SignedKeyset getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SubjectSignedKeysetCriterion [value=" + value + "]";
    }
}
