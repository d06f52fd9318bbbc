/*
 * Runs the resolve-entity web flow end to end against mocked federation peers and checks what the
 * flow commits as its outbound message. Each test prepares the shared mock servlet request as a
 * GET query string or a POST form, registers canned HTTP responses for entity configurations,
 * subordinate statements or trust mark endpoints, then launches a fresh flow execution. Success
 * cases unwrap a ResolveEntityResponse and inspect its signed resolve-response+jwt token. Error
 * cases assert the OAuth error code and sometimes part of the description. Every check goes
 * through parseResponse, which requires the CommitResponse outcome and reads the message from the
 * profile request context.
 */
package net.shibboleth.oidfed.flow;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ErrorResponse;
import com.nimbusds.oauth2.sdk.Response;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minidev.json.JSONObject;
import net.shibboleth.oidfed.messaging.impl.ResolveEntityResponse;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.impl.SubordinateStatementImpl;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.oidfed.testing.FederationMetadataPolicyTestingSupport;
import net.shibboleth.shared.collection.CollectionSupport;

import org.apache.commons.codec.binary.Base64;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.storage.StorageService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Binds the inherited flow-test machinery to the resolve-entity flow. Tests reuse the inherited
 * request, externalContext and flowExecutor, so each one sets the HTTP method and its parameters
 * itself before calling launchExecution.
 */
public class ResolveEntityFlowTest extends AbstractFederationFlowTest {
    /**
     * Passed both to the base constructor and to every launchExecution call, so the two must name
     * the same flow.
     */
    public static final String FLOW_ID = "oidfed/resolve-entity";

    @Autowired
    @Qualifier("shibboleth.StorageService")
    StorageService storageService;

    public ResolveEntityFlowTest() {
        super(FLOW_ID);
    }

    @Test
    public void testPostWithoutAuthentication() throws Exception {
        // The form carries only the three resolve parameters, with no client assertion and no
        // Authorization header, and the flow answers invalid_request; the GET tests below send the
        // same parameters without credentials and are not rejected for that.
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sub", "mockClientId");
        requestParams.put("trust_anchor", "https://trust-anchor.federation.local");
        requestParams.put("entity_type", "openid_relying_party");

        setHttpFormRequest(request, "POST", requestParams);

        // A null input map launches the flow with no extra input, so everything it sees comes from
        // the mock request.
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        assertErrorCode(result, "invalid_request");
    }

