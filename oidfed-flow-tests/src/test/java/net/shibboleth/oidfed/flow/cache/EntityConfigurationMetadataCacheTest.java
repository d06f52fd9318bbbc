/*
 * Runs the entity-configuration metadata cache against HTTP fetches answered by the mocked
 * federation client, one response registered per entity configuration URL. Each test mints a fresh
 * entity ID and builds a claims set. It then signs, leaves unsigned or encrypts that set, maps the
 * resulting token to the ID's URL and looks the ID up in the cache. Two cases expect exactly one
 * container holding a parsed statement. Every other case goes through assertNoEntityConfiguration,
 * which needs an empty or statement-less result and exactly one fetch of that URL. The cache is
 * cleared before each test, so no lookup can be answered by an entry left over from an earlier
 * test.
 */
package net.shibboleth.oidfed.flow.cache;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.oidfed.flow.AbstractFederationFlowTest;
import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.cache.ResponseContainerExpirationCriterion;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests for the entity-configuration metadata cache, with HTTP fetches answered by the mocked
 * federation client. The valid case sets a baseline statement. Each negative case changes one
 * property of that baseline and expects the lookup to yield no statement while the URL was still
 * fetched.
 */
public class EntityConfigurationMetadataCacheTest extends AbstractFederationFlowTest {

    /**
     * Spring injects the bean registered under this qualifier. The class never constructs or
     * replaces it, so anything one test stores in it stays there until the next clearAll.
     */
    @Autowired
    @Qualifier("shibboleth.oidfed.EntityConfigurationMetadataCache")
    MetadataCache<EntityConfigurationContainer> entityConfigurationCache;

    /**
     * Passes the path string to the superclass unchanged. This class does not read it again.
     */
    protected EntityConfigurationMetadataCacheTest() {
        super("oidfed/entity-configuration");
    }

    @BeforeMethod
    public void resetEntityConfigurationCache() {
        // The cache is shared across test methods. Clearing it before each test keeps a statement
        // cached by one test from answering another test's lookup and hiding the fetch that the
        // helper verifies.
        entityConfigurationCache.clearAll();
    }

