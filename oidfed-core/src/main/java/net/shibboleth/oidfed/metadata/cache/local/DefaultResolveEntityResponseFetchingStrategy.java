/*
 * Builds a resolve-entity response container from a criteria set. It pulls out three criteria, the
 * request, the response and the expiration instant, and passes their values straight to the
 * container constructor. A null set or any missing criterion yields null instead of a partial
 * container.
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

/**
 * Construct a {@link ResolveEntityNimbusResponseContainer} with response, request, and expiration instant.
 */
@ThreadSafeAfterInit
public class DefaultResolveEntityResponseFetchingStrategy extends AbstractIdentifiableInitializableComponent
        implements Function<CriteriaSet, ResolveEntityNimbusResponseContainer> {

    /** Logger. */
    @Nonnull
    private Logger log = LoggerFactory.getLogger(DefaultResolveEntityResponseFetchingStrategy.class);

    /** {@inheritDoc} */
    @Override
    @Nullable
    public ResolveEntityNimbusResponseContainer apply(@Nullable final CriteriaSet criteria) {

        // Throws unless the component has been initialized and not yet destroyed, so configuration
        // must be finished before the first call.
        checkComponentActive();

        if (criteria == null) {
            return null;
        }

        // The lookups run in order and stop at the first absent criterion, so only that one is
        // logged even when later ones are missing too.
        ResolveEntityRequestCriterion requestCriterion = criteria.get(ResolveEntityRequestCriterion.class);
        if (requestCriterion == null) {
            log.debug("No request criterion given, returning null");
            return null;
        }
        NimbusResponseCriterion responseCriterion = criteria.get(NimbusResponseCriterion.class);
        if (responseCriterion == null) {
            log.debug("No response criterion given, returning null");
            return null;
        }
        ResponseContainerExpirationCriterion expirationCriterion =
                criteria.get(ResponseContainerExpirationCriterion.class);
        if (expirationCriterion == null) {
            log.debug("No expiration criterion given, returning null");
            return null;
        }

        // The container's constructor rejects a null request but accepts a null response, so a
        // response criterion holding null still produces a container.
        return new ResolveEntityNimbusResponseContainer(responseCriterion.getResponse(), requestCriterion.getRequest(),
                expirationCriterion.getExpirationInstant());
    }
}
