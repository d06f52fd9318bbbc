package net.shibboleth.oidfed.profile.config;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.profile.config.ProfileConfiguration;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Configuration of the registration of relying parties that take part in a federation.
 */
public interface OIDFederationRegistrationProfileConfiguration extends ProfileConfiguration {

    /**
     * Get the local metadata policy applied to relying parties, by entity type.
     *
     * @param profileRequestContext the request
     * @return the policy
     */
    @Nonnull Map<String, MetadataPolicy> getLocalMetadataPolicy(@Nullable ProfileRequestContext profileRequestContext);

    /**
     * Get the trust mark types a relying party must hold.
     *
     * @param profileRequestContext the request
     * @return the trust mark types
     */
    @Nonnull List<String> getMandatoryTrustMarks(@Nullable ProfileRequestContext profileRequestContext);

    /**
     * Get the longest lifetime granted to a trust mark.
     *
     * @param profileRequestContext the request
     * @return the lifetime
     */
    @Nonnull Duration getMaximumTrustMarkLifetime(@Nullable ProfileRequestContext profileRequestContext);

    /**
     * Whether trust marks are checked with their issuers.
     *
     * @param profileRequestContext the request
     * @return whether they are
     */
    boolean isRemoteTrustMarkValidation(@Nullable ProfileRequestContext profileRequestContext);

    /**
     * Whether a registration fails when trust marks cannot be checked with their issuers.
     *
     * @param profileRequestContext the request
     * @return whether it fails
     */
    boolean isRequireRemoteTrustMarkValidation(@Nullable ProfileRequestContext profileRequestContext);
}
