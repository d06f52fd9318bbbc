/* Stand-in for the host's library: the policy operators that apply to one metadata parameter. */
package net.shibboleth.oidc.metadata.policy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** The policy of one metadata parameter: operator name to operator value. */
public class MetadataPolicy {

    /** Operators by name. */
    @Nonnull private final Map<String, Object> operators;

    /**
     * Constructor.
     *
     * @param policyOperators operators by name
     */
    public MetadataPolicy(@Nonnull final Map<String, Object> policyOperators) {
        operators = Collections.unmodifiableMap(new LinkedHashMap<>(policyOperators));
    }

    @Override
    public String toString() {
        return "MetadataPolicy " + operators;
    }
}
