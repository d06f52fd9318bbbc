/*
 * Tests the trust chain utilities on real signed statements. A three-statement chain is built: the
 * leaf's self-signed configuration, the anchor's statement about the leaf, and the anchor's
 * self-signed configuration. The tests check deserialization, entity ID listing and
 * reserialization, refusal of chains that are short, out of order, wrongly linked or unparseable,
 * and parsing of single statements. They also check that trust mark expirations are capped at a
 * maximum duration.
 */
package net.shibboleth.oidfed.metadata.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.SubordinateStatement;
import net.shibboleth.oidfed.metadata.TrustMark;
import net.shibboleth.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.oidfed.metadata.impl.TrustMarkImpl;
import net.shibboleth.oidfed.metadata.jackson.JacksonTestingSupport;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.oidfed.testing.TestFederationCredentials;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.logic.ConstraintViolationException;

import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests of the trust chain utilities on real signed statements. */
public class EntityStatementHelperTest {

    private static final String LEAF = "https://rp.example.org";

    private static final String ANCHOR = "https://anchor.example.org";

    private final ObjectMapper mapper = JacksonTestingSupport.payloadObjectMapper();

    private final JWK leafKey = TestFederationCredentials.signingRSKey();

    private final JWK anchorKey = TestFederationCredentials.trustAnchorKey();

    /**
     * The subject's public key goes in jwks. Every statement also carries metadata_policy and crit
     * claims, so parsing is exercised on more than bare keys.
     */
    private String statement(final JWK signingKey, final String iss, final String sub, final JWK subjectKey) {
        final JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(iss).subject(sub).issueTime(new Date())
                .expirationTime(Date.from(Instant.now().plusSeconds(3600)))
                .claim("jwks", new JWKSet(subjectKey.toPublicJWK()).toJSONObject())
                .claim("metadata_policy", Map.of("openid_relying_party", Map.of("scope", Map.of("value", "openid"))))
                .claim("crit", List.of("metadata_policy_crit")).build();
        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, signingKey, claims).serialize();
    }

    private List<String> chain() {
        // Ordered leaf first, anchor last. The middle statement is issued by the anchor about the
        // leaf and carries the leaf's key.
        return List.of(statement(leafKey, LEAF, LEAF, leafKey), statement(anchorKey, ANCHOR, LEAF, leafKey),
                statement(anchorKey, ANCHOR, ANCHOR, anchorKey));
    }

    @Test
    public void deserializesSignedTrustChain() {
        final List<String> chain = chain();
        final List<EntityStatement<?>> result = EntityStatementHelper.deserializeTrustChain(chain, mapper);
        Assert.assertNotNull(result);
        Assert.assertTrue(result.get(0) instanceof EntityConfiguration);
        Assert.assertTrue(result.get(1) instanceof SubordinateStatement);
        Assert.assertTrue(result.get(2) instanceof EntityConfiguration);
        Assert.assertEquals(result.get(1).getIssuer(), ANCHOR);
        Assert.assertEquals(result.get(1).getParsedPayload().getJwks().getKeys().get(0).getKeyID(),
                leafKey.getKeyID());
        // Three statements give two IDs, because the anchor appears as the issuer of both of the
        // last two statements.
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result), List.of(LEAF, ANCHOR));
        // Reserializing gives back the original compact JWTs, joined by commas in chain order.
        Assert.assertEquals(EntityStatementHelper.getSerializedTrustChain(result), String.join(",", chain));
    }

    @Test
    public void refusesBrokenTrustChains() {
        final List<String> chain = chain();
        // Without the anchor's own configuration the chain is incomplete and gives null.
        Assert.assertNull(EntityStatementHelper.deserializeTrustChain(chain.subList(0, 2), mapper));
        // Swapping the first two statements breaks the ordering, so null.
        Assert.assertNull(EntityStatementHelper.deserializeTrustChain(
                List.of(chain.get(1), chain.get(0), chain.get(2)), mapper));
        // The middle statement's issuer no longer matches the last statement's subject, which
        // breaks the link.
        Assert.assertNull(EntityStatementHelper.deserializeTrustChain(
                List.of(chain.get(0), statement(anchorKey, "https://other.example.org", LEAF, leafKey), chain.get(2)),
                mapper));
        // An unparseable member makes the whole chain null rather than throwing, unlike
        // parseEntityStatement below.
        Assert.assertNull(EntityStatementHelper.deserializeTrustChain(List.of(chain.get(0), "not a JWT",
                chain.get(2)), mapper));
    }

    @Test
    public void parsesConfigurationOrSubordinateStatement() {
        // The first statement has iss equal to sub and parses as a configuration; the second has
        // differing iss and sub and parses as a subordinate statement.
        Assert.assertTrue(EntityStatementHelper.parseEntityStatement(chain().get(0), mapper)
                instanceof EntityConfiguration);
        Assert.assertTrue(EntityStatementHelper.parseEntityStatement(chain().get(1), mapper)
                instanceof SubordinateStatement);
        final SignedJWT noIssuer = FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, leafKey,
                new JWTClaimsSet.Builder().subject(LEAF).build());
        // A missing issuer throws instead of returning null.
        Assert.assertThrows(ConstraintViolationException.class,
                () -> EntityStatementHelper.parseEntityStatement(noIssuer.serialize(), mapper));
    }

    @Test
    public void implParseRefusesEmptySubject() {
        final SignedJWT noSubject = FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, leafKey,
                new JWTClaimsSet.Builder().issuer(LEAF).subject("").build());
        Assert.assertThrows(ConstraintViolationException.class,
                () -> EntityConfigurationImpl.parse(noSubject, mapper));
    }

    @Test
    public void capsTrustMarkExpirations() throws Exception {
        // Whole seconds, so the expected pair can equal the parsed exp exactly.
        final Instant soon = Instant.now().plusSeconds(60).truncatedTo(ChronoUnit.SECONDS);
        final TrustMark shortLived = TrustMarkImpl.parse(FederationJwtSupport.trustMark(JWSAlgorithm.RS256,
                anchorKey, ANCHOR, LEAF, "https://tm.example.org/short", soon), mapper);
        final TrustMark unlimited = TrustMarkImpl.parse(FederationJwtSupport.trustMark(JWSAlgorithm.RS256,
                anchorKey, ANCHOR, LEAF, "https://tm.example.org/long", null), mapper);
        final Instant before = Instant.now();
        // With a one-hour cap, the 60-second mark keeps its own expiration and the mark without
        // exp gets a time at least one hour after the call.
        final Map<String, List<Pair<String, Instant>>> result = EntityStatementHelper.parseExpirableTrustMarkIds(
                Map.of(LEAF, List.of(shortLived, unlimited)), Duration.ofHours(1));
        final List<Pair<String, Instant>> pairs = result.get(LEAF);
        Assert.assertEquals(pairs.get(0), new Pair<>("https://tm.example.org/short", soon));
        Assert.assertEquals(pairs.get(1).getFirst(), "https://tm.example.org/long");
        Assert.assertFalse(pairs.get(1).getSecond().isBefore(before.plus(Duration.ofHours(1))));
        // An empty input map gives null rather than an empty map.
        Assert.assertNull(EntityStatementHelper.parseExpirableTrustMarkIds(Map.of(), Duration.ofHours(1)));
    }
}
