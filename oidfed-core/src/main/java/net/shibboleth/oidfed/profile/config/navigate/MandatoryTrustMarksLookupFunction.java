package net.shibboleth.oidfed.profile.config.navigate;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.profile.config.OIDFederationRegistrationProfileConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.collection.CollectionSupport;

import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Gives the mandatory trust marks of the registration profile configuration in the request's
 * {@link RelyingPartyContext}; none when there is no such configuration.
 */
public class MandatoryTrustMarksLookupFunction implements Function<ProfileRequestContext, List<String>> {

    /** Strategy locating the relying party context. */
    @Nonnull private final Function<ProfileRequestContext, RelyingPartyContext> relyingPartyContextLookupStrategy =
            new ChildContextLookup<>(RelyingPartyContext.class);

    /** {@inheritDoc} */
    @Override
    @Nonnull public List<String> apply(@Nullable final ProfileRequestContext profileRequestContext) {
        final RelyingPartyContext relyingPartyContext = relyingPartyContextLookupStrategy.apply(profileRequestContext);
        if (relyingPartyContext != null
                && relyingPartyContext.getProfileConfig() instanceof OIDFederationRegistrationProfileConfiguration c) {
            return c.getMandatoryTrustMarks(profileRequestContext);
        }
        return CollectionSupport.emptyList();
    }
}
