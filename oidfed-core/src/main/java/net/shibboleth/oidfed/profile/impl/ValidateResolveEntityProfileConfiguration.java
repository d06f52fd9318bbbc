/*
 * Checks that the requesting entity holds every mandatory trust mark on the trust chain already
 * selected for it, and records how long that chain's metadata stays valid. doPreExecute resolves
 * the trust chain context, its selected chain and the trimmed subject entity ID into fields, and
 * doExecute reads them. If a mandatory mark is missing, the selected chain is added to the
 * context's rejected chains and the RESELECT_TRUST_CHAIN event is raised; SelectTrustChain refuses
 * any chain found in that rejected list. Otherwise the earliest expiration across the chain's
 * statements is stored on the context. The subject entity ID lookup strategy has no default and
 * must be set before initialization.
 */
package net.shibboleth.oidfed.profile.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.profile.AbstractProfileAction;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.payload.EntityStatementPayload;
import net.shibboleth.oidfed.profile.config.navigate.MandatoryTrustMarksLookupFunction;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeExec;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.primitive.StringSupport;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.InboundMessageContextLookup;
import org.slf4j.Logger;

/** 
 * Action which enforces profile-specific request validation.
 * 
 * @event {@link org.opensaml.profile.action.EventIds#PROCEED_EVENT_ID}
 * @event {@link org.opensaml.profile.action.EventIds#INVALID_MSG_CTX}
 * @event {@link #RESELECT_TRUST_CHAIN}
 */
public class ValidateResolveEntityProfileConfiguration extends AbstractProfileAction {
    
    /** Permit signaling reselection of a valid trust chain. */
    @Nonnull @NotEmpty static public final String RESELECT_TRUST_CHAIN = "ReselectTrustChain";
    
    /** Class logger. */
    @Nonnull
    private Logger log = LoggerFactory.getLogger(ValidateResolveEntityProfileConfiguration.class);

    /** Strategy used to look up the {@link RelyingPartyTrustChainContext} to use. */
    @Nonnull private Function<ProfileRequestContext, RelyingPartyTrustChainContext> trustChainContextLookupStrategy;
    
    /** Strategy for determining the list of mandatory trust mark IDs. By default, reads them from the profile config. */
    @Nonnull private Function<ProfileRequestContext, List<String>> mandatoryTrustMarksLookupStrategy;
    
    /** Strategy for determining the subject's own entity ID. */
    @NonnullAfterInit private Function<ProfileRequestContext, String> subjectEntityIdLookupStrategy;
    
    /** The context containing information about the client's trust chains. */
    @NonnullBeforeExec private RelyingPartyTrustChainContext trustChainContext;
    
    /** The policy-compliant and duly selected trust chain. */
    @NonnullBeforeExec private VerifiedTrustChain selectedTrustChain;
    
    /** The requestor's own entity ID. */
    @NonnullBeforeExec private String entityId;
    
    /**
     * Constructor.
     */
    public ValidateResolveEntityProfileConfiguration() {
        // The default finds the trust chain context as a child of the inbound message context
        // without creating it, so a missing context comes back as null and is caught in
        // doPreExecute.
        var tcls = new ChildContextLookup<MessageContext,RelyingPartyTrustChainContext>(
                RelyingPartyTrustChainContext.class).compose(new InboundMessageContextLookup());
        assert tcls != null;
        trustChainContextLookupStrategy = tcls;
        mandatoryTrustMarksLookupStrategy = new MandatoryTrustMarksLookupFunction();
    }
    
