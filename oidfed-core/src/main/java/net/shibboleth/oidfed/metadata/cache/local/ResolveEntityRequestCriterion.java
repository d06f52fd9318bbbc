/*
 * Wraps a ResolveEntityRequest as a Criterion so it can be placed in a CriteriaSet. Equality and
 * hash code delegate to the wrapped request, so two criteria are equal exactly when their requests
 * are equal by ResolveEntityRequest's own equals.
 */
package net.shibboleth.oidfed.metadata.cache.local;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.messaging.impl.ResolveEntityRequest;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

public class ResolveEntityRequestCriterion implements Criterion {

    /** The resolve entity request. */
    @Nonnull private final ResolveEntityRequest request;

    /**
     * Constructor.
     * 
     * @param requestMessage resolve entity request
     */
    public ResolveEntityRequestCriterion(@Nonnull final ResolveEntityRequest requestMessage) {
        // Rejecting null here lets getRequest, hashCode and equals use the request without further
        // checks.
        request = Constraint.isNotNull(requestMessage, "Request cannot be null");
    }

    /**
     * Get request.
     *
     * @return the request
     */
    @Nonnull public ResolveEntityRequest getRequest() {
        return request;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "ResolveEntityRequestCriterion [request=" + request + "]";
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Objects.hash over the single request field keeps hashCode consistent with equals, which
        // compares only that field.
        return Objects.hash(request);
    }

    /** {@inheritDoc} */
    @Override public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Using getClass rather than instanceof means subclass instances never equal this class,
        // keeping equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ResolveEntityRequestCriterion other = (ResolveEntityRequestCriterion) obj;
        return request.equals(other.request);
    }

}
