package net.shibboleth.oidfed.metadata.cache.configuration;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.cache.BaseExpirableStatementContainer;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityStatementCriterion;
import net.shibboleth.shared.resolver.CriteriaSet;

/**
 * Convert a {@link BaseExpirableStatementContainer} to a {@link CriteriaSet} by attempting to extract an
 * {@link EntityStatement} from the {@link BaseExpirableStatementContainer} and creating a new
 * {@link SubjectEntityStatementCriterion} from that.
 */
@ThreadSafe
public class DefaultEntityConfigurationCriteriaSetLookupFunction
        implements Function<BaseExpirableStatementContainer<?>, CriteriaSet> {

    /** {@inheritDoc} */
    @Override
    @Nullable public CriteriaSet apply(@Nullable final BaseExpirableStatementContainer<?> metadataContainer) {

        // Yields null when the container is null, holds no statement, or holds a statement that is
        // not an EntityConfiguration. Otherwise the set holds only a
        // SubjectEntityStatementCriterion built from that configuration.
        return Optional.ofNullable(metadataContainer)
                       .map(BaseExpirableStatementContainer::getStatement)
                       .filter(EntityConfiguration.class::isInstance)
                       .map(EntityConfiguration.class::cast)
                       .map(statement -> new CriteriaSet(new SubjectEntityStatementCriterion(statement)))
                       .orElse(null);
    }

}
