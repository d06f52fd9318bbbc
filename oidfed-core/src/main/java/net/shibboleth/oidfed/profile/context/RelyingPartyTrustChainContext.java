package net.shibboleth.oidfed.profile.context;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.TrustMark;
import net.shibboleth.oidfed.profile.TrustedRemoteResolverEntity;
import net.shibboleth.shared.annotation.constraint.Live;

import org.opensaml.messaging.context.BaseContext;

/**
 * What is learnt of a relying party's trust chains while its request is processed: the chains resolved, the one
 * selected and the ones rejected, the trust marks verified, and the resolvers already attempted.
 */
public class RelyingPartyTrustChainContext extends BaseContext {

    /** Resolvers already attempted. */
    @Nullable private List<TrustedRemoteResolverEntity> attemptedTrustedRemoteResolverEntities;

    /** Chains that comply with the policies. */
    @Nullable private List<VerifiedTrustChain> policyCompliantTrustChains;

    /** The selected chain. */
    @Nullable private VerifiedTrustChain selectedTrustChain;

    /** Chains rejected. */
    @Nullable private List<List<EntityStatement<?>>> rejectedTrustChains;

    /** Verified trust marks by subject. */
    @Nullable private Map<String, List<TrustMark>> verifiedTrustMarks;

    /** Verified trust mark types by subject. */
    @Nullable private Map<String, List<String>> verifiedTrustMarkIds;

    /** Configurations of the trust mark issuers fetched, by entity ID. */
    @Nonnull private final Map<String, EntityStatement<?>> verifiedTrustMarkIssuers = new ConcurrentHashMap<>();

    /** Expiration of the selected chain's metadata. */
    @Nullable private Instant selectedMetadataExpiration;

    /**
     * Get the resolvers already attempted.
     *
     * @return the resolvers
     */
    @Nullable public List<TrustedRemoteResolverEntity> getAttemptedTrustedRemoteResolverEntities() {
        return attemptedTrustedRemoteResolverEntities;
    }

    /**
     * Set the resolvers already attempted.
     *
     * @param entities the resolvers
     */
    public void setAttemptedTrustedRemoteResolverEntities(
            @Nullable final List<TrustedRemoteResolverEntity> entities) {
        attemptedTrustedRemoteResolverEntities = entities;
    }

    /**
     * Get the chains that comply with the policies.
     *
     * @return the chains
     */
    @Nullable public List<VerifiedTrustChain> getPolicyCompliantTrustChains() {
        return policyCompliantTrustChains;
    }

    /**
     * Set the chains that comply with the policies.
     *
     * @param chains the chains
     */
    public void setPolicyCompliantTrustChains(@Nullable final List<VerifiedTrustChain> chains) {
        policyCompliantTrustChains = chains;
    }

    /**
     * Get the selected chain.
     *
     * @return the chain
     */
    @Nullable public VerifiedTrustChain getSelectedTrustChain() {
        return selectedTrustChain;
    }

    /**
     * Set the selected chain.
     *
     * @param chain the chain
     */
    public void setSelectedTrustChain(@Nullable final VerifiedTrustChain chain) {
        selectedTrustChain = chain;
    }

    /**
     * Get the chains rejected.
     *
     * @return the chains
     */
    @Nullable public List<List<EntityStatement<?>>> getRejectedTrustChains() {
        return rejectedTrustChains;
    }

    /**
     * Set the chains rejected.
     *
     * @param chains the chains
     */
    public void setRejectedTrustChains(@Nullable final List<List<EntityStatement<?>>> chains) {
        rejectedTrustChains = chains;
    }

    /**
     * Get the verified trust marks by subject.
     *
     * @return the trust marks
     */
    @Nullable public Map<String, List<TrustMark>> getVerifiedTrustMarks() {
        return verifiedTrustMarks;
    }

    /**
     * Set the verified trust marks by subject.
     *
     * @param trustMarks the trust marks
     */
    public void setVerifiedTrustMarks(@Nullable final Map<String, List<TrustMark>> trustMarks) {
        verifiedTrustMarks = trustMarks;
    }

    /**
     * Get the verified trust mark types by subject.
     *
     * @return the trust mark types
     */
    @Nullable public Map<String, List<String>> getVerifiedTrustMarkIds() {
        return verifiedTrustMarkIds;
    }

    /**
     * Set the verified trust mark types by subject.
     *
     * @param ids the trust mark types
     */
    public void setVerifiedTrustMarkIds(@Nullable final Map<String, List<String>> ids) {
        verifiedTrustMarkIds = ids;
    }

    /**
     * Get the configurations of the trust mark issuers fetched, by entity ID.
     *
     * @return the live map of configurations
     */
    @Nonnull @Live public Map<String, EntityStatement<?>> getVerifiedTrustMarkIssuers() {
        return verifiedTrustMarkIssuers;
    }

    /**
     * Get the expiration of the selected chain's metadata.
     *
     * @return the expiration
     */
    @Nullable public Instant getSelectedMetadataExpiration() {
        return selectedMetadataExpiration;
    }

    /**
     * Set the expiration of the selected chain's metadata.
     *
     * @param expiration the expiration
     */
    public void setSelectedMetadataExpiration(@Nullable final Instant expiration) {
        selectedMetadataExpiration = expiration;
    }
}
