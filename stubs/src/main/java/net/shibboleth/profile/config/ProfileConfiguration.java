/* Stand-in for the host's library: the configuration of a profile for a relying party. */
package net.shibboleth.profile.config;

import javax.annotation.Nonnull;

/** A profile configuration. */
public interface ProfileConfiguration {

    /**
     * Get the configuration ID.
     *
     * @return the ID
     */
    @Nonnull String getId();
}