    @Test
    public void testInvalidSubject() throws Exception {
        request.setMethod("GET");
        // No mock configuration is registered for mockClientId before launch, unlike the tests
        // that go on to resolve a subject, and the flow answers invalid_subject.
        request.setQueryString("sub=mockClientId&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_relying_party");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);
        assertErrorCode(result, "invalid_subject");
    }

    @Test
    public void testUntrustedAnchor() throws Exception {
        request.setMethod("GET");

        // A new identifier for each test keeps its mocked entity apart from the entities mapped by
        // other tests in the same run.
        final String clientId = uniqueClientId();

        rpConfigureMockHttpClient(clientId);

        // The subject is mocked normally, but trust_anchor is the bare value mockAnchors instead
        // of the anchor URL that the other tests use, which yields invalid_trust_anchor.
        request.setQueryString("sub=" + clientId + "&trust_anchor=mockAnchors&entity_type=openid_relying_party");

        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        assertErrorCode(result, "invalid_trust_anchor");
    }

    @Test
    public void testRPWithTrustedTrustAnchor() throws Exception {
        request.setMethod("GET");

        final String clientId = uniqueClientId();
        rpConfigureMockHttpClient(clientId);

        // then perform request
        request.setQueryString("sub=" + clientId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_relying_party");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        // parseSuccessResponse returns null for an error response, so on failure getJWT on the
        // next line throws rather than reporting an error code.
        var parsedResponse = parseSuccessResponse(result, ResolveEntityResponse.class);
        var response = parsedResponse.getJWT();

        // The typ header must be resolve-response+jwt and the subject must echo the requested sub,
        // which ties the token to this particular request.
        Assert.assertEquals(response.getHeader().getType(), new JOSEObjectType("resolve-response+jwt"));
        Assert.assertEquals(response.getJWTClaimsSet().getSubject(), clientId);
        Assert.assertNotNull(response.getJWTClaimsSet().getClaim("metadata"));
        // The resolved statement carries metadata but no authority_hints claim.
        Assert.assertNull(response.getJWTClaimsSet().getClaim("authority_hints"));
    }

    @Test
    public void testRPWithTrustedTrustAnchor_validTrustMark() throws Exception {
        request.setMethod("GET");

        final String clientId = uniqueClientId();
        // Builds an RS256 trust mark signed with trustMarkIssuerKey, issued by the trust mark
        // issuer for this clientId, with the email-allowing type, expiring 300 seconds from now,
        // and serialized to compact form for embedding.
        final String trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256,
                trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                clientId,
                "https://example.org/email-allowing-trust-mark",
                Instant.now().plusSeconds(300)
        ).serialize();
        // The RP metadata holds one redirect URI and a JWK set made from the public half of rpKey.
        var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));

        // The entity configuration is signed with leafKey and lists the trust mark as a single
        // object pairing trust_mark_type with the serialized trust_mark.
        var rpEntityConfiguration = rpEntityConfiguration(clientId, metadata, List.of(
                Map.of(
                        "trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark
                )
        ), leafKey);

        // This overload takes the prebuilt configuration. The try block then adds three more
        // mappings: the issuer's entity configuration, the anchor's fetch-endpoint subordinate
        // statement for the issuer with empty federation_entity metadata, and a status endpoint
        // that answers active with the trust-mark-status-response+jwt content type.
        rpConfigureMockHttpClient(clientId, rpEntityConfiguration);
        // mapResponse and mockResponse can throw checked exceptions, so a setup failure is turned
        // into an explicit test failure instead of an error escaping the test method.
        try {

            //fetch trust-mark issuer config
            mapResponse(entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(
                            trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")
                    ));
            //fetch subordinate statement for trust-mark issuer
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", "https://trust-mark-issuer.federation.local"),
                    mockResponse(
                            subordinateStatement(
                                    "https://trust-mark-issuer.federation.local",
                                    Map.of(
                                            "federation_entity", CollectionSupport.emptyMap()
                                    ),
                                    trustMarkIssuerKey
                            )
                    ));
            // fetch trust mark status from trust mark issuer
            mapResponse("https://trust-mark-issuer.federation.local/status",
                    mockResponse(
                            200,
                            "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse(
                                    "https://trust-mark-issuer.federation.local",
                                    trustMark,
                                    "active",
                                    trustMarkIssuerKey
                            )
                    ));
        } catch (UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        // then perform request
        request.setQueryString("sub=" + clientId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_relying_party");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        var parsedResponse = parseSuccessResponse(result, ResolveEntityResponse.class);
        var response = parsedResponse.getJWT();

        Assert.assertEquals(response.getHeader().getType(), new JOSEObjectType("resolve-response+jwt"));
        Assert.assertEquals(response.getJWTClaimsSet().getSubject(), clientId);
        Assert.assertNotNull(response.getJWTClaimsSet().getClaim("metadata"));
        Assert.assertNull(response.getJWTClaimsSet().getClaim("authority_hints"));

        // The response's trust_marks claim is a JSON object keyed by trust mark type, not the list
        // form used in the entity configuration.
        var trustMarks = response.getJWTClaimsSet().getJSONObjectClaim("trust_marks");
        Assert.assertNotNull(trustMarks, "Could not find trust marks for client " + clientId);
        // Exactly one entry is expected, and its value must be the same serialized trust mark
        // string that was placed in the entity configuration.
        Assert.assertEquals(trustMarks.size(), 1);
        Assert.assertEquals(trustMarks.get("https://example.org/email-allowing-trust-mark"), trustMark);

    }

    @Test
    public void testRPWithTrustedTrustAnchor_subordinateKeyNotMatchingEntityConfiguration() throws Exception {
        request.setMethod("GET");

        final String clientId = uniqueClientId();

        // Passes a freshly generated 2048-bit RSA JWK named mockNewLeafKey into the mock setup
        // instead of the default leaf key. The flow then fails to build a chain and reports
        // invalid_request.
        rpConfigureMockHttpClient(clientId, initializeNewJwk("RSA", 2048, "mockNewLeafKey"));

        request.setQueryString("sub=" + clientId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_relying_party");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        assertErrorCode(result, "invalid_request");
        // The description must contain NoTrustChainsResolved; the empty string is the assertion
        // message.
        assertErrorDescriptionContains(result, "NoTrustChainsResolved", "");


    }

    @Test
    public void testRPWithTrustedTrustAnchorInvalidMetadata() throws Exception {
        request.setMethod("GET");

        final String clientId = uniqueClientId();

        // The RP metadata replaces response_types with the plain string invalid instead of a list
        // of response types, and the flow rejects it as invalid_metadata.
        rpConfigureMockHttpClient(clientId, new JSONObject(Map.of(
                "response_types", "invalid"
        )));

        request.setQueryString("sub=" + clientId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_relying_party");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

       assertErrorCode(result, "invalid_metadata");
    }

    @Test
    public void testRPWithTrustedTrustAnchorScopeFilteredAgainstPolicy() throws Exception {
        request.setMethod("GET");

        final String clientId = uniqueClientId();

        // create client configuration
        var metadata = new OIDCClientMetadata();
        // Scope.parse splits on spaces, so the RP declares the two values openid and profile.
        metadata.setScope(Scope.parse("openid profile"));

        // create a subordinate statement containing the policy elements in `metadata_policy`
        var claimsSet = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))

                .claim("metadata", Map.of("openid_relying_party", metadata.toJSONObject()))
                .claim("metadata_policy", Map.of("openid_relying_party", Map.of("scope", Map.of("subset_of", List.of("profile", "info")))))
                .build();
        // Signed with trustedAnchorKey so that it reads as a statement issued by the trust anchor.
        var subordinateStatement = FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, trustedAnchorKey, claimsSet).serialize();

        try {
            // Three mappings make a one-hop chain: the RP's own entity configuration, the anchor's
            // entity configuration, and the anchor fetch endpoint answering for clientId with the
            // hand-built statement.
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId, metadata)));
            mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(
                    trustedAnchorConfiguration()
            ));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", clientId), mockResponse(
                    subordinateStatement
            ));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        // then perform request
        request.setQueryString("sub=" + clientId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_relying_party");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        var parsedResponse = parseSuccessResponse(result, ResolveEntityResponse.class);
        var response = parsedResponse.getJWT();

        Assert.assertEquals(response.getHeader().getType(), new JOSEObjectType("resolve-response+jwt"));
        Assert.assertEquals(response.getJWTClaimsSet().getSubject(), clientId);
        var resultMetadata = response.getJWTClaimsSet().getJSONObjectClaim("metadata");
        Assert.assertNotNull(resultMetadata);
        assert resultMetadata != null;
        @SuppressWarnings("unchecked")
        var rpMetadata = (Map<String, Object>) resultMetadata.get("openid_relying_party");
        String resultScope = (String) rpMetadata.get("scope");
        // subset_of keeps only the allowed values: {openid, profile} intersected with {profile,
        // info} leaves {profile}, so openid is dropped and the call still succeeds.
        Assert.assertEquals(resultScope, "profile");
        Assert.assertNull(response.getJWTClaimsSet().getClaim("authority_hints"));
    }

    @Test
    public void testRPWithTrustedTrustAnchorValidScopeAgainstPolicy() throws Exception {
        request.setMethod("GET");

        final String clientId = uniqueClientId();

        // create client configuration
        var metadata = new OIDCClientMetadata();
        metadata.setScope(Scope.parse("openid profile"));

        // create a subordinate statement containing the policy elements in `metadata_policy`
        var claimsSet = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", metadata.toJSONObject()))
                .claim("metadata_policy", Map.of("openid_relying_party", Map.of("scope", Map.of("subset_of", List.of("profile", "info", "openid")))))
                .build();
        var subordinateStatement = FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, trustedAnchorKey, claimsSet).serialize();

        try {
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId, metadata)));
            mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(
                    trustedAnchorConfiguration()
            ));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", clientId), mockResponse(
                    subordinateStatement
            ));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        // then perform request
        request.setQueryString("sub=" + clientId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_relying_party");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        var parsedResponse = parseSuccessResponse(result, ResolveEntityResponse.class);
        var response = parsedResponse.getJWT();

        Assert.assertEquals(response.getHeader().getType(), new JOSEObjectType("resolve-response+jwt"));
        Assert.assertEquals(response.getJWTClaimsSet().getSubject(), clientId);
        var resultMetadata = response.getJWTClaimsSet().getJSONObjectClaim("metadata");
        Assert.assertNotNull(resultMetadata);
        assert resultMetadata != null;
        @SuppressWarnings("unchecked")
        var rpMetadata = (Map<String, Object>) resultMetadata.get("openid_relying_party");
        String resultScope = (String) rpMetadata.get("scope");
        // The scope is expected back in its original order, openid profile, after passing the
        // policy.
        Assert.assertEquals(resultScope, "openid profile");
        Assert.assertNull(response.getJWTClaimsSet().getClaim("authority_hints"));
    }

    @Test
    public void testRPWithTrustedTrustAnchorInvalidScopeAgainstPolicy() throws Exception {
        request.setMethod("GET");

        final String clientId = uniqueClientId();

        // create client configuration
        var metadata = new OIDCClientMetadata();
        metadata.setScope(Scope.parse("openid profile"));

        // create a subordinate statement containing the policy elements in `metadata_policy`
        var claimsSet = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", metadata.toJSONObject()))
                .claim("metadata_policy", Map.of("openid_relying_party", Map.of("scope", Map.of("superset_of", List.of("info")))))
                .build();
        // superset_of requires the final scope to contain every listed value. The set {openid,
        // profile} lacks info, so applying the policy fails.
        var subordinateStatement = FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, trustedAnchorKey, claimsSet).serialize();

        try {
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId, metadata)));
            mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(
                    trustedAnchorConfiguration()
            ));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", clientId), mockResponse(
                    subordinateStatement
            ));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        // then perform request
        request.setQueryString("sub=" + clientId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_relying_party");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

       // A policy that the RP metadata cannot satisfy is reported as invalid_metadata rather than
       // as a chain or subject error.
       assertErrorCode(result, "invalid_metadata");
    }

    @Test
    public void testOPWithTrustedTrustAnchor() throws Exception {
        request.setMethod("GET");

        final String entityId = uniqueClientId();

        // Same path as the RP success test, but the entity is mocked as an OpenID provider and
        // entity_type asks for openid_provider.
        opConfigureMockHttpClient(entityId);

        // then perform request
        request.setQueryString("sub=" + entityId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_provider");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        var parsedResponse = parseSuccessResponse(result, ResolveEntityResponse.class);
        var response = parsedResponse.getJWT();

        Assert.assertEquals(response.getHeader().getType(), new JOSEObjectType("resolve-response+jwt"));
        Assert.assertEquals(response.getJWTClaimsSet().getSubject(), entityId);
        Assert.assertNotNull(response.getJWTClaimsSet().getClaim("metadata"));
        Assert.assertNull(response.getJWTClaimsSet().getClaim("authority_hints"));
    }

    @Test
    public void testOPWithTrustedTrustAnchorInvalidMetadata() throws Exception {
        request.setMethod("GET");

        final String entityId = uniqueClientId();

        // The provider metadata gives issuer as a two-element list instead of a single value, and
        // the flow answers invalid_metadata.
        opConfigureMockHttpClient(entityId, new JSONObject(Map.of(
                "issuer", List.of("unexpected", "values")
        )));

        request.setQueryString("sub=" + entityId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_provider");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        assertErrorCode(result, "invalid_metadata");
    }

    /**
     * Test to ensure empty lists and dicts are not taken as metadata policy crit
     */
    @Test
    public void testOPWithTrustedTrustAnchor_emptyMetadataPolicyCrit() throws Exception {
        request.setMethod("GET");

        final String entityId = uniqueClientId();

        // The subordinate statement has a metadata claim built from emptyOpMetadata and no
        // metadata_policy claim at all.
        var claimsSet = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))

                .claim("metadata", Map.of("openid_provider", emptyOpMetadata(entityId).toJSONObject()))
                .build();
        // The payloadObjectMapper must be set up before this test runs; the local copy with assert
        // narrows it to non-null for the parse call.
        final ObjectMapper objectMapper = payloadObjectMapper;
        assert objectMapper != null;
        final SignedJWT jwt = FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, trustedAnchorKey, claimsSet);
        assert jwt != null;
        // The signed JWT goes through SubordinateStatementImpl.parse before it is served, so the
        // mock returns the JWT held by the parsed statement rather than the raw builder output.
        final EntityStatement<?> subordinateStatement =
                SubordinateStatementImpl.parse(jwt, objectMapper);

        try {
            mapResponse(entityConfigurationUrl(entityId), mockResponse(opEntityConfiguration(entityId)));
            mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(
                    trustedAnchorConfiguration()
            ));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(
                    subordinateStatement.getJwt().serialize()
            ));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        // then perform request
        request.setQueryString("sub=" + entityId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_provider");
        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        var parsedResponse = parseSuccessResponse(result, ResolveEntityResponse.class);
        var response = parsedResponse.getJWT();

        Assert.assertEquals(response.getHeader().getType(), new JOSEObjectType("resolve-response+jwt"));
        Assert.assertEquals(response.getJWTClaimsSet().getSubject(), entityId);
        Assert.assertNotNull(response.getJWTClaimsSet().getClaim("metadata"));
        Assert.assertNull(response.getJWTClaimsSet().getClaim("authority_hints"));

    }

    @Test
    public void testRPWithTrustedTrustAnchor_jwtAuth_successWithLeafKey() throws Exception {
        request.setMethod("POST");

        final String requestingClientId = uniqueClientId();
        final String clientId = uniqueClientId();

        // Client assertion claims: iss and sub are both the requesting client, aud is a fixed
        // endpoint value, exp is 600 seconds ahead, and jti is a fresh identifier from
        // idGenerator.
        var claimsSet = new JWTClaimsSet.Builder()
                .issuer(requestingClientId)
                .subject(requestingClientId)
                .audience("https://op.example.org")
                .expirationTime(Date.from(Instant.now().plusSeconds(600)))
                .jwtID(idGenerator.generateIdentifier())
                .build();
        // Signed with the private half of leafKey. The matching failure test signs the same claims
        // with rpKey and expects invalid_client.
        var jwt = createPrivateKeyJWT(claimsSet, leafKey.toRSAKey().toRSAPrivateKey());

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sub", clientId);
        requestParams.put("trust_anchor", "https://trust-anchor.federation.local");
        requestParams.put("entity_type", "openid_relying_party");
        // The helper adds the client assertion to the form parameters alongside sub, trust_anchor
        // and entity_type.
        populateClientAssertionParams(requestParams, jwt);

        // Both the requesting client and the subject being resolved are mocked, so authentication
        // and resolution each have an entity to look up.
        rpConfigureMockHttpClient(requestingClientId);
        rpConfigureMockHttpClient(clientId);

        setHttpFormRequest(request, "POST", requestParams);

        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        var parsedResponse = parseSuccessResponse(result, ResolveEntityResponse.class);
        var response = parsedResponse.getJWT();

        Assert.assertEquals(response.getHeader().getType(), new JOSEObjectType("resolve-response+jwt"));
        Assert.assertEquals(response.getJWTClaimsSet().getSubject(), clientId);
        Assert.assertNotNull(response.getJWTClaimsSet().getClaim("metadata"));
        Assert.assertNull(response.getJWTClaimsSet().getClaim("authority_hints"));
    }

    @Test
    public void testRPWithTrustedTrustAnchor_basicAuth_successForLocalClient() throws Exception {
        request.setMethod("POST");
        // localResolveEntityClient is accepted with this secret, while localDefaultClient with the
        // same secret is refused as unauthorized_client.
        final String registeredClientId = "localResolveEntityClient";
        final String secret = "mockClientSecret";
        final String clientId = uniqueClientId();
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sub", clientId);
        requestParams.put("trust_anchor", "https://trust-anchor.federation.local");
        requestParams.put("entity_type", "openid_relying_party");
        // setRequest only touches method, content type and body, so the Authorization header set
        // here survives the later setHttpFormRequest call.
        setBasicAuth(registeredClientId, secret);
        rpConfigureMockHttpClient(clientId);
        setHttpFormRequest(request, "POST", requestParams);

        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        var parsedResponse = parseSuccessResponse(result, ResolveEntityResponse.class);
        var response = parsedResponse.getJWT();

        Assert.assertEquals(response.getHeader().getType(), new JOSEObjectType("resolve-response+jwt"));
        Assert.assertEquals(response.getJWTClaimsSet().getSubject(), clientId);
        Assert.assertNotNull(response.getJWTClaimsSet().getClaim("metadata"));
        Assert.assertNull(response.getJWTClaimsSet().getClaim("authority_hints"));
    }

    @Test
    public void testRPWithTrustedTrustAnchor_basicAuth_failForLocalClientWithDefaultConfig() throws Exception {
        request.setMethod("POST");
        final String registeredClientId = "localDefaultClient";
        final String secret = "mockClientSecret";
        final String clientId = uniqueClientId();
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sub", clientId);
        requestParams.put("trust_anchor", "https://trust-anchor.federation.local");
        requestParams.put("entity_type", "openid_relying_party");
        setBasicAuth(registeredClientId, secret);
        rpConfigureMockHttpClient(clientId);
        setHttpFormRequest(request, "POST", requestParams);

        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        // The credentials are sent the same way as in the success test; only the registered client
        // identifier differs, and the flow answers unauthorized_client.
        assertErrorCode(result, "unauthorized_client");
    }

    @Test
    public void testRPWithTrustedTrustAnchor_basicAuth_failWithGet() throws Exception {
        request.setMethod("GET");
        final String registeredClientId = "localResolveEntityClient";
        final String secret = "mockClientSecret";
        final String clientId = uniqueClientId();
        // The same accepted Basic credentials sent with GET and query parameters produce
        // invalid_request, so client authentication is honoured only on POST.
        request.setQueryString("sub=" + clientId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_relying_party");
        setBasicAuth(registeredClientId, secret);
        rpConfigureMockHttpClient(clientId);

        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        assertErrorCode(result, "invalid_request");
    }


    @Test
    public void testRPWithTrustedTrustAnchor_jwtAuth_failWithRpfKey() throws Exception {
        request.setMethod("POST");

        final String requestingClientId = uniqueClientId();
        final String clientId = uniqueClientId();

        var claimsSet = new JWTClaimsSet.Builder()
                .issuer(requestingClientId)
                .subject(requestingClientId)
                .audience("https://op.example.org")
                .expirationTime(Date.from(Instant.now().plusSeconds(600)))
                .jwtID(idGenerator.generateIdentifier())
                .build();
        // Uses the private half of rpKey instead of leafKey; otherwise the claims match the
        // leaf-key success test.
        var jwt = createPrivateKeyJWT(claimsSet, rpKey.toRSAKey().toRSAPrivateKey());

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sub", clientId);
        requestParams.put("trust_anchor", "https://trust-anchor.federation.local");
        requestParams.put("entity_type", "openid_relying_party");
        populateClientAssertionParams(requestParams, jwt);

        // Only the requesting client is mocked here; the subject clientId never gets responses,
        // and the flow answers invalid_client.
        rpConfigureMockHttpClient(requestingClientId);

        setHttpFormRequest(request, "POST", requestParams);

        FlowExecutionResult result = flowExecutor.launchExecution(
                FLOW_ID,
                null,
                externalContext);

        assertErrorCode(result, "invalid_client");
    }

    @Test
    public void testWithMetadataPolicyTestVectors() throws Exception {
        // Each vector is a map. It may hold n as an identifier, metadata as the input, and either
        // an error string or a resolved map of expected output.
        var vectors = FederationMetadataPolicyTestingSupport.loadPolicyTestVectors();

        for (var vector : vectors) {
            // reset contexts between requests
            initializeMocks();
            initializeThreadLocals();

            final String clientId = uniqueClientId();

            rpConfigureMockHttpClient(clientId, vector);

            request.setMethod("GET");
            request.setQueryString("sub=" + clientId + "&trust_anchor=https://trust-anchor.federation.local&entity_type=openid_relying_party");

            FlowExecutionResult result = flowExecutor.launchExecution(
                    FLOW_ID,
                    null,
                    externalContext);

            // Every assertion message includes the vector's n value, so a failing case can be
            // traced back to its vector.
            final String ERROR_MESSAGE = "Unexpected result with test vector " + vector.get("n");

            // Every error vector must surface as invalid_metadata. An error of invalid_policy must
            // carry the merged-policy description, and any other error string must carry the
            // general message for invalid or missing metadata.
            if (vector.get("error") instanceof String error) {
                assertErrorCode(result, "invalid_metadata", ERROR_MESSAGE);
                if ("invalid_policy".equals(error)) {
                    assertErrorDescriptionContains(result, "Merged metadata policy is invalid", ERROR_MESSAGE);
                } else {
                    assertErrorDescriptionContains(result, "Metadata is invalid or not found for the requested entity types against the federation metadata policy", ERROR_MESSAGE);
                }
            } else if (vector.get("resolved") instanceof Map<?, ?> map) {
                // The vector's metadata and resolved maps are cast so that their key sets can be
                // merged and walked below.
                @SuppressWarnings("unchecked")
                var metadata = (Map<String, Object>) vector.get("metadata");
                @SuppressWarnings("unchecked")
                var resolved = (Map<String, Object>) map;
                // On success the token must look like any other resolve response before the
                // enforced metadata is compared claim by claim.
                var parsedResponse = parseSuccessResponse(result, ResolveEntityResponse.class);
                var response = parsedResponse.getJWT();

                Assert.assertEquals(response.getHeader().getType(), new JOSEObjectType("resolve-response+jwt"), ERROR_MESSAGE);
                Assert.assertEquals(response.getJWTClaimsSet().getSubject(), clientId, ERROR_MESSAGE);
                Assert.assertNotNull(response.getJWTClaimsSet().getClaim("metadata"), ERROR_MESSAGE);
                Assert.assertNull(response.getJWTClaimsSet().getClaim("authority_hints"), ERROR_MESSAGE);

                // The enforced metadata is read from the selected trust chain in the profile
                // request context stored on the request, not from the response token.
                var prc = (ProfileRequestContext) request.getAttribute("opensamlProfileRequestContext");
                assert prc != null;
                var selectedChain = prc.ensureInboundMessageContext().ensureSubcontext(RelyingPartyTrustChainContext.class).getSelectedTrustChain();
                assert selectedChain != null;
                var enforcedMetadata = selectedChain.getMetadata();
                assert enforcedMetadata != null;
                var rpMetadata = enforcedMetadata.getOpenidRelyingPartyMetadata();
                assert rpMetadata != null;
                // Walks the union of input and expected claim names, so a claim present in the
                // input but absent from resolved must come out null. For example, input {a, b}
                // with resolved {a} checks that b is null.
                for (var claim : Stream.concat(metadata.keySet().stream(), resolved.keySet().stream()).distinct().toList()) {
                    var actual = rpMetadata.get(claim);
                    // An expected true must match exactly, while an expected false also accepts a
                    // missing claim, so false and absent count as the same.
                    if (resolved.get(claim) instanceof Boolean flag) {
                        if (flag) {
                            Assert.assertEquals(actual, flag, ERROR_MESSAGE);
                        } else {
                            Assert.assertTrue(actual == null || !(Boolean) actual, ERROR_MESSAGE);
                        }
                    } else if (resolved.get(claim) instanceof Collection<?> collection) {
                        // Lists are compared with containsAll both ways, which ignores order. For
                        // example, expected [x, y] matches actual [y, x].
                        var expectedStrings = collection.stream().map(String.class::cast).toList();
                        var actualStrings = ((Collection<?>) actual).stream().map(String.class::cast).toList();
                        Assert.assertTrue(expectedStrings.containsAll(actualStrings), ERROR_MESSAGE);
                        Assert.assertTrue(actualStrings.containsAll(expectedStrings), ERROR_MESSAGE);
                    } else {
                        // Every other expected value, including null for a claim that resolved
                        // omits, must equal the actual value.
                        Assert.assertEquals(actual, resolved.get(claim), ERROR_MESSAGE);
                    }
                }
            } else {
                // A vector with neither an error string nor a resolved map is itself treated as a
                // failure.
                Assert.fail(ERROR_MESSAGE);
            }
        }
    }

    @Override
    protected Response parseResponse(final FlowExecutionResult result) {
        // Successes and errors both have to end with the CommitResponse outcome; any other end
        // state fails the test before the message is read.
        assertFlowExecutionOutcome(result.getOutcome(), "CommitResponse");

        final ProfileRequestContext prc = retrieveProfileRequestContext(result);
        Assert.assertNotNull(prc);
        assert prc != null;

        Assert.assertNotNull(prc.ensureOutboundMessageContext());
        // The outbound message context is created if it is absent, so a missing message shows up
        // in the following null check.
        final Object responseMessage = prc.ensureOutboundMessageContext().getMessage();

        Assert.assertNotNull(responseMessage);
        Assert.assertTrue(responseMessage instanceof Response);
        return (Response) responseMessage;
    }

    /**
     * Helper function to parse the input result and check for a success response of the given type.
     *
     * @param result FlowExecutionResult
     * @param clazz Class
     * @param <AResponseType> expected response type
     * @return AResponseType the wanted response or null if not of the right form
     */
    protected <AResponseType extends Response> AResponseType parseSuccessResponse(
            final FlowExecutionResult result, final Class<AResponseType> clazz) {

        // The success flag decides the path: a success must be an instance of the requested class,
        // and anything else returns null.
        final Response response = parseResponse(result);
        if (response.indicatesSuccess()) {
            Assert.assertTrue(clazz.isInstance(response));
            return clazz.cast(response);
        } else {
            return null;
        }

    }

    /**
     * Helper function to assert the response is an error response with the given code.
     *
     * @param result FlowExecutionResult
     * @param errorCode String
     */
    protected void assertErrorCode(
            final FlowExecutionResult result, final String errorCode) {
        // Delegates with a null message, so failures show only TestNG's default text.
        assertErrorCode(result, errorCode, null);
    }

    /** {@inheritDoc} */
    @Override
    protected void assertErrorCode(final FlowExecutionResult result, final String errorCode, final String message) {
        // The committed response must be an ErrorResponse whose error object's code equals
        // errorCode; a success response fails at the instanceof check.
        final Response response = parseResponse(result);
        Assert.assertTrue(response instanceof ErrorResponse);
        final ErrorResponse errorResponse = (ErrorResponse) response;
        Assert.assertEquals(errorResponse.getErrorObject().getCode(), errorCode, message);
    }

    /**
     * Helper function to customize the current HTTP request for JSON payloads.
     *
     * @param method HTTP Method
     * @param body Payload
     */
    protected void setJsonRequest(final String method, final String body) {
        // Sends body as the raw request content with the application/json content type.
        setRequest(method, body, "application/json");
    }

    /**
     * Helper function to customize the current HTTP request for form parameter payloads.
     *
     * @param method HTTP Method
     * @param parameters Form parameters
     */
    protected void setHttpFormRequest(final String method, final Map<String, String> parameters) {
        // Applies the form setup to the inherited request field.
        setHttpFormRequest(request, method, parameters);
    }

    /**
     * Helper function to customize the given HTTP request for form parameter payloads.
     *
     * @param request  MockHttpServletRequest to modify
     * @param method   HTTP Method
     * @param parameters Form parameters
     */
    protected static void setHttpFormRequest(final MockHttpServletRequest request, final String method, final Map<String, String> parameters) {
        // The body is left empty because the parameters are supplied through the mock's parameter
        // map rather than an encoded body.
        setRequest(request, method, "", "application/x-www-form-urlencoded");
        request.setParameters(parameters);
    }

    /**
     * Helper function to add basic auth to the current request.
     *
     * @param username HTTP Basic Auth username
     * @param password HTTP Basic Auth password
     */
    protected void setBasicAuth(final String username, final String password) {
        // Removing the existing header first leaves a single Authorization value when the helper
        // is called more than once on the same request.
        request.removeHeader("Authorization");
        // Encodes username, a colon and password with the platform default charset. For example,
        // localResolveEntityClient with mockClientSecret becomes Basic followed by the Base64 of
        // localResolveEntityClient:mockClientSecret.
        request.addHeader("Authorization", "Basic " + new String(
                Base64.encodeBase64((username + ':' + password).getBytes())));
    }

    /**
     * Shorthand for {@link #setRequest(MockHttpServletRequest, String, String, String)}.
     *
     * @param method HTTP Method
     * @param body Payload
     * @param contentType HTTP content type
     */
    protected void setRequest(final String method, final String body, final String contentType) {
        // Applies the settings to the inherited request field.
        setRequest(request, method, body, contentType);
    }

    /**
     * Helper function to customise the given HTTP request parameters.
     *
     * @param request  MockHttpServletRequest to modify
     * @param method   HTTP method
     * @param body     Content of the request
     * @param contentType The type of the request
     */
    protected static void setRequest(final MockHttpServletRequest request, final String method,
            final String body, final String contentType) {
        request.setMethod(method);
        request.setContentType(contentType);

        // body must not be null, since getBytes is called on it; it is encoded with the platform
        // default charset.
        request.setContent(body.getBytes());
    }

    /**
     * Helper function to create a client assertion JWT.
     *
     * @param claimsSet A JWT claim set.
     * @param rsaPrivateKey The private RSA signature key.
     *
     * @return new JWT instance with given claim set.
     *
     * @throws JOSEException On cryptographic error.
     */
    protected static SignedJWT createPrivateKeyJWT(final JWTClaimsSet claimsSet,
                                                   final RSAPrivateKey rsaPrivateKey) throws JOSEException {
        // Defaults the algorithm to RS256 for RSA keys.
        return createPrivateKeyJWT(claimsSet, rsaPrivateKey, JWSAlgorithm.RS256);
    }

    /**
     * Helper function to create a client assertion JWT.
     *
     * @param claimsSet A JWT claim set.
     * @param rsaPrivateKey The private RSA signature key.
     * @param algorithm The signature/hash algorithm to use.
     *
     * @return new JWT instance with given claim set.
     * @throws JOSEException On cryptographic error.
     */
    protected static SignedJWT createPrivateKeyJWT(final JWTClaimsSet claimsSet,
                                                   final RSAPrivateKey rsaPrivateKey,
                                                   final JWSAlgorithm algorithm
                                                   ) throws JOSEException {
        // The header carries only the algorithm, with no typ or key ID, and the signature covers
        // the given claims exactly as passed in.
        SignedJWT jwt = new SignedJWT(new JWSHeader(algorithm), claimsSet);
        // RSASSASigner handles the RSA algorithm families; an algorithm it does not support makes
        // sign throw JOSEException.
        RSASSASigner signer = new RSASSASigner(rsaPrivateKey);
        jwt.sign(signer);
        return jwt;
    }

    /**
     * Helper function to create a client assertion JWT.
     *
     * @param claimsSet A JWT claim set.
     * @param ecPrivateKey The private EC signature key.
     * @param algorithm The signature/hash algorithm to use.
     *
     * @return new JWT instance with given claim set.
     * @throws JOSEException On cryptographic error.
     */
    protected static SignedJWT createPrivateKeyJWT(final JWTClaimsSet claimsSet,
                                                   final ECPrivateKey ecPrivateKey,
                                                   final JWSAlgorithm algorithm
    ) throws JOSEException {
        // Same layout as the RSA overload: the header holds only the algorithm.
        SignedJWT jwt = new SignedJWT(new JWSHeader(algorithm), claimsSet);
        // The algorithm must be an ECDSA one that matches the key's curve; otherwise signing fails
        // with JOSEException.
        ECDSASigner signer = new ECDSASigner(ecPrivateKey);
        jwt.sign(signer);
        return jwt;
    }

}
