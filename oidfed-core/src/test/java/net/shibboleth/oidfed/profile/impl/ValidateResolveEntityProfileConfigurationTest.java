/*
 * Checks that ValidateResolveEntityProfileConfiguration enforces a registration configuration
 * requiring the BASIC trust mark. One action instance is run on two fresh requests holding the
 * same selected chain. With only DELEGATED verified, it signals ReselectTrustChain, records the
 * chain as rejected and sets no expiration. With BASIC also verified, it passes and records the
 * chain's expiration.
 */
package net.shibboleth.oidfed.profile.impl;

import java.util.List;
import java.util.Map;

import net.shibboleth.oidfed.profile.config.impl.AbstractOIDFederationRegistrationProfileConfiguration;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.logic.FunctionSupport;

import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Mandatory trust marks of the registration profile configuration enforced. */
public class ValidateResolveEntityProfileConfigurationTest {

    @Test
    public void rejectsChainWithoutMandatoryTrustMarks() throws Exception {
        try (TestFederation federation = new TestFederation()) {
            final VerifiedTrustChain chain = new VerifiedTrustChain(federation.parsedChain(List.of()), null);
            final AbstractOIDFederationRegistrationProfileConfiguration config =
                    new AbstractOIDFederationRegistrationProfileConfiguration("registration");
            config.setMandatoryTrustMarks(List.of(TestFederation.BASIC));
            final ValidateResolveEntityProfileConfiguration action = new ValidateResolveEntityProfileConfiguration();
            // The subject entity ID picks which entry of the verified trust mark map is consulted,
            // so the map below is keyed by LEAF.
            action.setSubjectEntityIdLookupStrategy(FunctionSupport.constant(TestFederation.LEAF));
            action.initialize();

            for (final List<String> verified : List.of(List.of(TestFederation.DELEGATED),
                    List.of(TestFederation.DELEGATED, TestFederation.BASIC))) {
                final ProfileRequestContext request = federation.requestWithSelectedChain(chain);
                // The configuration is attached through a RelyingPartyContext on the profile
                // request context itself, unlike the trust chain context, which sits under the
                // inbound message context.
                request.getSubcontext(RelyingPartyContext.class, true).setProfileConfig(config);
                final RelyingPartyTrustChainContext context = TestFederation.trustChainContext(request);
                context.setVerifiedTrustMarkIds(Map.of(TestFederation.LEAF, verified));
                action.execute(request);

                // The failing list comes first in the loop. Each pass uses a new request, so the
                // first pass's rejection cannot leak into the second.
                if (verified.contains(TestFederation.BASIC)) {
                    Assert.assertNull(TestFederation.event(request));
                    // Every statement in the chain shares federation.expiration. That value is
                    // truncated to whole seconds, so it compares equal to the exp claim, which
                    // JWTs carry in seconds.
                    Assert.assertEquals(context.getSelectedMetadataExpiration(), federation.expiration);
                    Assert.assertNull(context.getRejectedTrustChains());
                } else {
                    Assert.assertEquals(TestFederation.event(request), "ReselectTrustChain");
                    Assert.assertEquals(context.getRejectedTrustChains(), List.of(chain.getTrustChain()));
                    Assert.assertNull(context.getSelectedMetadataExpiration());
                }
            }
        }
    }
}
