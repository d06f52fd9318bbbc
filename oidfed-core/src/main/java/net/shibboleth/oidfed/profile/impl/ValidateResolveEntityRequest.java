/*
 * Narrows the trust anchors listed in an inbound ResolveEntityRequest down to those with keys in
 * the local trust anchor cache, and stores a rebuilt request holding only those anchors in a
 * RelyingPartyCachedMessageContext. doPreExecute extracts the request and obtains the cached
 * message context; doExecute filters the anchors through isLocallyTrusted, which queries the cache
 * once per anchor. If no anchor survives, the "InvalidTrustAnchor" event is raised and no
 * validated request is stored. The local trust anchor cache has no default and must be set before
 * initialization.
 */
package net.shibboleth.oidfed.profile.impl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.profile.AbstractProfileAction;
import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.oidfed.messaging.impl.ResolveEntityRequest;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.local.LocalKeyContainer;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeExec;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.InboundMessageContextLookup;
import org.slf4j.Logger;

/** 
 * Action which validates the trust anchors of the inbound request against the locally trusted anchors and stores
 * the validated request in the cached message context.
 * 
 * @event {@link org.opensaml.profile.action.EventIds#PROCEED_EVENT_ID}
 * @event {@link org.opensaml.profile.action.EventIds#INVALID_PROFILE_CTX}
 */
public class ValidateResolveEntityRequest extends AbstractProfileAction {
    
    /** Class logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(ValidateResolveEntityRequest.class);
    
    /** Strategy used to create/populate the {@link RelyingPartyCachedMessageContext} to use. */
    @Nonnull private Function<ProfileRequestContext, RelyingPartyCachedMessageContext>
            cachedMessageContextCreationStrategy;
    
    /** The local trust anchors cache for filtering trust anchors. */
    @NonnullAfterInit private MetadataCache<Map<String, LocalKeyContainer>> localTrustAnchorsCache;
    
    /** The inbound {@link ResolveEntityRequest} to use. */
    @NonnullBeforeExec private ResolveEntityRequest requestMessage;
    
    /** The {@link RelyingPartyCachedMessageContext} to use. */
    @NonnullBeforeExec private RelyingPartyCachedMessageContext cachedMessageContext;
    
    /**
     * Constructor.
     */
    public ValidateResolveEntityRequest() {
        // The true flag creates the child context under the inbound message context when absent,
        // so this yields null only when there is no inbound message context.
        var reccs = new ChildContextLookup<MessageContext,RelyingPartyCachedMessageContext>(
                RelyingPartyCachedMessageContext.class, true).compose(new InboundMessageContextLookup());
        assert reccs != null;
        cachedMessageContextCreationStrategy = reccs;
    }
    
    /** 
     * Set the strategy used to create/populate the {@link RelyingPartyCachedMessageContext} to use.
     * 
     * @param strategy creation strategy
     */
    public void setResolveEntityContextCreationStrategy(@Nonnull final Function<ProfileRequestContext,
            RelyingPartyCachedMessageContext> strategy) {
        checkSetterPreconditions();
        cachedMessageContextCreationStrategy = Constraint.isNotNull(strategy,
                "RelyingPartyResolveEntityContext creation strategy cannot be null");
    }
    
    /**
     * Set the local trust anchors cache to use.
     * 
     * @param cache the local trust anchors cache
     */
    public void setLocalTrustAnchorsCache(@Nonnull final MetadataCache<Map<String, LocalKeyContainer>> cache) {
        checkSetterPreconditions();
        // No default cache exists, so doInitialize refuses to start without one.
        localTrustAnchorsCache = Constraint.isNotNull(cache, "LocalTrustAnchorsCache cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        
        if (localTrustAnchorsCache == null) {
            throw new ComponentInitializationException("LocalTrustAnchorsCache cannot be null");
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        if (!super.doPreExecute(profileRequestContext)) {
            return false;
        }
        
        // A missing inbound context, a missing message or a message of any other type all end up
        // as null and are rejected below.
        requestMessage = Optional.ofNullable(profileRequestContext.getInboundMessageContext())
                .map(mc -> mc.getMessage()).filter(ResolveEntityRequest.class::isInstance)
                .map(ResolveEntityRequest.class::cast).orElse(null);
        if (requestMessage == null) {
            log.error("{} Unable to fetch the request message to operate on", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CTX);
            return false;
        }
        
        cachedMessageContext = cachedMessageContextCreationStrategy.apply(profileRequestContext);
        // Reached when the creation strategy found no inbound message context to attach the cached
        // context to.
        if (cachedMessageContext == null) {
            log.error("{} Unable to create resolve entity context", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CTX);
            return false;
        }     
        
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        
        // Anchors keep their request order, and each one costs a separate cache lookup.
        final List<String> validatedAnchors = requestMessage.getTrustAnchors().stream()
                .filter(anchor -> isLocallyTrusted(anchor)).toList();
        
        // Also covers a request that listed no anchors at all.
        if (validatedAnchors.isEmpty()) {
            log.info("{} No locally trusted anchors left after filtering", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, "InvalidTrustAnchor");
            return;
        }
        
        log.debug("{} The following trust anchors were validated: {}", getLogPrefix(), validatedAnchors);
        // All other request fields are copied unchanged; only the anchor list is replaced, and the
        // inbound message itself is left as it was.
        cachedMessageContext.setValidatedRequest(new ResolveEntityRequest(requestMessage.getEndpointURI(),
                requestMessage.getSubject(), validatedAnchors, requestMessage.getEntityTypes(),
                requestMessage.getClientAuthentication()));
    }
    
    /**
     * Check whether the candidate trust anchor has locally trusted keys.
     * 
     * @param candidate the candidate trust anchor entity ID
     * @return whether the candidate is found among the locally trusted anchors
     */
    protected boolean isLocallyTrusted(@Nullable final String candidate) {
        
        // Null, empty and whitespace-only candidates are rejected before any cache lookup; the
        // untrimmed candidate is what gets looked up.
        if (StringSupport.trimOrNull(candidate) == null) {
            return false;
        }
        assert candidate != null;

        final var criterion = new SubjectEntityIDCriterion(candidate);
        try {
            // The first result element is taken as a map from trust anchor entity ID to its local
            // keys; an empty result or an empty map both mean no keys.
            final var result = localTrustAnchorsCache.get(new CriteriaSet(criterion));
            if (result.isEmpty() || result.get(0).isEmpty() ) {
                log.debug("{} No locally trusted keys found for {}", getLogPrefix(), candidate);
                return false;
            } else {
                // A non-empty map still has to contain the candidate as a key; a map holding only
                // other anchors gives false.
                return result.get(0).containsKey(candidate);
            }
        } catch (MetadataCacheException e) {
            // A cache failure counts as untrusted for this anchor only; the remaining anchors are
            // still checked, so the request fails only if none pass.
            log.error("{} Could not fetch value for {} from the metadata cache", getLogPrefix(), candidate, e);
            return false;
        }
    }

}
