/*
 * Feeds ResolveTrustMarks a selected chain whose leaf carries seven trust marks, of which only a
 * plain BASIC mark and a properly delegated DELEGATED mark are expected to verify. The action is
 * wired with the default parsing, issuer-fetching and trusted issuer and owner lookup strategies,
 * statement-key trust engines and time validators. The test then checks that exactly those two
 * types are recorded for the leaf and that only the trusted issuer is recorded.
 */
package net.shibboleth.oidfed.profile.impl;

import java.util.List;
import java.util.Map;

import net.shibboleth.oidc.jwt.claims.impl.TimeClaimsValidator;
import net.shibboleth.oidfed.metadata.cache.StatementKeysTrustEngine;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.oidfed.profile.navigate.DefaultTrustChainTrustMarksParsingStrategy;
import net.shibboleth.oidfed.profile.navigate.DefaultTrustMarkIssuerConfigurationFetchingStrategy;
import net.shibboleth.oidfed.profile.navigate.DefaultTrustedTrustMarkIssuersLookupStrategy;
import net.shibboleth.oidfed.profile.navigate.DefaultTrustedTrustMarkOwnersLookupStrategy;
import net.shibboleth.oidfed.testing.TestFederationCredentials;
import net.shibboleth.shared.logic.FunctionSupport;

import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Trust marks of the selected chain verified against the trust anchor's issuers and owners. */
public class ResolveTrustMarksTest {

    @Test
    public void verifiesTrustedAndDelegatedTrustMarksOnly() throws Exception {
        try (TestFederation federation = new TestFederation()) {
            final String issuer = federation.issuer;
            // The first two entries are the ones meant to pass. The second entry's delegation is
            // signed by ownerKey, the key the anchor configuration lists under trust_mark_owners
            // for DELEGATED. Every other entry differs from these in one respect, named in its
            // comment.
            final List<Map<String, String>> trustMarks = List.of(
                    federation.trustMark(federation.issuerKey, issuer, TestFederation.BASIC, null),
                    federation.trustMark(federation.issuerKey, issuer, TestFederation.DELEGATED,
                            federation.delegation(federation.ownerKey, TestFederation.DELEGATED)),
                    // delegation signed by a key other than the owner's
                    federation.trustMark(federation.issuerKey, issuer, TestFederation.DELEGATED,
                            federation.delegation(federation.issuerKey, TestFederation.DELEGATED)),
                    // delegated type without a delegation
                    federation.trustMark(federation.issuerKey, issuer, TestFederation.DELEGATED, null),
                    // claims the trusted issuer, signed by another key
                    federation.trustMark(federation.anchorKey, issuer, TestFederation.BASIC, null),
                    // issuer not trusted by the anchor for this type
                    federation.trustMark(TestFederationCredentials.trustAnchorKeyUntrusted(),
                            federation.base + "/rogue", TestFederation.BASIC, null),
                    // type the anchor names no issuer or owner for
                    federation.trustMark(federation.issuerKey, issuer, "https://tm.example.org/unknown", null));
            // The second argument is null, so the chain is built from the statements alone.
            final VerifiedTrustChain chain = new VerifiedTrustChain(federation.parsedChain(trustMarks), null);
            // The chain is set as both the only policy-compliant chain and the selected one, which
            // is where the action reads the leaf's trust marks from.
            final ProfileRequestContext request = federation.requestWithSelectedChain(chain);

            final DefaultTrustChainTrustMarksParsingStrategy parsing = new DefaultTrustChainTrustMarksParsingStrategy();
            parsing.setObjectMapper(federation.mapper);
            parsing.initialize();
            final DefaultTrustMarkIssuerConfigurationFetchingStrategy issuerFetching =
                    new DefaultTrustMarkIssuerConfigurationFetchingStrategy();
            // The issuer configuration is fetched from the local server at issuer +
            // "/.well-known/openid-federation", which publishes only issuerKey. That is why a mark
            // signed with anchorKey but claiming that issuer is expected to fail.
            issuerFetching.setEntityConfigurationCache(federation.configurationCache());
            issuerFetching.initialize();
            final ResolveTrustMarks action = new ResolveTrustMarks();
            action.setTrustChainTrustMarksParsingStrategy(parsing);
            action.setTrustMarkIssuerConfigurationFetchingStrategy(issuerFetching);
            // The anchor configuration in the chain names the issuer for both BASIC and DELEGATED,
            // and OWNER with ownerKey for DELEGATED. Nothing is listed for the unknown type or for
            // the rogue issuer.
            action.setTrustedTrustMarkIssuersLookupStrategy(new DefaultTrustedTrustMarkIssuersLookupStrategy());
            action.setTrustedTrustMarkOwnersLookupStrategy(new DefaultTrustedTrustMarkOwnersLookupStrategy());
            action.setTrustEngine(new StatementKeysTrustEngine());
            // Delegations are checked by their own engine, separate from the one used for trust
            // marks.
            action.setDelegationTrustEngine(new StatementKeysTrustEngine());
            // Every mark and delegation expires an hour after the federation is built. The time
            // checks therefore pass for all seven entries, and any rejection comes from keys,
            // issuers or delegation.
            action.setTrustMarkClaimsValidationLookupStrategy(FunctionSupport.constant(new TimeClaimsValidator()));
            action.setDelegatedTrustMarkClaimsValidationLookupStrategy(
                    FunctionSupport.constant(new TimeClaimsValidator()));
            action.initialize();
            action.execute(request);

            // Rejected marks are dropped without signalling an event, so the action still
            // completes normally.
            Assert.assertNull(TestFederation.event(request));
            final RelyingPartyTrustChainContext context = TestFederation.trustChainContext(request);
            // The list follows the order of the passing entries, BASIC then DELEGATED. Only one
            // DELEGATED appears although three DELEGATED entries were offered.
            Assert.assertEquals(context.getVerifiedTrustMarkIds(), Map.of(TestFederation.LEAF,
                    List.of(TestFederation.BASIC, TestFederation.DELEGATED)));
            // The rogue issuer's mark is not recorded, so only the trusted issuer appears as a
            // key.
            Assert.assertEquals(context.getVerifiedTrustMarkIssuers().keySet(), java.util.Set.of(issuer));
        }
    }
}
