/*
 * Tests that the trust-chain metadata cache builds chains from entity statements served by mocked
 * federation endpoints. Each test signs a leaf entity configuration and a superior's subordinate
 * statement about that leaf, maps both to their URLs, then looks up the leaf in trustChainCache
 * and checks how many containers and chains come back. Before each test, all three injected caches
 * are emptied, so one test's fetched statements never serve another. The tests change which key
 * signs the anchor configuration or the subordinate statement, or add a crit claim, and expect one
 * chain, zero chains or no container.
 */
package net.shibboleth.oidfed.flow.cache;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.oidfed.flow.AbstractFederationFlowTest;
import net.shibboleth.oidfed.metadata.cache.IssuerEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.ResponseContainerExpirationCriterion;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.oidfed.metadata.cache.subordinate.SubordinateStatementContainer;
import net.shibboleth.oidfed.metadata.cache.trustchain.TrustChainsContainer;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Test for the trust chain metadata cache including the underlying caches.
 */
public class TrustChainMetadataCacheTest extends AbstractFederationFlowTest {

    /**
     * Cache under test, injected by its Spring bean qualifier; each get call returns a list of
     * containers whose getTrustChains holds the chains resolved for the subject.
     */
    @Autowired
    @Qualifier("shibboleth.oidfed.TrustChainMetadataCache")
    MetadataCache<TrustChainsContainer> trustChainCache;

    /**
     * Cache of fetched entity configurations; it is cleared together with the trust chain cache so
     * a configuration mapped by an earlier test cannot take the place of the one mapped here.
     */
    @Autowired
    @Qualifier("shibboleth.oidfed.EntityConfigurationMetadataCache")
    MetadataCache<EntityConfigurationContainer> entityConfigurationCache;

    /**
     * Cache of fetched subordinate statements; it is cleared for the same reason as the entity
     * configuration cache.
     */
    @Autowired
    @Qualifier("shibboleth.oidfed.SubordinateEntityStatementMetadataCache")
    MetadataCache<SubordinateStatementContainer> subordinateStatementCache;

    /**
     * The path string is passed unchanged to AbstractFederationFlowTest.
     */
    protected TrustChainMetadataCacheTest() {
        super("oidfed/entity-configuration");
    }

    /**
     * Runs before every test method and empties all three caches, so each test's lookups start
     * with no cached statements.
     */
    @BeforeMethod
    public void resetAllCaches() {
        trustChainCache.clearAll();
        entityConfigurationCache.clearAll();
        subordinateStatementCache.clearAll();
    }

