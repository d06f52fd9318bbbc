/*
 * Checks that two profile configurations refuse a lifetime that is not greater than zero, both
 * when the value is set directly and when a lookup strategy supplies it and it is only checked on
 * read.
 */
package net.shibboleth.oidfed.profile.config.impl;

import java.time.Duration;

import net.shibboleth.shared.logic.ConstraintViolationException;
import net.shibboleth.shared.logic.FunctionSupport;

import org.testng.Assert;
import org.testng.annotations.Test;

/** Lifetimes of the profile configurations must be greater than zero. */
public class ProfileConfigurationLifetimesTest {

    @Test
    public void refusesLifetimesNotGreaterThanZero() {
        final AbstractOIDFederationRegistrationProfileConfiguration registration =
                new AbstractOIDFederationRegistrationProfileConfiguration("registration");
        // With nothing set, the getter returns the default of 365 days, so the refusals below come
        // from the value given and not from a missing default.
        Assert.assertEquals(registration.getMaximumTrustMarkLifetime(null), Duration.ofDays(365));
        Assert.assertThrows(ConstraintViolationException.class,
                () -> registration.setMaximumTrustMarkLifetime(Duration.ZERO));
        // Installing a strategy that yields minus one second is accepted without complaint, and
        // the refusal only happens when the getter evaluates it.
        registration.setMaximumTrustMarkLifetimeLookupStrategy(FunctionSupport.constant(Duration.ofSeconds(-1)));
        Assert.assertThrows(ConstraintViolationException.class, () -> registration.getMaximumTrustMarkLifetime(null));

        final AbstractOIDFederationResponseCachingProfileConfiguration caching =
                new AbstractOIDFederationResponseCachingProfileConfiguration("caching") { };
        Assert.assertEquals(caching.getCachedSuccessResponseLifetime(null), Duration.ofMinutes(5));
        Assert.assertThrows(ConstraintViolationException.class,
                () -> caching.setCachedSuccessResponseLifetime(Duration.ZERO));
        // A strategy that yields null is refused on read just as a non-positive value is, so the
        // getter never hands back an absent lifetime.
        caching.setCachedSuccessResponseLifetimeLookupStrategy(FunctionSupport.constant(null));
        Assert.assertThrows(ConstraintViolationException.class, () -> caching.getCachedSuccessResponseLifetime(null));
    }
}
