/*
 * Runs CallResolveEntityApi against one local federation that the class starts once and stops at
 * the end. The federation publishes a resolver entity and a signed resolve response for the leaf.
 * The action helper wires a fresh action for each case, with new HTTP-fetching caches. Each test
 * executes it on a new request and reads the signalled event and the trust chain context. The
 * cases cover a resolved chain with a verified trust mark, falling back when no trusted resolver
 * yields a chain, and a missing entity ID or entity configuration.
 */
package net.shibboleth.oidfed.profile.impl;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.shibboleth.oidc.metadata.cache.InMemoryMetadataCache;
import net.shibboleth.oidfed.metadata.cache.resolver.DefaultResolveEntityTrustChainFetchingStrategy;
import net.shibboleth.oidfed.metadata.cache.resolver.ResolveEntityCacheIdentifierCriterion;
import net.shibboleth.oidfed.profile.TrustedRemoteResolverEntity;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.shared.logic.FunctionSupport;
import net.shibboleth.shared.logic.PredicateSupport;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** The trust chain of a relying party resolved through trusted resolvers. */
public class CallResolveEntityApiTest {

    /**
     * Shared by every test in the class, so no test may close it; only stopFederation does.
     */
    private TestFederation federation;

    private String resolver;

    @BeforeClass
    public void startFederation() throws Exception {
        federation = new TestFederation();
        resolver = federation.base + "/resolver";
        // The resolver's configuration is self-issued, with iss and sub both set to the resolver.
        // It is signed with the anchor key, carries that key as its jwks, and points its resolve
        // endpoint at resolver + "/resolve", which the next serve call answers.
        federation.serve("/resolver/.well-known/openid-federation", "application/entity-statement+jwt",
                federation.statement(federation.anchorKey, resolver, resolver, federation.anchorKey, Map.of("metadata",
                        Map.of("federation_entity", Map.of("federation_resolve_endpoint", resolver + "/resolve")))));
        // A BASIC mark from the trusted issuer without a delegation. The same entry goes into the
        // response's trust_marks and into the leaf configuration inside trust_chain, which is what
        // lets the first test find BASIC verified for LEAF.
        final Map<String, String> trustMark = federation.trustMark(federation.issuerKey, federation.issuer,
                TestFederation.BASIC, null);
        // The response is signed with the anchor key and typed resolve-response+jwt. Its subject
        // is LEAF, and the chain it carries is leaf configuration, then the anchor's statement
        // about the leaf, then the anchor configuration.
        federation.serve("/resolver/resolve", "application/resolve-response+jwt", FederationJwtSupport.signedJwt(
                JWSAlgorithm.RS256, federation.anchorKey, "resolve-response+jwt", new JWTClaimsSet.Builder()
                        .issuer(resolver).subject(TestFederation.LEAF).issueTime(new Date())
                        .claim("metadata", Map.of("openid_relying_party", Map.of("client_name", "RP")))
                        .claim("trust_marks", List.of(trustMark))
                        .claim("trust_chain", federation.chain(List.of(trustMark))).build()).serialize());
    }

    @AfterClass
    public void stopFederation() {
        federation.close();
    }

    private CallResolveEntityApi action(final List<TrustedRemoteResolverEntity> trustedEntities,
            final String entityId, final boolean requireEntityConfiguration) throws Exception {
        // A fresh fetching strategy and cache per action means no resolved chain carries over from
        // one test case to the next.
        final DefaultResolveEntityTrustChainFetchingStrategy fetching =
                new DefaultResolveEntityTrustChainFetchingStrategy();
        fetching.setHttpClient(HttpClients.createDefault());
        fetching.setObjectMapper(federation.mapper);
        fetching.initialize();
        final CallResolveEntityApi action = new CallResolveEntityApi();
        action.setEntityConfigurationCache(federation.configurationCache());
        // Resolve responses are cached under the identifier held by the
        // ResolveEntityCacheIdentifierCriterion of each lookup.
        action.setResolveEntityTrustChainMetadataCache(new InMemoryMetadataCache<>(fetching,
                criteria -> criteria.get(ResolveEntityCacheIdentifierCriterion.class).getIdentifier()));
        action.setEntityIDLookupStrategy(FunctionSupport.constant(entityId));
        action.setTrustedEntitiesLookupStrategy(FunctionSupport.constant(trustedEntities));
        action.setPreSelectedTrustChainIdsLookupStrategy(FunctionSupport.constant(null));
        // When false, the condition is left unset, so the action keeps whatever default it has.
        if (requireEntityConfiguration) {
            action.setRequireEntityConfigurationCondition(PredicateSupport.alwaysTrue());
        }
        action.setObjectMapper(federation.mapper);
        // Called after every setter, because the action is configured before initialization and
        // executed only afterwards.
        action.initialize();
        return action;
    }