    /**
     * The accepted case, and the template for every other test. If this test fails, the empty
     * results of the negative tests no longer prove that the one changed property caused the
     * rejection.
     */
    @Test
    public void testValidEntityConfiguration() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        // A fresh entity ID per test keeps cache keys and mocked URL mappings from colliding
        // between tests.
        String entityId = uniqueClientId();
        // Baseline statement: iss and sub are both the entity ID, iat is now, and exp is 300
        // seconds later. jwks holds only leafKey's public parts, and metadata holds an empty
        // federation_entity object. Every negative test copies this and changes one item.
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // The signing key is leafKey, the same key published in jwks, so signature checks pass
        // against the self-published key set.
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        // The cache fetches from entityConfigurationUrl(entityId), so the mocked response must be
        // bound to exactly that URL.
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        // The try wraps only the lookup and its assertions. An exception thrown while building or
        // signing the token above propagates as a test error and does not reach Assert.fail.
        try {
            // The subject criterion selects the entity. The expiration criterion carries an
            // instant 300 seconds ahead, the same offset used for the baseline exp.
            List<EntityConfigurationContainer> result = entityConfigurationCache.get(
                    new CriteriaSet(new SubjectEntityIDCriterion(entityId),
                            new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300))));
            Assert.assertNotNull(result);
            // A size of 1 rules out the empty-list shape of rejection that the helper accepts.
            Assert.assertEquals(result.size(), 1);
            // The container can exist with a null statement, which is the helper's other rejection
            // shape. The assertNotNull that follows rules that shape out.
            EntityConfiguration statement = result.get(0).getStatement();
            Assert.assertNotNull(statement);
            // This Java assert runs only with -ea. The assertNotNull above is what actually guards
            // the dereference below.
            assert statement != null;
            // Baseline: with no extra claims in the statement, the custom-claims map holds no
            // "custom_claim".
            Assert.assertNull(statement.getParsedPayload().getCustomClaims().get("custom_claim"));
        }
        catch (MetadataCacheException e) {
            // A cache exception is reported as a test failure with its cause attached, rather than
            // as an error.
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * Same as the baseline, except that crit lists default_crit. testWithUnrecognizedCriticalClaim
     * lists subordinate_crit instead and expects rejection, so the two tests differ only in which
     * critical name is listed.
     */
    @Test
    public void testValidEntityConfiguration_customCriticalClaim() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("crit", List.of("default_crit"))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        // The response goes to the requested entity's own URL, as in the baseline, so the
        // critical-claim check is the only one in play.
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        try {
            // Same criteria as the baseline lookup. A single container with a statement is
            // expected even though crit is present.
            List<EntityConfigurationContainer> result = entityConfigurationCache.get(
                    new CriteriaSet(new SubjectEntityIDCriterion(entityId),
                            new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300))));
            Assert.assertNotNull(result);
            Assert.assertEquals(result.size(), 1);
            EntityConfiguration statement = result.get(0).getStatement();
            Assert.assertNotNull(statement);
            assert statement != null;
            Assert.assertEquals(statement.getParsedPayload().getCustomClaims().get("custom_claim"), "custom_value");
        }
        catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * Only the jwks differs from the baseline: toJSONObject(false) keeps the private key
     * parameters in the serialized set. A published key set holding private material is expected
     * to be rejected.
     */
    @Test
    public void testValidEntityConfiguration_privateJwks() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(false))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // The statement is still signed with leafKey, so its signature matches the public parts in
        // jwks. The rejection therefore has to come from what the key set contains, not from
        // signature verification.
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * Unsigned variant. The claims match the baseline exactly, so the missing signature is the
     * only thing that separates it from the accepted case.
     */
    @Test
    public void testUnsignedEntityConfiguration() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // PlainJWT carries no signature (alg "none"). An unsigned statement must never be
        // accepted.
        String entityConfiguration = new PlainJWT(builder.build()).serialize();
        // The cache receives a well-formed token that has a header and payload but an empty
        // signature part.
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * Encrypted variant. The inner token is the baseline statement, signed with leafKey and typed
     * entity-statement+jwt.
     */
    @Test
    public void testEncryptedEntityConfiguration() throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // Kept as a SignedJWT object rather than serialized, so the JWE Payload can be built from
        // it as a nested token.
        SignedJWT signedJwt = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build());


        // The valid signed statement is wrapped in a JWE, with cty "JWT" marking it as a nested
        // JWT. An encrypted response must be rejected even though its inner content would pass.
        JWEObject jwe = new JWEObject(
                new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
                        .contentType("JWT")
                        .build(),
                new Payload(signedJwt)
        );

        // encrypt throws the checked JOSEException, which the method does not declare, so the call
        // needs its own try.
        try {
            // It is encrypted to leafKey's public part, so the only difference from the valid case
            // is the encryption layer.
            jwe.encrypt(new RSAEncrypter(leafKey.toRSAKey()));
        } catch (JOSEException e) {
            // Failing here stops an encryption problem from surfacing later as a serialization
            // error, or from being mistaken for a rejection by the cache.
            Assert.fail("Encryption failed", e);
        }

        // The JWE compact serialization has five dot-separated parts, against the three of a JWS.
        // This string is what the mocked response returns.
        String entityConfiguration = jwe.serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * crit names subordinate_crit, which the statement does not carry as a claim. An unrecognised
     * critical name must reject the whole statement even though the signature and every other
     * claim match the baseline.
     */
    @Test
    public void testWithUnrecognizedCriticalClaim() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("crit", List.of("subordinate_crit"))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * crit lists jwks, a standard claim that is present and valid in this statement. Listing a
     * standard claim as critical is expected to cause rejection on its own.
     */
    @Test
    public void testWithStandardClaimAsCriticalClaim() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("crit", List.of("jwks"))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * Key mismatch. jwks still publishes only leafKey's public parts, but the statement is signed
     * with anchorKey.
     */
    @Test
    public void testSignatureWithNonMathchingKey() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // anchorKey is the only difference from the baseline. Checking the signature against the
        // self-published key set, which holds only leafKey, is expected to fail.
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, anchorKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * iss comes from a second uniqueClientId call, so it differs from both sub and the requested
     * entity. An entity configuration is expected to be issued by its own subject.
     */
    @Test
    public void testNonMatchingSubjectVsIssuer() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(uniqueClientId())
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    @Test
    public void testValidClaims_nonMatchingSubject() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        // A second fresh ID that gets no URL mapping of its own. The statement naming it is served
        // from entityId's URL.
        String claimsEntityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(claimsEntityId)
                        .subject(claimsEntityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        // The URL belongs to entityId, but iss and sub both name claimsEntityId. A self-consistent
        // statement must still be rejected when its subject is not the entity that was requested.
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * Only the typ header changes: plain "jwt" instead of entity-statement+jwt. Claims, key and
     * signature are otherwise the baseline, so the rejection depends on the media type alone.
     */
    @Test
    public void testValidClaims_invalidTypeHeader() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // The third argument of signedJwt is the typ value; here it is the generic JWT type.
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * iat is not the baseline's current time. Both iat and exp are now plus 300 seconds, from
     * separate now() calls, so they agree to within milliseconds. The statement therefore claims
     * to be issued five minutes in the future, which must be rejected.
     */
    @Test
    public void testIssuedInFuture() throws MetadataCacheException, UnsupportedOperationException, IOException,
            URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now().plusSeconds(300)))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * sub is never set while iss is kept, so the subject is missing altogether rather than
     * mismatched as in testValidClaims_nonMatchingSubject.
     */
    @Test
    public void testMissingSub() throws MetadataCacheException, UnsupportedOperationException, IOException,
            URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * exp is now minus 300 seconds while iat is now, so the token expired five minutes before its
     * own issue time.
     */
    @Test
    public void testExpired() throws MetadataCacheException, UnsupportedOperationException, IOException,
            URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().minusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();

        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * jwks is left out entirely. Without a self-published key set there is nothing to check the
     * signature against, and the statement must be rejected.
     */
    @Test
    public void testMissingJwks() throws MetadataCacheException, UnsupportedOperationException, IOException,
            URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * jwks is present but holds a federation_entity map instead of a key set with a keys array. It
     * is well-formed JSON of the wrong shape.
     */
    @Test
    public void testInvalidJwksClaim() throws MetadataCacheException, UnsupportedOperationException, IOException,
            URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", Map.of("federation_entity", Collections.emptyMap()))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * Header variant. The claims match the baseline, and the header is built by hand only so that
     * a custom parameter can be added to it.
     */
    @Test
    public void testValidClaims_forbiddenHeader_trustChain() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // trust_chain is a JWS header parameter that must not appear on an entity configuration.
        // Its presence alone causes rejection.
        JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(new JOSEObjectType("entity-statement+jwt"))
                .keyID(leafKey.getKeyID())
                .customParam("trust_chain", "forbidden")
                .build();
        // This signedJwt overload takes the prepared header instead of a typ string. The header's
        // typ matches the baseline, and its kid names leafKey, the signing key.
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, header, builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * Same as the trust_chain case, with peer_trust_chain as the custom header parameter, so each
     * forbidden header parameter is checked on its own.
     */
    @Test
    public void testValidClaims_forbiddenHeader_peerTrustChain() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // Apart from the parameter name, this header is built exactly like the one in the
        // trust_chain test.
        JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(new JOSEObjectType("entity-statement+jwt"))
                .keyID(leafKey.getKeyID())
                .customParam("peer_trust_chain", "forbidden")
                .build();
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, header, builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * authority_hints is present but empty. An empty array is expected to be rejected, while
     * leaving the claim out, as the baseline does, is accepted.
     */
    @Test
    public void testEmptyAuthorityHintsClaim() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("authority_hints", CollectionSupport.emptyList())
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * Same pattern as the authority_hints case: the baseline omits trust_anchor_hints and is
     * accepted, but an explicitly empty array here must be rejected.
     */
    @Test
    public void testEmptyTrustAnchorHintsClaim() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("trust_anchor_hints", CollectionSupport.emptyList())
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * metadata keeps the federation_entity key but maps it to null, where the baseline has an
     * empty object.
     */
    @Test
    public void testNullFederationEntityMetadata() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();

        Map<String, Object> metadata = new HashMap<>();
        // HashMap is used because Map.of throws NullPointerException on null values. Here
        // federation_entity is an explicit JSON null, not a missing key.
        metadata.put("federation_entity", null);

        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", metadata);
        // jwks and signature follow the baseline, so the null metadata value is the only defect.
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * Unlike the previous test, federation_entity keeps the baseline's empty object. Only the
     * extra custom_type entry is null.
     */
    @Test
    public void testNullCustomMetadata() throws MetadataCacheException, UnsupportedOperationException,
            IOException, URISyntaxException {
        String entityId = uniqueClientId();

        // A HashMap again, because custom_type is given a null value and Map.of would refuse it.
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("federation_entity", Collections.emptyMap());
        // A null value under any metadata type, not only federation_entity, invalidates the
        // statement.
        metadata.put("custom_type", null);

        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("metadata", metadata);
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * No claims are built at all. This case is about the shape of the response, not the content of
     * a statement.
     */
    @Test
    public void testNullResponse() throws MetadataCacheException, UnsupportedOperationException, IOException,
            URISyntaxException {
        String entityId = uniqueClientId();

        // The URL is mapped to a null response. The cache must still attempt the fetch and yield
        // no statement instead of failing.
        mapResponse(entityConfigurationUrl(entityId), null);
        assertNoEntityConfiguration(entityId);
    }

    @Test
    public void testExceptionResponse() throws MetadataCacheException, UnsupportedOperationException, IOException,
            URISyntaxException {
        // Only an entity ID is needed, because the stub below never produces a response body.
        String entityId = uniqueClientId();

        // The client throws IOException for this entity's URL. The helper fails on
        // MetadataCacheException, so the cache must turn a transport failure into an empty result
        // rather than propagate it.
        Mockito.when(federationHttpClient
                .executeOpen(Mockito.any(), Mockito.argThat(
                        new RequestUriMatcher(entityConfigurationUrl(entityId))),
                        Mockito.any())).thenThrow(IOException.class);

        // Mockito records an invocation even when its stub throws, so the helper's check for
        // exactly one call still holds for this failed fetch.
        assertNoEntityConfiguration(entityId);
    }

    /**
     * Trust mark case. The outer statement matches the baseline except for a trust_marks array
     * with one entry.
     */
    @Test
    public void testInvalidtTrustMark_nonMatchingType() throws MetadataCacheException, UnsupportedOperationException, IOException,
            URISyntaxException {
        String entityId = uniqueClientId();

        // The trust mark itself is signed with trustMarkIssuerKey, names entityId as subject and
        // expires 300 seconds from now. Apart from the type mismatch below, it is built to be
        // valid.
        final String trustMarkType = "https://example.org/email-allowing-trust-mark";
        // The trust mark JWT is issued for trustMarkType, but its entry declares a different
        // trust_mark_type. The mismatch between the declared and embedded type must be rejected.
        String trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local", entityId, trustMarkType, Instant.now().plusSeconds(300)).serialize();

        // trust_marks is a list with one object that pairs the declared trust_mark_type with the
        // serialized trust_mark JWT.
        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("trust_marks", List.of(
                                Map.of("trust_mark_type", "https://example.org/non-matching-type", "trust_mark", trustMark)))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * trust_mark_issuers is given as a JSON array of issuer strings. The test expects this shape
     * of the claim to be rejected.
     */
    @Test
    public void testInvalidtTrustMarkIssuers_invalidFormat() throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        String entityId = uniqueClientId();

        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("trust_mark_issuers", List.of("https://trust-mark-issuer.federation.local"))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * trust_mark_owners maps a trust mark type to an owner object holding sub and jwks. The three
     * owner tests each break one field of that object.
     */
    @Test
    public void testInvalidtTrustMarkOwners_invalidJwks() throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        String entityId = uniqueClientId();

        final String trustMarkType = "https://example.org/email-allowing-trust-mark";
        // A HashMap lets the owner fields be added one at a time, so the next two tests can each
        // leave one out.
        Map<String, Object> trustMarkOwner = new HashMap<>();
        trustMarkOwner.put("sub", "https://trust-mark-issuer.federation.local");
        // An empty jwks object for a trust mark owner has no "keys" array and is rejected.
        trustMarkOwner.put("jwks", Collections.emptyMap());

        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("trust_mark_owners", Map.of(trustMarkType, trustMarkOwner))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * Owner object with sub only. The outer statement is otherwise the baseline plus
     * trust_mark_owners.
     */
    @Test
    public void testInvalidtTrustMarkOwners_missingJwks() throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        String entityId = uniqueClientId();

        final String trustMarkType = "https://example.org/email-allowing-trust-mark";
        Map<String, Object> trustMarkOwner = new HashMap<>();
        // A trust mark owner without jwks is rejected.
        trustMarkOwner.put("sub", "https://trust-mark-issuer.federation.local");

        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("trust_mark_owners", Map.of(trustMarkType, trustMarkOwner))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    @Test
    public void testInvalidtTrustMarkOwners_missingSub() throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        String entityId = uniqueClientId();

        final String trustMarkType = "https://example.org/email-allowing-trust-mark";
        // The owner's jwks here is leafKey's public set, the same shape as the statement's own
        // jwks, so the missing sub is the only defect.
        Map<String, Object> trustMarkOwner = new HashMap<>();
        // A trust mark owner with valid keys but no sub is rejected.
        trustMarkOwner.put("jwks", new JWKSet(leafKey).toJSONObject(true));

        JWTClaimsSet.Builder builder =
                new JWTClaimsSet.Builder()
                        .issuer(entityId)
                        .subject(entityId)
                        .issueTime(Date.from(Instant.now()))
                        .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                        .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                        .claim("trust_mark_owners", Map.of(trustMarkType, trustMarkOwner))
                        .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        String entityConfiguration = FederationJwtSupport
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                .serialize();
        mapResponse(entityConfigurationUrl(entityId), mockResponse(entityConfiguration));

        assertNoEntityConfiguration(entityId);
    }

    /**
     * Looks up the entity and asserts that no statement was accepted, and that its configuration
     * URL was fetched exactly once. A MetadataCacheException is treated as a failure, so
     * rejections must show up as empty results.
     */
    protected void assertNoEntityConfiguration(final String entityId) throws IOException {
        // The method declares IOException because the verify call below invokes executeOpen on the
        // mock, and that signature throws it. In verify mode the call records a check and does not
        // run a request.
        try {
            // The criteria match those of the accepted tests, so each negative test differs from
            // the baseline only in what the mocked response returns.
            List<EntityConfigurationContainer> result = entityConfigurationCache.get(
                    new CriteriaSet(new SubjectEntityIDCriterion(entityId),
                            new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300))));
            // A null list fails even when the statement was rightly rejected. The cache is
            // expected to return a list in every case.
            Assert.assertNotNull(result);
            // A rejected statement may show up either as an empty list or as a container whose
            // statement is null. Both count as "no configuration", so the check must accept either
            // shape.
            Assert.assertTrue(result.size() == 0 || result.get(0).getStatement() == null);
            // Mockito.verify defaults to exactly one call. This proves the cache really fetched
            // this entity's URL once, so the rejection came from checking the response and not
            // from skipping the fetch or from an earlier cache entry.
            Mockito.verify(federationHttpClient)
                    .executeOpen(Mockito.any(), Mockito.argThat(
                            new RequestUriMatcher(entityConfigurationUrl(entityId))), Mockito.any());
        }
        catch (MetadataCacheException e) {
            // Any MetadataCacheException fails the test with its cause attached. A cache that
            // throws on bad input instead of returning nothing does not pass.
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

}
