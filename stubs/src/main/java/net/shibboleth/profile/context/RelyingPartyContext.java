/* Stand-in for the host's library: what is known of the relying party of a request. */
package net.shibboleth.profile.context;

import javax.annotation.Nullable;

import net.shibboleth.profile.config.ProfileConfiguration;

import org.opensaml.messaging.context.BaseContext;

/** The relying party of a request, whether it was verified, and its profile configuration. */
public class RelyingPartyContext extends BaseContext {

    /** Relying party ID. */
    @Nullable private String relyingPartyId;

    /** Whether the relying party was verified. */
    private boolean verified;

    /** Profile configuration for this relying party. */
    @Nullable private ProfileConfiguration profileConfig;

    /**
     * Get the relying party ID.
     *
     * @return the ID
     */
    @Nullable public String getRelyingPartyId() {
        return relyingPartyId;
    }

    /**
     * Set the relying party ID.
     *
     * @param id the ID
     */
    public void setRelyingPartyId(@Nullable final String id) {
        relyingPartyId = id;
    }

    /**
     * Whether the relying party was verified.
     *
     * @return whether it was
     */
    public boolean isVerified() {
        return verified;
    }

    /**
     * Set whether the relying party was verified.
     *
     * @param flag whether it was
     */
    public void setVerified(final boolean flag) {
        verified = flag;
    }

    /**
     * Get the profile configuration.
     *
     * @return the configuration
     */
    @Nullable public ProfileConfiguration getProfileConfig() {
        return profileConfig;
    }

    /**
     * Set the profile configuration.
     *
     * @param config the configuration
     */
    public void setProfileConfig(@Nullable final ProfileConfiguration config) {
        profileConfig = config;
    }
}
