/*
 * Exercises SelectTrustChain three ways. It selects the only policy-compliant chain and records
 * the verified relying party. It refuses a chain listed as rejected, whether that chain comes from
 * the default lookup or from a custom strategy. When no chains are present, it signals
 * NoTrustChainsResolved, using the same initialized action on a fresh request.
 */
package net.shibboleth.oidfed.profile.impl;

import java.util.List;

import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.profile.context.RelyingPartyContext;

import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Selection of the relying party's trust chain. */
public class SelectTrustChainTest {

    @Test
    public void selectsChainAndRefusesRejectedOne() throws Exception {
        try (TestFederation federation = new TestFederation()) {
            // A chain whose leaf carries no trust marks, since selection does not look at them.
            final VerifiedTrustChain chain = new VerifiedTrustChain(federation.parsedChain(List.of()), null);
            final ProfileRequestContext request = federation.request();
            final RelyingPartyTrustChainContext context = TestFederation.trustChainContext(request);
            context.setPolicyCompliantTrustChains(List.of(chain));
            final SelectTrustChain action = new SelectTrustChain();
            action.initialize();
            action.execute(request);

            Assert.assertNull(TestFederation.event(request));
            Assert.assertSame(context.getSelectedTrustChain(), chain);
            // The RelyingPartyContext is read as a child of the trust chain context, not of the
            // profile request context.
            final RelyingPartyContext relyingParty = context.getSubcontext(RelyingPartyContext.class);
            // The relying party ID is LEAF, the subject of the chain's leaf statement.
            Assert.assertEquals(relyingParty.getRelyingPartyId(), TestFederation.LEAF);
            Assert.assertTrue(relyingParty.isVerified());

            // True keeps the default lookup. False installs a strategy that returns the chain
            // directly. The rejection therefore holds no matter how the chain was picked.
            for (final boolean defaultStrategy : List.of(true, false)) {
                final ProfileRequestContext rejected = federation.request();
                final RelyingPartyTrustChainContext rejectedContext = TestFederation.trustChainContext(rejected);
                rejectedContext.setPolicyCompliantTrustChains(List.of(chain));
                // Rejected chains are kept as raw statement lists, so the chain's own statement
                // list is what marks it as rejected.
                rejectedContext.setRejectedTrustChains(List.of(chain.getTrustChain()));
                final SelectTrustChain reselect = new SelectTrustChain();
                if (!defaultStrategy) {
                    reselect.setSelectedTrustChainLookupStrategy(prc -> chain);
                }
                reselect.initialize();
                reselect.execute(rejected);
                Assert.assertEquals(TestFederation.event(rejected), EventIds.INVALID_MSG_CTX);
                Assert.assertNull(rejectedContext.getSelectedTrustChain());
            }

            // The first action is run again on a request with no policy-compliant chains, showing
            // that one initialized instance can serve several requests.
            final ProfileRequestContext empty = federation.request();
            action.execute(empty);
            Assert.assertEquals(TestFederation.event(empty), "NoTrustChainsResolved");
        }
    }
}