    @Test
    public void resolvesTrustChainWithTrustMarks() throws Exception {
        final ProfileRequestContext request = federation.request();
        action(List.of(new TrustedRemoteResolverEntity(resolver, List.of(TestFederation.ANCHOR))),
                TestFederation.LEAF, false).execute(request);

        // A null event means the action completed without signalling an error or fallback.
        Assert.assertNull(TestFederation.event(request));
        final RelyingPartyTrustChainContext context = TestFederation.trustChainContext(request);
        // Index 2 is the third statement, the anchor's self-signed configuration, so its subject
        // is ANCHOR.
        Assert.assertEquals(context.getPolicyCompliantTrustChains().get(0).getTrustChain().get(2).getSubject(),
                TestFederation.ANCHOR);
        // The metadata comes from the response's metadata claim, {"openid_relying_party":
        // {"client_name": "RP"}}.
        Assert.assertEquals(context.getPolicyCompliantTrustChains().get(0).getMetadata().toString(),
                "{openid_relying_party={client_name=RP}}");
        Assert.assertEquals(context.getVerifiedTrustMarkIds(), Map.of(TestFederation.LEAF,
                List.of(TestFederation.BASIC)));
    }

    @Test
    public void fallsBackWhenNoTrustedResolverAnswers() throws Exception {
        // The first entry names a path the server does not serve. The second names the working
        // resolver but an anchor the served chain does not end in. Neither yields a chain, so the
        // action signals CheckFallback and records both entries, in order, as attempted.
        final List<TrustedRemoteResolverEntity> entities = List.of(
                new TrustedRemoteResolverEntity(federation.base + "/unknown", List.of(TestFederation.ANCHOR)),
                new TrustedRemoteResolverEntity(resolver, List.of("https://other-anchor.example.org")));
        final ProfileRequestContext request = federation.request();
        action(entities, TestFederation.LEAF, false).execute(request);

        Assert.assertEquals(TestFederation.event(request), "CheckFallback");
        Assert.assertEquals(TestFederation.trustChainContext(request).getAttemptedTrustedRemoteResolverEntities(),
                entities);
        Assert.assertNull(TestFederation.trustChainContext(request).getPolicyCompliantTrustChains());

        // An empty list of trusted entities also ends in CheckFallback rather than an error event.
        final ProfileRequestContext none = federation.request();
        action(List.of(), TestFederation.LEAF, false).execute(none);
        Assert.assertEquals(TestFederation.event(none), "CheckFallback");
    }

    @Test
    public void signalsMissingEntityIdOrEntityConfiguration() throws Exception {
        final List<TrustedRemoteResolverEntity> entities =
                List.of(new TrustedRemoteResolverEntity(resolver, List.of(TestFederation.ANCHOR)));
        final ProfileRequestContext noEntityId = federation.request();
        // A null entity ID is reported as an invalid profile context before any resolver is
        // called.
        action(entities, null, false).execute(noEntityId);
        Assert.assertEquals(TestFederation.event(noEntityId), EventIds.INVALID_PROFILE_CTX);

        final ProfileRequestContext noConfiguration = federation.request();
        // With the condition set to always true, the leaf's own configuration is required. LEAF's
        // configuration is not among the paths the local server serves, and the action signals
        // InvalidCredentials.
        action(entities, TestFederation.LEAF, true).execute(noConfiguration);
        Assert.assertEquals(TestFederation.event(noConfiguration), "InvalidCredentials");
    }
}
