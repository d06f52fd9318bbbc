package net.shibboleth.oidfed.profile.config.impl;

import java.time.Duration;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.profile.config.OIDFederationResponseCachingProfileConfiguration;
import net.shibboleth.profile.config.AbstractConditionalProfileConfiguration;
import net.shibboleth.shared.annotation.ParameterName;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.annotation.constraint.Positive;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.FunctionSupport;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Class holding OpenID Connect Federation specific configuration for response caching.
 */
public abstract class AbstractOIDFederationResponseCachingProfileConfiguration
        extends AbstractConditionalProfileConfiguration implements OIDFederationResponseCachingProfileConfiguration {

    /** Strategy used to determine the maximum lifetime of cached success responses. */
    @Nonnull private Function<ProfileRequestContext, Duration> cachedSuccessResponseLifetimeLookupStrategy =
            FunctionSupport.constant(Duration.ofMinutes(5));

    /**
     * Constructor.
     *
     * @param id bean/configuration identifier
     */
    public AbstractOIDFederationResponseCachingProfileConfiguration(
            @Nonnull @ParameterName(name = "id") @NotEmpty final String id) {
        // Cached success responses default to a five-minute lifetime.
        super(id);
    }

    /** {@inheritDoc} */
    @Positive @Nonnull public Duration getCachedSuccessResponseLifetime(
            @Nullable final ProfileRequestContext profileRequestContext) {
        // Checked on every read because a lookup strategy can return null, zero or a negative
        // duration. Any of these throws instead of falling back to the five-minute default.
        final Duration lifetime = cachedSuccessResponseLifetimeLookupStrategy.apply(profileRequestContext);
        Constraint.isTrue(lifetime != null && !lifetime.isZero() && !lifetime.isNegative(),
                "Success response lifetime must be greater than 0");
        assert lifetime != null; // just to avoid a warning : already checked above
        return lifetime;
    }

    /**
     * Set the maximum lifetime of cached success responses.
     *
     * @param lifetime the maximum lifetime of cached success responses
     */
    public void setCachedSuccessResponseLifetime(@Nonnull @Positive final Duration lifetime) {
        final Duration successLifetime =
                Constraint.isNotNull(lifetime, "Cached success response lifetime cannot be null");
        // Also rejected at set time, so a bad fixed value fails during configuration. This
        // replaces any strategy set earlier, and the last setter call wins.
        Constraint.isTrue(!successLifetime.isZero() && !successLifetime.isNegative(),
                "Cached success response lifetime must be greater than 0");
        cachedSuccessResponseLifetimeLookupStrategy = FunctionSupport.constant(successLifetime);
    }

    /**
     * Sets the strategy used to locate the maximum lifetime of cached success responses.
     *
     * @param strategy strategy used to locate the maximum lifetime of cached success responses
     */
    public void setCachedSuccessResponseLifetimeLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, Duration> strategy) {
        // Values from this strategy are validated only when the getter runs.
        cachedSuccessResponseLifetimeLookupStrategy =
                Constraint.isNotNull(strategy, "Lookup strategy cannot be null");
    }
}
