/*
 * Picks the trust chain used for a relying party from the RelyingPartyTrustChainContext under the
 * inbound message context: the first policy-compliant chain, in list order, whose statements are
 * not among the rejected chains. It keeps no per-request state.
 */
package net.shibboleth.oidfed.profile.navigate;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.shared.collection.CollectionSupport;

import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.InboundMessageContextLookup;

/**
 * Selects the first policy-compliant trust chain of the {@link RelyingPartyTrustChainContext} that has not been
 * rejected; null when there is none.
 */
@ThreadSafe
public class DefaultTrustChainSelectionStrategy implements Function<ProfileRequestContext, VerifiedTrustChain> {

    /** Strategy locating the trust chain context. */
    @Nonnull private final Function<ProfileRequestContext, RelyingPartyTrustChainContext>
            trustChainContextLookupStrategy = new ChildContextLookup<>(RelyingPartyTrustChainContext.class)
                    .compose(new InboundMessageContextLookup());

    /** {@inheritDoc} */
    @Override
    @Nullable public VerifiedTrustChain apply(@Nullable final ProfileRequestContext profileRequestContext) {
        // The lookup yields null when either the inbound message context or the trust chain
        // context is missing.
        final RelyingPartyTrustChainContext context = trustChainContextLookupStrategy.apply(profileRequestContext);
        // With no compliant chains recorded there is nothing to pick.
        if (context == null || context.getPolicyCompliantTrustChains() == null) {
            return null;
        }
        // Missing rejections count as none, leaving every compliant chain eligible.
        final List<List<EntityStatement<?>>> rejected =
                Optional.ofNullable(context.getRejectedTrustChains()).orElse(CollectionSupport.emptyList());
        // Rejection is matched by equality of statement lists; e.g. compliant chains A then B,
        // with A's list rejected, gives B. Null entries are skipped.
        return context.getPolicyCompliantTrustChains().stream()
                .filter(chain -> chain != null && !rejected.contains(chain.getTrustChain()))
                .findFirst()
                .orElse(null);
    }
}
