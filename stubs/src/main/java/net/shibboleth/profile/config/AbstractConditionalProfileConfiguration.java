/* Stand-in for the host's library: base of the profile configurations. */
package net.shibboleth.profile.config;

import javax.annotation.Nonnull;

import net.shibboleth.shared.logic.Constraint;

/** Base of the profile configurations. */
public class AbstractConditionalProfileConfiguration implements ProfileConfiguration {

    /** Configuration ID. */
    @Nonnull private final String id;

    /**
     * Constructor.
     *
     * @param configId the configuration ID
     */
    public AbstractConditionalProfileConfiguration(@Nonnull final String configId) {
        id = Constraint.isNotEmpty(configId, "ID cannot be empty");
    }

    @Override
    @Nonnull public String getId() {
        return id;
    }
}
