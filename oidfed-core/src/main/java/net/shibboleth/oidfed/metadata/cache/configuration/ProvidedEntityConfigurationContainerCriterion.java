/*
 * Carries a ready-made ProvidedEntityConfigurationContainer in a criteria set, so the entity
 * configuration fetching strategy can return it without fetching. toString, hashCode and equals
 * all use the compact serialization of the contained statement's JWT. Two criteria that hold
 * separately parsed but identical JWTs are therefore equal, and so are two criteria whose
 * containers have no statement.
 */
package net.shibboleth.oidfed.metadata.cache.configuration;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion for directly evaluating {@link ProvidedEntityConfigurationContainer} objects.
 */
public class ProvidedEntityConfigurationContainerCriterion implements Criterion {

    /** Wrapped configuration container. */
    @Nonnull final ProvidedEntityConfigurationContainer value;

    /**
     * Constructor.
     *
     * @param container Entity Configuration container to be evaluated.
     */
    public ProvidedEntityConfigurationContainerCriterion(@Nonnull final ProvidedEntityConfigurationContainer container) {
        // A null container is rejected at construction, so the other methods never check value for
        // null.
        value = Constraint.isNotNull(container, "Entity configuration container cannot be null");
    }

    /**
     * Get the wrapped container.
     *
     * @return Entity configuration container to be evaluated
     */
    @Nonnull public ProvidedEntityConfigurationContainer getValue() {
        return value;
    }

    @Override
    public String toString() {
        final EntityConfiguration statement = value.getStatement();
        // The whole serialized JWT is printed, so the string grows with the size of the
        // configuration.
        return "ProvidedEntityConfigurationContainerCriterion [value=" +
               ((statement == null) ? "null" : statement.getJwt().serialize()) + "]";
    }

    @Override
    public int hashCode() {
        // Hashes what equals compares: the compact serialized JWT, or null without a statement.
        final EntityConfiguration statement = value.getStatement();
        return Objects.hash((statement == null) ? null : statement.getJwt().serialize());
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ProvidedEntityConfigurationContainerCriterion other = (ProvidedEntityConfigurationContainerCriterion) obj;
        final EntityConfiguration statement = value.getStatement();
        final EntityConfiguration otherStatement = other.value.getStatement();

        // With no statement here, the two criteria are equal only if the other also has none.
        if (statement == null) {
            return otherStatement == null;
        } else {
            // If the other statement is null, the comparison is against null and gives false.
            return statement.getJwt().serialize()
                   .equals((otherStatement == null) ? null : otherStatement.getJwt().serialize());
        }
    }

}
