/*
 * Exercises the subordinate statement cache end to end. Each test builds a statement as a JWT
 * claim set and signs or otherwise encodes it. It registers that statement and the issuer's entity
 * configuration as canned HTTP responses, then queries the cache by subject, issuer and expiration
 * criteria. Passing cases expect exactly one container holding a parsed statement. Failing cases
 * go through assertNoSubordinateStatement, which expects an empty list or a container without a
 * statement, and also verifies that the fetch request was made exactly once. Most negative tests
 * change a single element of the valid baseline, such as the signing key, the typ header, one
 * claim or one header parameter, so each expected rejection isolates one rule.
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
import net.shibboleth.oidfed.metadata.SubordinateStatement;
import net.shibboleth.oidfed.metadata.cache.IssuerEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.ResponseContainerExpirationCriterion;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.subordinate.SubordinateStatementContainer;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Cache integration tests for subordinate statements.
 * 
 * <p>This test currently tests the following criteria:
 * <ul>
 * <li> Subordinate statement signature validation</li>
 * <li> Entity statements that are either not signed, or encrypted instead of signed</li>
 * <li> The {@code sub} claim matching the client's subject</li>
 * <li> The {@code iat} claim is issued in the past</li>
 * <li> The {@code exp} claim is in the future</li>
 * <li> The {@code jwks} claim is an object and doesn't contain any private JWKs</li>
 * <li> The {@code crit} claim doesn't list a standard Entity Statement claim</li>
 * <li> Rejection of Entity Statements with an unrecognized critical claim</li>
 * <li> Validation of the {@code constraints} claim</li>
 * <li> Rejection of any {@code trust_marks}, {@code trust_mark_issuers}, or {@code trust_mark_owners} claims in the
 * Subordinate Statement</li>
 * </ul>
 * </p>
 */
public class SubordinateStatementMetadataCacheTest extends AbstractFederationFlowTest {

    /**
     * Cache under test, injected by Spring under its bean name. Every test queries it with a
     * CriteriaSet of subject, issuer and expiration criteria and reads back
     * SubordinateStatementContainer results.
     */
    @Autowired
    @Qualifier("shibboleth.oidfed.SubordinateEntityStatementMetadataCache")
    MetadataCache<SubordinateStatementContainer> subordinateStatementCache;

    /**
     * Hands oidfed/entity-configuration to the base test class. The keys, HTTP client mock and
     * response helpers used throughout are inherited rather than declared in this class.
     */
    protected SubordinateStatementMetadataCacheTest() {
        super("oidfed/entity-configuration");
    }

    /**
     * Runs before every test so containers cached by an earlier test never satisfy a lookup.
     * Without it a lookup could be answered from memory, no fetch would be issued, and the
     * single-call verify in assertNoSubordinateStatement would fail.
     */
    @BeforeMethod
    public void resetSubordinateStatementCache() {
        subordinateStatementCache.clearAll();
    }

    /**
     * Baseline positive case. A statement issued and signed by the trust anchor about a fresh
     * subject, with a public-only jwks and a five-minute lifetime, is expected back as a single
     * parsed container. The negative tests below copy this claim set and change one element.
     */
    @Test
    public void testValidSubordinateStatement()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        // The subject ID is used three times: as the sub claim, in the fetch URL whose response is
        // mapped, and in the SubjectEntityIDCriterion of the lookup. All three must agree for the
        // lookup to reach the mapped response.
        final String entityId = uniqueClientId();

