/*
 * Resolves a relying party's trust anchor entity ID from a profile request by trying two sources
 * in turn. The first source is the client information in the OIDC metadata context, whose
 * validated trust anchor custom field is read through ClientInformationExtensionSupport. The
 * second is the subject of the last entity statement in the selected chain of the relying party
 * trust chain context. Both contexts are found through replaceable lookup strategies, which
 * default to children of the inbound message context. Apart from those two strategies the function
 * holds no state.
 */
package net.shibboleth.oidfed.profile.context.navigate;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.oidc.metadata.context.OIDCMetadataContext;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.oidfed.support.ClientInformationExtensionSupport;
import net.shibboleth.shared.logic.Constraint;

import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.InboundMessageContextLookup;

/**
 * A lookup function which returns the entity ID of the trust anchor validated for the RP.
 */
@ThreadSafe
public class TrustAnchorIdLookupFunction implements Function<ProfileRequestContext,String>  {

    /** Strategy for looking up {@link OIDCMetadataContext}. */
    @Nonnull
    private Function<ProfileRequestContext, OIDCMetadataContext> oidcMetadataContextLookupStrategy;

    /** Strategy for looking up {@link RelyingPartyTrustChainContext}. */
    @Nonnull
    private Function<ProfileRequestContext, RelyingPartyTrustChainContext> trustChainContextLookupStrategy;

    /**
     * Constructor.
     */
    public TrustAnchorIdLookupFunction() {
        // Function.compose makes each default strategy apply the inbound message context lookup
        // first and then look for the named child context on that result.
        final var oidcMetadataContextLookup =
                new ChildContextLookup<>(OIDCMetadataContext.class).compose(new InboundMessageContextLookup());
        assert oidcMetadataContextLookup != null;
        oidcMetadataContextLookupStrategy = oidcMetadataContextLookup;
        final var trustChainContextLookup =
                new ChildContextLookup<>(RelyingPartyTrustChainContext.class).compose(new InboundMessageContextLookup());
        assert trustChainContextLookup != null;
        trustChainContextLookupStrategy = trustChainContextLookup;
    }

    /**
     * Constructor.
     *
     * @param oidcMetadataStrategy lookup strategy for the {@link OIDCMetadataContext}
     * @param trustChainStrategy lookup strategy for the {@link RelyingPartyTrustChainContext}
     */
    public TrustAnchorIdLookupFunction(
            @Nonnull final Function<ProfileRequestContext, OIDCMetadataContext> oidcMetadataStrategy,
            @Nonnull final Function<ProfileRequestContext, RelyingPartyTrustChainContext> trustChainStrategy) {
        super();

        // Custom strategies must be non-null, and Constraint.isNotNull rejects a null one with the
        // given message.
        oidcMetadataContextLookupStrategy = Constraint.isNotNull(oidcMetadataStrategy,
                "OIDC metadata context lookup strategy cannot be null");
        trustChainContextLookupStrategy = Constraint.isNotNull(trustChainStrategy,
                "Trust chain context lookup strategy cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public String apply(@Nullable final ProfileRequestContext profileRequestContext) {
        // The metadata path wins when it yields a value. For example, if the client information
        // holds a validated trust anchor string, that string is returned. The trust chain context
        // only matters when the metadata context, its client information or that field is missing.
        // Because orElse takes an already computed argument, the trust chain lookup and its chain
        // walk run on every call, even when their result is discarded. On the fallback path, a
        // null at any link gives null.
        return Optional.ofNullable(oidcMetadataContextLookupStrategy.apply(profileRequestContext))
                .map(OIDCMetadataContext::getClientInformation)
                .map(ClientInformationExtensionSupport::parseValidatedTrustAnchor)
                .orElse(Optional.ofNullable(trustChainContextLookupStrategy.apply(profileRequestContext))
                        .map(RelyingPartyTrustChainContext::getSelectedTrustChain)
                        .map(VerifiedTrustChain::getTrustChain)
                        .map(trustChain -> trustChain.get(trustChain.size() - 1))
                        .map(EntityStatement::getSubject)
                        .orElse(null)
                );

    }
}