    /**
     * Set the strategy used to look up the {@link RelyingPartyTrustChainContext} to use.
     * 
     * @param strategy lookup/creation strategy
     */
    public void setTrustChainContextLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, RelyingPartyTrustChainContext> strategy) {
        // Setters are only allowed before the component is initialized, so strategies cannot
        // change while the action is in use.
        checkSetterPreconditions();
        trustChainContextLookupStrategy =
                Constraint.isNotNull(strategy, "TrustChainContextLookupStrategy cannot be null");
    }

    /**
     * Set the strategy to determine the list of mandatory trust mark IDs.
     * 
     * @param strategy lookup function
     */
    public void setMandatoryTrustMarksLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, List<String>> strategy) {
        checkSetterPreconditions();
        mandatoryTrustMarksLookupStrategy = Constraint.isNotNull(strategy,
                "Mandatory trust marks lookup strategy cannot be null");
    }
    
    /**
     * Set the strategy used to resolve the subject entity's own entity ID.
     * 
     * @param strategy lookup function
     */
    public void setSubjectEntityIdLookupStrategy(@Nonnull final Function<ProfileRequestContext, String> strategy) {
        checkSetterPreconditions();
        subjectEntityIdLookupStrategy = Constraint.isNotNull(strategy,
                "Subject entity ID lookup strategy cannot be null");
    }
    
    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        // Unlike the other strategies this one has no default, so a missing setting fails at
        // startup instead of on every request.
        if (subjectEntityIdLookupStrategy == null) {
            throw new ComponentInitializationException("Subject entity ID lookup strategy cannot be null");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        if (!super.doPreExecute(profileRequestContext)) {
            return false;
        }
        
        trustChainContext = trustChainContextLookupStrategy.apply(profileRequestContext);
        if (trustChainContext == null || trustChainContext.getSelectedTrustChain() == null) {
            log.error("{} Unable to locate selected trust chain", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_MSG_CTX);
            return false;
        }
        
        // The chain is kept in a field because doExecute both reads it and may add it to the
        // rejected list.
        selectedTrustChain = trustChainContext.getSelectedTrustChain();
        if (selectedTrustChain == null) {
            log.error("{} Selected trust chain contents is not populated", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_MSG_CTX);
            return false;
        }
        
        // Blank or whitespace-only IDs become null and fail here; the trimmed value is the key
        // later looked up in the verified trust mark map.
        entityId = StringSupport.trimOrNull(subjectEntityIdLookupStrategy.apply(profileRequestContext));
        if (entityId == null) {
            log.error("{} Subject entity ID could not be located", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_MSG_CTX);
            return false;
        }
        
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        
        // Maps an entity ID to the trust mark IDs verified for that entity; it may be null if no
        // marks were verified.
        Map<String, List<String>> verifiedTrustMarks = trustChainContext.getVerifiedTrustMarkIds();
        List<String> mandatoryTrustMarks = mandatoryTrustMarksLookupStrategy.apply(profileRequestContext);
        // A null or empty mandatory list skips the trust mark check entirely, so only the
        // expiration is recorded.
        if (mandatoryTrustMarks != null && !mandatoryTrustMarks.isEmpty()) {
            
            log.debug("{} Verifying the mandatory trust marks {}", getLogPrefix(), mandatoryTrustMarks);
            // Fails when there is no map, no entry for this entity, or the entry lacks any
            // mandatory ID; for example mandatory [a, b] against verified [a, c] fails, while
            // verified [a, b, c] passes because extra marks do not matter.
            if (verifiedTrustMarks == null || verifiedTrustMarks.get(entityId) == null
                    || !verifiedTrustMarks.get(entityId).containsAll(mandatoryTrustMarks)) {
                
                log.info("{} Rejecting registration as some of the following mandatory trust marks are missing: {}",
                        getLogPrefix(), mandatoryTrustMarks);
                
                // The stored list is never changed in place: the first rejection stores a
                // one-element list, and later ones copy the existing list, append the chain and
                // store a fresh copy.
                List<List<EntityStatement<?>>> rejectedTrustChains = trustChainContext.getRejectedTrustChains();
                if (rejectedTrustChains == null) {
                    trustChainContext.setRejectedTrustChains(List.of(selectedTrustChain.getTrustChain()));
                } else {
                    List<List<EntityStatement<?>>> rejectedChains = new ArrayList<>(rejectedTrustChains);
                    rejectedChains.add(selectedTrustChain.getTrustChain());
                    trustChainContext.setRejectedTrustChains(CollectionSupport.copyToList(rejectedChains));
                }
                
                // Raised instead of an error event so the flow can pick another chain; since this
                // chain is now rejected it cannot be selected again.
                ActionSupport.buildEvent(profileRequestContext, RESELECT_TRUST_CHAIN);
                return;
            }
            
        }
        
        final List<EntityStatement<?>> trustChain = selectedTrustChain.getTrustChain();
        assert trustChain != null;
        
        // Stored expiration is the earliest one found in the chain, because the chain as a whole
        // is only valid while every statement in it is.
        trustChainContext.setSelectedMetadataExpiration(resolveTrustChainExpiration(trustChain));
    }
    
    /**
     * Resolve the metadata expiration for the given trust chain.
     * 
     * @param trustChain the trust chain in question
     * @return the expiration time of the metadata in this trust chain
     */
    @Nullable private Instant resolveTrustChainExpiration(@Nonnull final List<EntityStatement<?>> trustChain) {
        
        // Keeps the smallest expiration seen so far; for statements expiring at 12:00, 10:00 and
        // 11:00 the result is 10:00, and an empty chain yields null.
        Instant metadataExpiration = null;
        for (final var statement : trustChain) {
            var statementExpiration = ((EntityStatementPayload) statement.getParsedPayload()).getExpiration();
            metadataExpiration = metadataExpiration == null ? statementExpiration :
                statementExpiration.isBefore(metadataExpiration) ?  statementExpiration : metadataExpiration;
        }
        return metadataExpiration;
    }
    
}
