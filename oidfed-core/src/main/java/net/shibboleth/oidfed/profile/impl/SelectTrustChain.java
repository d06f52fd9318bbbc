package net.shibboleth.oidfed.profile.impl;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import net.shibboleth.idp.profile.AbstractProfileAction;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.oidfed.profile.navigate.DefaultTrustChainSelectionStrategy;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeExec;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.InboundMessageContextLookup;
import org.slf4j.Logger;

/**
 * Action which retrieves a {@link VerifiedTrustChain} from a previously populated
 * {@link RelyingPartyTrustChainContext} and sets this information in the latter context object along with
 * the subject entity's own entity ID (properly encapsulated in a {@link RelyingPartyContext}), so that further
 * operators can process it normally.
 * 
 * @event {@link org.opensaml.profile.action.EventIds#PROCEED_EVENT_ID}
 * @event {@link org.opensaml.profile.action.EventIds#INVALID_MSG_CTX}
 */
public class SelectTrustChain extends AbstractProfileAction {
    
    /** Class logger. */
    @Nonnull
    private Logger log = LoggerFactory.getLogger(SelectTrustChain.class);

    /** Strategy used to look up the {@link RelyingPartyTrustChainContext} to use. */
    @Nonnull
    private Function<ProfileRequestContext,RelyingPartyTrustChainContext> trustChainContextLookupStrategy;

    /** Strategy used to look up or create the {@link RelyingPartyContext} to operate on. Defaults to starting from the
     * {@link RelyingPartyTrustChainContext} just resolved. */
    @Nonnull
    private Function<ProfileRequestContext,RelyingPartyContext> relyingPartyContextCreationStrategy;
    
    /** Strategy used to select a valid trust chain for the subject entity.
     *  Defaults to {@link DefaultTrustChainSelectionStrategy}. */
    @Nonnull
    private Function<ProfileRequestContext,VerifiedTrustChain> selectedTrustChainLookupStrategy;
    
    /** The found {@link RelyingPartyTrustChainContext} to operate on. */
    @NonnullBeforeExec private RelyingPartyTrustChainContext trustChainContext;

    /**
     * Constructor.
     */
    public SelectTrustChain() {
        // Looks the trust chain context up under the inbound message context without creating it.
        // A missing context therefore stays null, and doPreExecute handles that case.
        var tcls = new ChildContextLookup<MessageContext,RelyingPartyTrustChainContext>(
                RelyingPartyTrustChainContext.class).compose(new InboundMessageContextLookup());
        assert tcls != null;
        trustChainContextLookupStrategy = tcls;
        // The true flag creates the RelyingPartyContext if it is absent. Because this is composed
        // with the trust chain lookup, the new context is a child of the trust chain context
        // rather than of the profile request context.
        var rpccs = new ChildContextLookup<RelyingPartyTrustChainContext,RelyingPartyContext>(
                RelyingPartyContext.class, true).compose(tcls);
        assert rpccs != null;
        relyingPartyContextCreationStrategy = rpccs;
        selectedTrustChainLookupStrategy = new DefaultTrustChainSelectionStrategy();
    }

    /**
     * Set the strategy used to look up or create the {@link RelyingPartyContext} to use.
     * 
     * @param strategy lookup/creation strategy
     */
    public void setRelyingPartyContextCreationStrategy(
            @Nonnull final Function<ProfileRequestContext,RelyingPartyContext> strategy) {
        checkSetterPreconditions();
        relyingPartyContextCreationStrategy = Constraint.isNotNull(strategy,
                "RelyingPartyContext creation strategy cannot be null");
    }
    
    /**
     * Set the strategy used to look up the {@link RelyingPartyTrustChainContext} to use.
     * 
     * @param strategy lookup/creation strategy
     */
    public void setTrustChainContextLookupStrategy(
            @Nonnull final Function<ProfileRequestContext,RelyingPartyTrustChainContext> strategy) {
        checkSetterPreconditions();
        trustChainContextLookupStrategy =
                Constraint.isNotNull(strategy, "TrustChainContextLookupStrategy cannot be null");
    }

    /**
     * Set the strategy to select a valid trust chain for the subject entity.
     * 
     * @param strategy lookup/creation strategy
     */
    public void setSelectedTrustChainLookupStrategy(
            @Nonnull final Function<ProfileRequestContext,VerifiedTrustChain> strategy) {
        checkSetterPreconditions();
        selectedTrustChainLookupStrategy =
                Constraint.isNotNull(strategy, "SelectedTrustChainLookupStrategy cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        if (!super.doPreExecute(profileRequestContext)) {
            return false;
        }

        // A null context and a context with no policy-compliant chains are treated alike. Either
        // one ends the action with the custom NoTrustChainsResolved event instead of
        // INVALID_MSG_CTX, and returning false skips doExecute.
        trustChainContext = trustChainContextLookupStrategy.apply(profileRequestContext);
        if (trustChainContext == null || trustChainContext.getPolicyCompliantTrustChains() == null) {
            log.debug("{} Unable to locate policy-compliant trust chains, nothing to do", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, "NoTrustChainsResolved");
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        
        // The default strategy is DefaultTrustChainSelectionStrategy. A null result means no chain
        // could be chosen and is reported as a message context error.
        final var selectedChain = selectedTrustChainLookupStrategy.apply(profileRequestContext);
        if (selectedChain == null) {
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_MSG_CTX);
            log.error("{} No selected trust chain could be resolved", getLogPrefix());
            return;
        }
        
        final List<List<EntityStatement<?>>> rejectedTrustChains = trustChainContext.getRejectedTrustChains();
        // The match uses List equality, so a chain counts as rejected only if it has the same
        // statements in the same order under each statement's equals. Every chain in this list is
        // refused here, so a reselection never returns a chain that was already rejected.
        if (rejectedTrustChains != null && rejectedTrustChains.contains(selectedChain.getTrustChain())) {
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_MSG_CTX);
            log.error("{} The selected trust chain has been previously rejected", getLogPrefix());
            return;
        }
        
        // The chain is recorded before the relying party context is filled in. Both steps come
        // after the rejection check, so a rejected chain is never stored as selected.
        trustChainContext.setSelectedTrustChain(selectedChain);
        
        final List<EntityStatement<?>> selectedTrustChain = selectedChain.getTrustChain();
        assert selectedTrustChain != null;
        
        final var relyingPartyContext = relyingPartyContextCreationStrategy.apply(profileRequestContext);
        // The subject of the first statement in the chain, the relying party's own entity
        // configuration, becomes the relying party ID, which requires a non-empty chain.
        relyingPartyContext.setRelyingPartyId(selectedTrustChain.get(0).getSubject());
        // The relying party is marked verified only when a chain was found among the
        // policy-compliant chains and was not on the rejected list.
        relyingPartyContext.setVerified(true);
    }

}
