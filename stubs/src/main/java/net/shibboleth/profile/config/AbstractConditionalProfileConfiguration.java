/* Stand-in for the host's library: base of the profile configurations. */
package net.shibboleth.profile.config;

import javax.annotation.Nonnull;

import net.shibboleth.shared.logic.Constraint;

/** Base of the profile configurations. */
public class AbstractConditionalProfileConfiguration implements ProfileConfiguration {

    /**
     * Constructor.
     *
     * @param configId the configuration ID
     */
    public AbstractConditionalProfileConfiguration(@Nonnull final String configId) {
        Constraint.isNotEmpty(configId, "ID cannot be empty");
    }
}