    @Test
    public void testValidTrustChainResolved() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        // The identifier is both issuer and subject of the first statement, which makes that
        // statement the leaf's own entity configuration.
        final var entityId = uniqueClientId();
        // Leaf configuration valid for 300 seconds. toJSONObject(true) keeps only the public part
        // of leafKey. authority_hints names the trust anchor as the superior to ask for a
        // subordinate statement.
        final var first = new JWTClaimsSet.Builder()
                .issuer(entityId)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()))
                .claim("authority_hints", List.of("https://trust-anchor.federation.local"))
                ;
        // Signed with leafKey, the same key the configuration publishes in its own jwks.
        final var entityConfiguration = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, leafKey,
                "entity-statement+jwt", first.build()).serialize();
        // Serves the signed leaf configuration at the leaf's entity configuration URL.
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        // Statement from the anchor about the leaf. Its jwks again carries leafKey, so the
        // superior vouches for the key that signed the leaf configuration.
        final var second = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()))
                ;
        // Signed with trustedAnchorKey, the key the default anchor configuration below must accept
        // for this test to expect a chain.
        final var subordinateStatement = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", second.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"),
                mockResponse(trustedAnchorConfiguration()));
        // The anchor's fetch endpoint, keyed by the leaf's identifier, returns the subordinate
        // statement.
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId),
                mockResponse(subordinateStatement));

        try {
            // Asks for chains of the leaf that end at the named anchor and stay valid for the next
            // 300 seconds, which matches the statements' expiry.
            final var chain = trustChainCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")
            ));

            // With valid signatures throughout, one container holding one chain is expected.
            Assert.assertNotNull(chain);
            Assert.assertEquals(chain.size(), 1);
            Assert.assertNotNull(chain.get(0).getTrustChains());
            Assert.assertEquals(chain.get(0).getTrustChains().size(), 1);
        }
        catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * Same statements as the valid case, but the anchor configuration is built with anchorKey as
     * its signing key and as its only published key. The subordinate statement is still signed
     * with trustedAnchorKey.
     */
    @Test
    public void testTrustAnchorConfigurationSignatureWithUntrustedKey() throws MetadataCacheException,
            UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var first = new JWTClaimsSet.Builder()
                .issuer(entityId)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()))
                .claim("authority_hints", List.of("https://trust-anchor.federation.local"))
                ;
        final var entityConfiguration = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, leafKey,
                "entity-statement+jwt", first.build()).serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        final var second = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()))
                ;
        final var subordinateStatement = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", second.build()).serialize();
        // The three-argument helper supplies the signing key and the jwks for the anchor
        // configuration; the two leading nulls are left at whatever the helper does with them.
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"),
                mockResponse(trustedAnchorConfiguration(null, null, anchorKey, new JWKSet(anchorKey))));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId),
                mockResponse(subordinateStatement));

        try {
            // Both underlying caches are cleared again right before the lookup, so nothing fetched
            // while the test set up its responses is reused.
            entityConfigurationCache.clearAll();
            subordinateStatementCache.clearAll();
            final var chain = trustChainCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")
            ));

            // The lookup still returns one container, but it holds zero chains: the mismatched
            // anchor keys drop the chain rather than making get throw.
            Assert.assertNotNull(chain);
            Assert.assertEquals(chain.size(), 1);
            Assert.assertNotNull(chain.get(0).getTrustChains());
            Assert.assertEquals(chain.get(0).getTrustChains().size(), 0);
            // Clearing after the assertions leaves the underlying caches empty for whatever runs
            // next.
            entityConfigurationCache.clearAll();
            subordinateStatementCache.clearAll();
        }
        catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * Here the roles swap: the anchor configuration is signed with trustedAnchorKey and publishes
     * both trustedAnchorKey and anchorKey, while the subordinate statement is signed with
     * anchorKey.
     */
    @Test
    public void testTrustAnchorSubordinateSignatureWithUntrustedKey() throws MetadataCacheException,
            UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var first = new JWTClaimsSet.Builder()
                .issuer(entityId)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()))
                .claim("authority_hints", List.of("https://trust-anchor.federation.local"))
                ;
        final var entityConfiguration = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, leafKey,
                "entity-statement+jwt", first.build()).serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        final var second = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()))
                ;
        // anchorKey signs the statement about the leaf; this is the only difference from the valid
        // case in how the statement is made.
        final var subordinateStatement = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, anchorKey,
                "entity-statement+jwt", second.build()).serialize();
        // The anchor's jwks lists both keys, yet the assertions below still expect no chain.
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"),
                mockResponse(trustedAnchorConfiguration(null, null, trustedAnchorKey,
                        new JWKSet(List.of(trustedAnchorKey, anchorKey)))));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId),
                mockResponse(subordinateStatement));

        try {
            entityConfigurationCache.clearAll();
            subordinateStatementCache.clearAll();
            final var chain = trustChainCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")
            ));

            Assert.assertNotNull(chain);
            Assert.assertEquals(chain.size(), 1);
            Assert.assertNotNull(chain.get(0).getTrustChains());
            // As in the configuration-signature case, a container comes back with zero chains
            // instead of an exception.
            Assert.assertEquals(chain.get(0).getTrustChains().size(), 0);
            entityConfigurationCache.clearAll();
            subordinateStatementCache.clearAll();
        }
        catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * The leaf names an intermediate, not the anchor, as its only authority hint, so the chain has
     * to pass through that intermediate's configuration and subordinate statement.
     */
    @Test
    public void testValidTrustChainResolved_intermediateWithBrokenAuthorityHint() throws MetadataCacheException,
            UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var first = new JWTClaimsSet.Builder()
                .issuer(entityId)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()))
                .claim("authority_hints", List.of("https://local-trusted-intermediate-authority.federation.local"))
                ;
        final var entityConfiguration = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, leafKey,
                "entity-statement+jwt", first.build()).serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        // The intermediate configuration publishes intermediateKey and trustedIntermediateKey and
        // is built by the helper with trustedIntermediateKey as its third argument.
        mapResponse(entityConfigurationUrl("https://local-trusted-intermediate-authority.federation.local"),
                mockResponse(
                        intermediateConfiguration(
                                "https://local-trusted-intermediate-authority.federation.local",
                                new JWKSet(List.of(intermediateKey, trustedIntermediateKey)),
                                trustedIntermediateKey)
                )
        );

        // Statement from the intermediate about the leaf, again vouching for leafKey.
        final var second = new JWTClaimsSet.Builder()
                .issuer("https://local-trusted-intermediate-authority.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()))
                ;
        // Signed with trustedIntermediateKey, one of the two keys the intermediate configuration
        // publishes.
        final var subordinateStatement = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedIntermediateKey,
                "entity-statement+jwt", second.build()).serialize();
        // The fetch endpoint is derived from the intermediate's identifier, not from the anchor's.
        mapResponse(subordinateStatementUrl(
                        "https://local-trusted-intermediate-authority.federation.local/fetch", entityId),
                mockResponse(subordinateStatement));

        // The anchor configuration is mapped, but no subordinate statement from the anchor about
        // the intermediate is mapped in this test.
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"),
                mockResponse(trustedAnchorConfiguration()));

        try {
            // Only the subject is given; there is no issuer or expiration criterion, so the cache
            // is not tied to a particular anchor or validity window here.
            final var chain = trustChainCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId)
            ));

            // One container with exactly one chain is expected despite the intermediate setup.
            Assert.assertNotNull(chain);
            Assert.assertEquals(chain.size(), 1);
            Assert.assertNotNull(chain.get(0).getTrustChains());
            Assert.assertEquals(chain.get(0).getTrustChains().size(), 1);
        }
        catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * Identical to the valid case except that the leaf configuration carries a crit claim listing
     * "default_crit".
     */
    @Test
    public void testValidTrustChainResolved_customFilterReturnsNull() throws MetadataCacheException,
            UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        // The crit claim is the single change from the leaf configuration in
        // testValidTrustChainResolved.
        final var first = new JWTClaimsSet.Builder()
                .issuer(entityId)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()))
                .claim("crit", List.of("default_crit"))
                .claim("authority_hints", List.of("https://trust-anchor.federation.local"))
                ;
        final var entityConfiguration = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, leafKey,
                "entity-statement+jwt", first.build()).serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        final var second = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()))
                ;
        // The anchor's statement is signed exactly as in the valid case, so any difference in
        // outcome comes from the crit claim alone.
        final var subordinateStatement = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", second.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"),
                mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId),
                mockResponse(subordinateStatement));

        try {
            // The same three criteria as the valid case are used.
            final var chain = trustChainCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")
            ));

            // The result list is non-null but empty: no container is returned at all, unlike the
            // key-mismatch tests, where one container holds zero chains.
            Assert.assertNotNull(chain);
            Assert.assertEquals(chain.size(), 0);
        }
        catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

}
