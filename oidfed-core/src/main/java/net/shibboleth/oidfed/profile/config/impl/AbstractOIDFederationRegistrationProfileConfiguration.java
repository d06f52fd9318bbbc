package net.shibboleth.oidfed.profile.config.impl;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.oidfed.profile.config.OIDFederationRegistrationProfileConfiguration;
import net.shibboleth.profile.config.AbstractConditionalProfileConfiguration;
import net.shibboleth.shared.annotation.ParameterName;
import net.shibboleth.shared.annotation.constraint.NonnullElements;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.annotation.constraint.NotLive;
import net.shibboleth.shared.annotation.constraint.Positive;
import net.shibboleth.shared.annotation.constraint.Unmodifiable;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.FunctionSupport;
import net.shibboleth.shared.logic.PredicateSupport;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Class holding OpenID Connect Federation RP registration specific configuration for profiles.
 */
public class AbstractOIDFederationRegistrationProfileConfiguration extends AbstractConditionalProfileConfiguration
        implements OIDFederationRegistrationProfileConfiguration {

    /**
     * strategy used to locate the local metadata policy.
     */
    @Nonnull private Function<ProfileRequestContext, Map<String, MetadataPolicy>> localMetadataPolicyLookupStrategy =
            FunctionSupport.constant(CollectionSupport.emptyMap());

    /**
     * strategy used to locate the mandatory trust marks to be verified against incoming RPs at registration time.
     */
    @Nonnull private Function<ProfileRequestContext, List<String>> mandatoryTrustMarksLookupStrategy =
            FunctionSupport.constant(CollectionSupport.emptyList());

    /**
     * strategy used to locate the maximum trust mark lifetime to be considered at registration time.
     */
    @Nonnull private Function<ProfileRequestContext, Duration> maximumTrustMarkLifetimeLookupStrategy =
            FunctionSupport.constant(Duration.ofDays(365));

    /**
     * whether validation of trust marks against their issuer must be performed remotely.
     */
    @Nonnull private Predicate<ProfileRequestContext> remoteTrustMarkValidationCondition =
            PredicateSupport.alwaysTrue();

    /**
     * whether a missing capability for remote validation of trust marks against their issuer must abort the client
     * registration at this provider (otherwise, it is just ignored).
     */
    @Nonnull private Predicate<ProfileRequestContext> requireRemoteTrustMarkValidationCondition =
            PredicateSupport.alwaysTrue();

    /**
     * Constructor.
     * 
     * @param id bean/configuration identifier
     */
    public AbstractOIDFederationRegistrationProfileConfiguration(
            @Nonnull @ParameterName(name = "id") @NotEmpty final String id) {
        // Defaults: no local metadata policy, no mandatory trust marks, a 365-day maximum trust
        // mark lifetime, and remote trust mark validation both enabled and required.
        super(id);
    }

    /** {@inheritDoc} */
    @Nonnull @NonnullElements @NotLive @Unmodifiable public Map<String, MetadataPolicy> getLocalMetadataPolicy(
            @Nullable final ProfileRequestContext profileRequestContext) {
        // The strategy's result is copied on every call, so callers get a snapshot they cannot
        // modify through. A null result is treated as no policy.
        final Map<String, MetadataPolicy> policy = localMetadataPolicyLookupStrategy.apply(profileRequestContext);
        if (policy != null) {
            return CollectionSupport.copyToMap(policy);
        }
        return CollectionSupport.emptyMap();
    }

    /**
     * Set the local metadata policy of the RP under federation.
     * 
     * @param policy the local metadata policy to set.
     */
    public void setLocalMetadataPolicy(
            @Nonnull @NonnullElements @NotLive @Unmodifiable final Map<String, MetadataPolicy> policy) {
        // Copied when set, so later changes to the caller's map are not seen. This replaces any
        // lookup strategy set earlier, and a later strategy setter replaces this value: the last
        // call wins.
        localMetadataPolicyLookupStrategy = FunctionSupport.constant(CollectionSupport.copyToMap(policy));
    }

    /**
     * Sets the strategy used to locate the local metadata policy of the RP under federation.
     * 
     * @param strategy strategy used to locate the local metadata policy
     */
    public void setLocalMetadataPolicyLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, Map<String, MetadataPolicy>> strategy) {
        localMetadataPolicyLookupStrategy =
                Constraint.isNotNull(strategy, "Local metadata policy lookup strategy cannot be null");
    }

    /** {@inheritDoc} */
    @Nonnull @NonnullElements @NotLive @Unmodifiable public List<String> getMandatoryTrustMarks(
            @Nullable final ProfileRequestContext profileRequestContext) {
        // As with the policy getter, the result is copied per call, and null from the strategy
        // becomes an empty list.
        final List<String> trustMarks = mandatoryTrustMarksLookupStrategy.apply(profileRequestContext);
        if (trustMarks != null) {
            return CollectionSupport.copyToList(trustMarks);
        }
        return CollectionSupport.emptyList();
    }

    /**
     * Set the mandatory trust marks to check for incoming RP registrations.
     * 
     * @param marks mandatory trust marks to ensure for incoming RPs
     */
    public void setMandatoryTrustMarks(@Nonnull @NonnullElements @NotLive @Unmodifiable final List<String> marks) {
        // Copied when set, and replaces any strategy set earlier.
        mandatoryTrustMarksLookupStrategy = FunctionSupport.constant(CollectionSupport.copyToList(marks));
    }

    /**
     * Sets the strategy used to locate the local mandatory trust marks.
     * 
     * @param strategy strategy used to locate the mandatory trust marks
     */
    public void setMandatoryTrustMarksLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, List<String>> strategy) {
        mandatoryTrustMarksLookupStrategy =
                Constraint.isNotNull(strategy, "Mandatory trust marks lookup strategy cannot be null");
    }

    /** {@inheritDoc} */
    @Positive @Nonnull public Duration getMaximumTrustMarkLifetime(
            @Nullable final ProfileRequestContext profileRequestContext) {
        // Validated on every read because a custom strategy can return null, zero or a negative
        // duration. Any of these makes the getter throw rather than fall back to the 365-day
        // default.
        final Duration lifetime = maximumTrustMarkLifetimeLookupStrategy.apply(profileRequestContext);
        Constraint.isTrue(lifetime != null && !lifetime.isZero() && !lifetime.isNegative(),
                "Maximum trust mark lifetime must be greater than 0");
        assert lifetime != null; // just to avoid a warning : already checked above
        return lifetime;
    }

    /**
     * Set the maximum trust mark lifetime that a registration flow is willing to consider.
     * 
     * @param lifetime the trust marks maximum lifetime to set
     */
    public void setMaximumTrustMarkLifetime(@Nonnull @Positive final Duration lifetime) {
        final Duration trustMarkLifetime =
                Constraint.isNotNull(lifetime, "Maximum trust mark lifetime cannot be null");
        // Also rejected at set time, so a bad fixed value fails during configuration instead of at
        // the first request.
        Constraint.isTrue(!trustMarkLifetime.isZero() && !trustMarkLifetime.isNegative(),
                "Maximum trust mark lifetime must be greater than 0");
        maximumTrustMarkLifetimeLookupStrategy = FunctionSupport.constant(trustMarkLifetime);
    }

    /**
     * Sets the strategy used to locate the maximum trust mark lifetime for this profile configuration.
     * 
     * @param strategy strategy used to locate the maximum trust mark lifetime
     */
    public void setMaximumTrustMarkLifetimeLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, Duration> strategy) {
        // Values from this strategy are validated only when the getter runs.
        maximumTrustMarkLifetimeLookupStrategy =
                Constraint.isNotNull(strategy, "Lookup strategy cannot be null");
    }

    /** {@inheritDoc} */
    public boolean isRemoteTrustMarkValidation(@Nullable final ProfileRequestContext profileRequestContext) {
        return remoteTrustMarkValidationCondition.test(profileRequestContext);
    }

    /**
     * Set the remote trust mark validation flag.
     * 
     * @param flag the flag value to set
     */
    public void setRemoteTrustMarkValidation(final boolean flag) {
        // Replaces any predicate given to setRemoteTrustMarkValidationPredicate, and that setter
        // replaces this flag. Whichever runs last decides.
        remoteTrustMarkValidationCondition = flag ? PredicateSupport.alwaysTrue() : PredicateSupport.alwaysFalse();
    }

    /**
     * Sets the condition which enables the remote trust mark validation for this client.
     * 
     * @param condition remote trust mark validation condition
     */
    public void setRemoteTrustMarkValidationPredicate(@Nonnull final Predicate<ProfileRequestContext> condition) {
        remoteTrustMarkValidationCondition =
                Constraint.isNotNull(condition, "Condition cannot be null");
    }

    /** {@inheritDoc} */
    public boolean isRequireRemoteTrustMarkValidation(@Nullable final ProfileRequestContext profileRequestContext) {
        return requireRemoteTrustMarkValidationCondition.test(profileRequestContext);
    }

    /**
     * Set whether the remote validation of trust marks against their issuer is required or not. A missing capability for
     * remote validation of trust marks against their issuer will abort the client registration at this provider when
     * this flag is on (otherwise, it is just ignored).
     * 
     * @param flag the flag value to set
     */
    public void setRequireRemoteTrustMarkValidation(final boolean flag) {
        // Same last-call-wins rule as setRequireRemoteTrustMarkValidationPredicate. The two
        // conditions are evaluated independently, and nothing here ties requiring remote
        // validation to enabling it.
        requireRemoteTrustMarkValidationCondition = flag ? PredicateSupport.alwaysTrue() : PredicateSupport.alwaysFalse();
    }

    /**
     * Sets the condition which makes the remote trust mark validation required for this client.
     * 
     * @param condition remote trust mark validation requirement condition
     */
    public void setRequireRemoteTrustMarkValidationPredicate(@Nonnull final Predicate<ProfileRequestContext> condition) {
        requireRemoteTrustMarkValidationCondition =
                Constraint.isNotNull(condition, "Condition cannot be null");
    }
}
