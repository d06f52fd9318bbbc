package net.shibboleth.oidfed.profile.config;

import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.profile.config.ProfileConfiguration;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Configuration of the caching of the provider's own federation responses.
 */
public interface OIDFederationResponseCachingProfileConfiguration extends ProfileConfiguration {

    /**
     * Get the longest lifetime of a cached success response.
     *
     * @param profileRequestContext the request
     * @return the lifetime
     */
    @Nonnull Duration getCachedSuccessResponseLifetime(@Nullable ProfileRequestContext profileRequestContext);
}