        // iat is now and exp is now plus 300 seconds, so the statement is valid for five minutes
        // from creation. toJSONObject(true) keeps only public key parameters, so jwks carries the
        // leaf key's public part alone.
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // Signed RS256 with the trust anchor key, matching the iss claim, and typed
        // entity-statement+jwt. The signature and typ-header tests later alter exactly these two
        // properties.
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        // A MetadataCacheException is turned into a test failure with a message, so a thrown
        // exception counts as the cache failing to resolve the statement.
        try {
            // Queries by subject, by a ResponseContainerExpirationCriterion built from now plus
            // 300 seconds, and by the trust anchor as issuer. That issuer's fetch URL is the one
            // mapped above.
            final List<SubordinateStatementContainer> result = subordinateStatementCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")
            ));
            Assert.assertNotNull(result);
            // Exactly one container is expected for one subject and issuer pair.
            Assert.assertEquals(result.size(), 1);

            // A container can come back without a statement, which is how
            // assertNoSubordinateStatement recognises a rejection, so the statement itself is
            // checked for null.
            SubordinateStatement statement = result.get(0).getStatement();
            Assert.assertNotNull(statement);
            assert statement != null;  // Satisfies null analysis
            // The claim set holds no custom_so_claim, so the parsed payload's custom claims must
            // not report one. Compare the critical-claim test, which expects the claim to be
            // present.
            Assert.assertNull(statement.getParsedPayload().getCustomClaims().get("custom_so_claim"));
        } catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * Positive case where an intermediate, not the trust anchor, issues the statement. The
     * intermediate's own entity configuration advertises a fetch endpoint that lists
     * private_key_jwt authentication with ES512.
     */
    @Test
    public void testValidSubordinateStatement_clientAuthentication()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();
        // The intermediate ID serves as the issuer of the subordinate statement, as both iss and
        // sub of its own configuration, and as the base of its fetch endpoint URL.
        final String intermediateId = uniqueIntermediateId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer(intermediateId)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // Signed with the intermediate key, the same key published in the jwks of the intermediate
        // configuration below, so the signature can be checked against that configuration.
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, intermediateKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // This self-issued configuration (iss equals sub) places the fetch endpoint at
        // intermediateId plus /fetch. It lists private_key_jwt as the only auth method and ES512
        // as the only signing algorithm for it.
        final JWTClaimsSet.Builder ecBuilder = new JWTClaimsSet.Builder().issuer(intermediateId)
                .subject(intermediateId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(intermediateKey).toJSONObject(true))
                .claim("metadata",
                        Map.of("federation_entity", Map.of(
                                "federation_fetch_endpoint", intermediateId + "/fetch",
                                "federation_fetch_endpoint_auth_methods", List.of("private_key_jwt"),
                                "endpoint_auth_signing_alg_values_supported", List.of("ES512")
                        )));
        // Built through FederationJwtSupport.entityStatement with RS256 and the intermediate key,
        // whereas the subordinate statement uses signedJwt with an explicit typ string.
        final SignedJWT intermediateConfiguration = FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, intermediateKey, ecBuilder.build());

        // Intermediate Configuration
        mapResponse(entityConfigurationUrl(intermediateId), mockResponse(intermediateConfiguration.serialize()));
        // Subordinate Statement
        mapResponse(intermediateId + "/fetch", mockResponse(subordinateStatement));

        // Here the statement response is mapped on the bare endpoint URL, not the
        // subordinateStatementUrl form with the subject that the other tests use. The lookup
        // reaches it through the issuer criterion naming the intermediate.
        try {
            final List<SubordinateStatementContainer> result = subordinateStatementCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion(intermediateId)
            ));
            Assert.assertNotNull(result);
            // One container expected, as in the baseline, even though the issuer is the
            // intermediate.
            Assert.assertEquals(result.size(), 1);

            SubordinateStatement statement = result.get(0).getStatement();
            Assert.assertNotNull(statement);
            assert statement != null;  // Satisfies null analysis
            Assert.assertNull(statement.getParsedPayload().getCustomClaims().get("custom_so_claim"));
        } catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * Lists subordinate_crit in the crit claim while the claim set carries no claim of that name,
     * and the statement is still expected to be accepted. In testWithUnrecognizedCriticalClaim
     * only the listed name, default_crit, differs.
     */
    @Test
    public void testValidSubordinateStatement_customCriticalClaim() throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("crit", List.of("subordinate_crit"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        try {
            final List<SubordinateStatementContainer> result = subordinateStatementCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")
            ));
            Assert.assertNotNull(result);
            Assert.assertEquals(result.size(), 1);

            SubordinateStatement statement = result.get(0).getStatement();
            Assert.assertNotNull(statement);
            assert statement != null;  // Satisfies null analysis
            // Unlike the other positive tests, this one expects custom_so_claim to be present with
            // value custom_so_value, although the claim set above never sets it. The only input
            // difference from the baseline is the crit entry.
            Assert.assertEquals(statement.getParsedPayload().getCustomClaims().get("custom_so_claim"), "custom_so_value");
        } catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * Rejection is expected. toJSONObject(false) keeps private key parameters, so if leafKey holds
     * its private part the jwks claim exposes it, which the class-level rules bar from a
     * subordinate statement.
     */
    @Test
    public void testValidSubordinateStatement_privateJwks() throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(false))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * A PlainJWT has alg none and no signature, so this otherwise valid claim set must not be
     * accepted. The fetch is still expected to happen once.
     */
    @Test
    public void testUnsignedSubordinateStatement() throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // The serialised form ends in an empty signature part, so there is nothing for the cache
        // to verify.
        final String subordinateStatement = new PlainJWT(builder.build())
                .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Covers an encrypted rather than signed statement. The inner JWT is signed, but it reaches
     * the cache only inside a JWE, so the top-level response is not a JWS and is expected to be
     * refused.
     */
    @Test
    public void testEncryptedSubordinateStatement() throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // Signed with the leaf key rather than the trust anchor key before being wrapped in the
        // JWE.
        final SignedJWT signedJwt = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build());

        // RSA-OAEP-256 wraps the content key and A256GCM encrypts the payload. Setting cty to JWT
        // marks the payload as a nested JWT, following the JOSE nesting convention.
        final JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).contentType("JWT").build(), new Payload(signedJwt));
        // An encryption error fails the test immediately, so any later assertion failure can only
        // come from how the cache handles the response.
        try {
            // Encrypts to the leaf key viewed as an RSA key; the RSAEncrypter uses its public
            // part.
            jwe.encrypt(new RSAEncrypter(leafKey.toRSAKey()));
        } catch (JOSEException e) {
            Assert.fail("Encryption failed", e);
        }
        // Compact JWE serialisation has five dot-separated parts, whereas a JWS has three.
        final String subordinateStatement = jwe.serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * crit names default_crit, which the claim set doesn't carry. Unlike subordinate_crit in the
     * positive critical-claim test, this name is expected to make the statement unacceptable.
     */
    @Test
    public void testWithUnrecognizedCriticalClaim()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("crit", List.of("default_crit"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * crit lists jwks, a standard entity statement claim. The class rules forbid naming standard
     * claims as critical, so rejection is expected even though the jwks claim itself is well
     * formed.
     */
    @Test
    public void testWithStandardClaimAsCriticalClaim()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("crit", List.of("jwks"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Everything matches the baseline except the signer. The leaf key signs a statement whose iss
     * is the trust anchor, so verification against the trust anchor's keys is expected to fail.
     */
    @Test
    public void testSignatureWithNonMathchingKey()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * sub is a second fresh ID, while the fetch URL and the lookup use entityId. The returned
     * statement therefore describes a different entity from the one requested and must not be
     * accepted for it.
     */
    @Test
    public void testValidClaims_nonMatchingSubject()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();
        // Used only as the sub claim, so it differs from the entityId that the URL and the
        // criteria use.
        final String claimsEntityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(claimsEntityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * The only change is the typ header, jwt instead of entity-statement+jwt, and the test expects
     * the cache to refuse the statement.
     */
    @Test
    public void testValidClaims_invalidTypeHeader()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Builds the JWS header by hand to add a trust_chain parameter. typ matches the baseline and
     * kid names the trust anchor key, so the extra header parameter is the only difference the
     * expected rejection can rest on.
     */
    @Test
    public void testValidClaims_forbiddenHeader_trustChain()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // keyID ties the signature to the trust anchor key by its identifier, as a header that
        // signedJwt builds from a typ string would need for verification to find the key.
        final JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(new JOSEObjectType("entity-statement+jwt"))
                .keyID(trustedAnchorKey.getKeyID())
                .customParam("trust_chain", "forbidden")
                .build();
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, header, builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Same construction as the trust_chain test, but with a peer_trust_chain header parameter. Its
     * presence alone is expected to keep the statement out.
     */
    @Test
    public void testValidClaims_forbiddenHeader_peerTrustChain()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(new JOSEObjectType("entity-statement+jwt"))
                .keyID(trustedAnchorKey.getKeyID())
                .customParam("peer_trust_chain", "forbidden")
                .build();
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, header, builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * iat and exp are both now plus 300 seconds, so exp is still in the future. Only the issue
     * time lying ahead of the clock can make this statement unacceptable.
     */
    @Test
    public void testIssuedInFuture()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now().plusSeconds(300)))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * The builder never calls subject, so the claim set has no sub and there is nothing to match
     * the lookup's subject against.
     */
    @Test
    public void testMissingSub()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * exp is now minus 300 seconds while iat is now, so the statement expired five minutes before
     * it was issued. The lookup is expected to yield no statement.
     */
    @Test
    public void testExpired()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().minusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * No jwks claim at all; the statement is otherwise the baseline.
     */
    @Test
    public void testMissingJwks()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * max_path_length is the string non_integer where an integer is expected; testValidConstraints
     * uses 5.
     */
    @Test
    public void testInvalidConstraints_maxPathLength()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("constraints", Map.of("max_path_length", "non_integer"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * naming_constraints is a string rather than an object; in testValidConstraints it is a map
     * holding a permitted list.
     */
    @Test
    public void testInvalidConstraints_namingConstraint()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("constraints", Map.of("naming_constraints", "not_map"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * naming_constraints is an object, but its only member, unrecognized, is not the permitted
     * member the valid test uses. An unknown member is expected to invalidate the whole statement.
     */
    @Test
    public void testInvalidConstraints_namingConstraint_unrecognizedMember()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("constraints", Map.of("naming_constraints", Map.of("unrecognized", List.of("value"))))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * allowed_entity_types is a string rather than a list like the one-element
     * openid_relying_party list in testValidConstraints.
     */
    @Test
    public void testInvalidConstraints_allowedEntityTypes()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("constraints", Map.of("allowed_entity_types", "not_list"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Positive counterpart to the constraints tests. Each of the three members has the shape the
     * negative tests break, and the statement is expected back intact.
     */
    @Test
    public void testValidConstraints()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        // Mutable map holding max_path_length 5, an allowed_entity_types list with one type, and
        // naming_constraints permitting .example.com.
        final Map<String, Object> constraints = new HashMap<>();
        constraints.put("max_path_length", 5);
        constraints.put("allowed_entity_types", List.of("openid_relying_party"));
        constraints.put("naming_constraints", Map.of("permitted", List.of(".example.com")));
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("constraints", constraints)
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        try {
            final List<SubordinateStatementContainer> result = subordinateStatementCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")
            ));
            Assert.assertNotNull(result);
            // One container expected, showing that well-formed constraints do not block
            // acceptance.
            Assert.assertEquals(result.size(), 1);

            SubordinateStatement statement = result.get(0).getStatement();
            Assert.assertNotNull(statement);
            assert statement != null;  // Satisfies null analysis
            // Same custom-claim check as the baseline: valid constraints must not introduce
            // custom_so_claim.
            Assert.assertNull(statement.getParsedPayload().getCustomClaims().get("custom_so_claim"));
        } catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * The trust mark is a signed JWT from the trust mark issuer about entityId, valid for 300
     * seconds. Rejection therefore rests on trust_marks appearing in a subordinate statement at
     * all, not on a malformed mark.
     */
    @Test
    public void testForbiddenClaim_trustMark()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        // Arguments are the algorithm, the trust mark issuer key, the issuer ID, the subject, the
        // trust mark type and the expiry. The type string matches the trust_mark_type entry placed
        // in the claim below.
        final String trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey, "https://trust-mark-issuer.federation.local", entityId,
                "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300)).serialize();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("trust_marks", List.of(Map.of(
                        "trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark
                )))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * trust_mark_issuers names one issuer. Like trust_marks, it is a claim the class rules bar
     * from subordinate statements, so rejection is expected.
     */
    @Test
    public void testForbiddenClaim_trustMarkIssuers()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("trust_mark_issuers", List.of("https://trust-mark-issuer.federation.local"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * trust_mark_owners maps the trust mark type to an owner object with sub and a public-only
     * jwks. Because the value is well formed, the only thing under test is the rule that the claim
     * may not appear here.
     */
    @Test
    public void testForbiddenClaim_trustMarkOwners()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final Map<String, Object> trustMarkOwner = new HashMap<>();
        trustMarkOwner.put("sub", "https://trust-mark-issuer.federation.local");
        trustMarkOwner.put("jwks", new JWKSet(leafKey).toJSONObject(true));
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("trust_mark_owners", Map.of(
                        "https://example.org/email-allowing-trust-mark", trustMarkOwner
                ))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * jwks is an object, but it holds a federation_entity member instead of a keys array, so it is
     * not a JWK Set and is expected to be refused.
     */
    @Test
    public void testInvalidJwksClaim()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", Map.of("federation_entity", Collections.emptyMap()))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final String subordinateStatement =
                FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, "entity-statement+jwt", builder.build())
                        .serialize();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Subordinate Statement
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Only the trust anchor configuration is mapped; no response is registered for the fetch URL.
     * The test still expects one fetch call and no statement, and it also expects no
     * MetadataCacheException, because the helper fails the test on that exception.
     */
    @Test
    public void testNullResponse()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));

        // Reaches the helper with nothing mapped for the fetch URL, so the empty outcome and the
        // fetch verification both apply.
        assertNoSubordinateStatement(entityId);
    }

    /**
     * The fetch itself fails with an I/O error. The cache is expected to absorb the error and
     * return no statement rather than propagate a MetadataCacheException.
     */
    @Test
    public void testExceptionResponse()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {

        final String entityId = uniqueClientId();

        // Trust Anchor Configuration
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // Stubs the HTTP client so that the request matched by a RequestUriMatcher on the
        // subordinate fetch URL throws IOException. The host and context arguments match anything.
        Mockito.when(federationHttpClient.executeOpen(
                ArgumentMatchers.any(),
                ArgumentMatchers.argThat(new RequestUriMatcher(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId))),
                ArgumentMatchers.any()
        )).thenThrow(IOException.class);

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Shared check for every negative case. It runs the same lookup as the positive tests, always
     * with the trust anchor as issuer, and passes when the list is empty or its first container
     * has no statement. It then verifies that the fetch URL was requested, so a pass shows the
     * cache fetched and refused the statement rather than never asking.
     */
    protected void assertNoSubordinateStatement(final String entityId)
            throws IOException {
        try {
            // Calling get is what drives the fetch, so the verify below must come after this call.
            final List<SubordinateStatementContainer> result = subordinateStatementCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")
            ));
            Assert.assertNotNull(result);
            // The || short-circuits, so get(0) runs only when the list is non-empty. An empty list
            // and a statement-less container both count as no statement.
            Assert.assertTrue(result.size() == 0 || result.get(0).getStatement() == null);
            // Mockito.verify without a mode means times(1), so exactly one matching executeOpen
            // call is required. No fetch, or a second fetch of the same URL, fails the test.
            Mockito.verify(federationHttpClient).executeOpen(
                    ArgumentMatchers.any(),
                    ArgumentMatchers.argThat(new RequestUriMatcher(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId))),
                    ArgumentMatchers.any()
            );
        } catch (MetadataCacheException e) {
            // A rejection signalled by throwing counts as a failure here; negative inputs must
            // come back as an empty result instead.
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

}
