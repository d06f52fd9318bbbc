/*
 * Builds a NimbusResponseContainer from two criteria found in a CriteriaSet: the response from
 * NimbusResponseCriterion and the expiry instant from ResponseContainerExpirationCriterion.
 * Nothing is fetched here; apply only assembles values the caller has already placed in the set.
 */
package net.shibboleth.oidfed.metadata.cache.local;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.cache.ResponseContainerExpirationCriterion;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.slf4j.Logger;

@ThreadSafeAfterInit
public class DefaultEntityConfigurationResponseFetchingStrategy
        extends AbstractIdentifiableInitializableComponent
        implements Function<CriteriaSet, NimbusResponseContainer> {

    /** Class logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultEntityConfigurationResponseFetchingStrategy.class);

    @Nullable @Override public NimbusResponseContainer apply(@Nullable final CriteriaSet criteria) {
        checkComponentActive();
        // Null criteria, or a set lacking either criterion, yield null rather than a container
        // with missing parts.
        if (criteria == null) {
            return null;
        }
        final NimbusResponseCriterion responseCriterion = criteria.get(NimbusResponseCriterion.class);
        if (responseCriterion == null) {
            log.debug("No response criterion given, returning null");
            return null;
        }
        final ResponseContainerExpirationCriterion expirationCriterion =
                criteria.get(ResponseContainerExpirationCriterion.class);
        // For example, a set holding only the response criterion returns null here, even though a
        // response is available.
        if (expirationCriterion == null) {
            log.debug("No expiration criterion given, returning null");
            return null;
        }
        return new NimbusResponseContainer(responseCriterion.getResponse(),
                expirationCriterion.getExpirationInstant());
    }

}
