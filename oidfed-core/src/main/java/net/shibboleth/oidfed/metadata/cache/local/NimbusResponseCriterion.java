/*
 * Wraps a Nimbus OAuth 2.0 Response as a Criterion so it can travel in a CriteriaSet, where
 * DefaultEntityConfigurationResponseFetchingStrategy looks it up by this class. Equality and hash
 * code follow the wrapped response, so two criteria are equal exactly when their responses are.
 */
package net.shibboleth.oidfed.metadata.cache.local;

import com.nimbusds.oauth2.sdk.Response;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

public class NimbusResponseCriterion implements Criterion {

    /** The Nimbus response. */
    @Nonnull private final Response response;

    /**
     * Constructor.
     * 
     * @param responseMessage the response
     */
    public NimbusResponseCriterion(@Nonnull final Response responseMessage) {
        // Requiring the response here lets getResponse, hashCode and equals use it without null
        // checks.
        response = Constraint.isNotNull(responseMessage, "Response cannot be null");
    }

    /**
     * Get the response.
     * 
     * @return the response
     */
    @Nonnull public Response getResponse() {
        return response;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "NimbusResponseCriterion [response=" + response + "]";
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return Objects.hash(response);
    }

    /** {@inheritDoc} */
    @Override public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a subclass instance never equals a plain
        // NimbusResponseCriterion, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NimbusResponseCriterion other = (NimbusResponseCriterion) obj;
        return response.equals(other.response);
    }

}
