package net.shibboleth.oidfed.flow;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ErrorResponse;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Response;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import net.minidev.json.JSONObject;
import net.shibboleth.idp.test.flows.AbstractFlowTest;
import net.shibboleth.oidc.security.credential.BasicJWKCredential;
import net.shibboleth.oidc.security.credential.BasicJWKCredentialFactoryBean;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.test.TrustChainTestUtil;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.servlet.impl.HttpServletRequestResponseContext;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.mockito.ArgumentMatcher;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.springframework.webflow.test.MockExternalContext;
import org.testng.annotations.BeforeMethod;

/**
 * classpath* loads every postconfig.xml found on the classpath, not only the first.
 */
@ContextConfiguration(locations = "classpath*:/META-INF/net.shibboleth.idp/postconfig.xml")
public class AbstractFederationFlowTest extends AbstractFlowTest {

    /** Header name used to indicate that a custom resolver API should be used. */
    public static final String USE_CUSTOM_RESOLVER_API_CONDITION = "useCustomResolverApi";

    /** Header name used to indicate that a custom fallback to local should be used. */
    public static final String USE_CUSTOM_FAILBACK_TO_LOCAL_CONDITION = "useCustomFallbackToLocal";

    /** Used to generate unique client identifiers. */
    static final AtomicInteger clientIndex = new AtomicInteger();

    /** Used to generate unique intermediate entity identifiers. */
    static final AtomicInteger intermediateIndex = new AtomicInteger();

    /** Default end state ID. */
    @Nonnull public static final String END_STATE_ID = "CommitResponse";

    @Nonnull protected final String flowId;
    @Nonnull protected final String endStateId;

    /** A valid "standard" RP callback URI. */
    protected final String redirectUri = "https://rp.federation.local/cb";

    /** URI pattern for creation of unique client entity identifiers. */
    protected final String clientIdPattern = "https://testrp%s.federation.local";

    /** URI pattern for creation of unique intermediate entity identifiers. */
    protected final String intermediateIdPattern = "https://intermediate-authority%s.federation.local";

    /** Trusted (by test IdP) intermediate entity identifier. */
    protected final String trustedIntermediateId = "https://local-trusted-intermediate-authority.federation.local";

    /** Trust anchor identier. */
    protected final String anchorId = "https://trust-anchor.federation.local";

    /** Trust anchor fetch endpoint. */
    protected final String anchorFetchEndpoint = "https://trust-anchor.federation.local/fetch";

    /** Trust anchor resolve endpoint. */
    protected final String anchorResolveEndpoint = "https://trust-anchor.federation.local/resolve";

    /** Trust mark issuer ID. */
    protected final String trustMarkIssuerId = "https://trust-mark-issuer.federation.local";

    /** Trust mark URL. */
    protected final String trustMarkEndpoint = "https://trust-mark-issuer.federation.local/issue";

    /** Trust mark status URL. */
    protected final String trustMarkStatusEndpoint = "https://trust-mark-issuer.federation.local/status";

    /** Test OpenID provider ID. */
    protected final String issuer = "https://op.example.org";

    /** Test RP key. */
    protected static JWK rpKey;

    /** Test leaf entity key. */
    protected static JWK leafKey;

    /** Test anchor key. */
    protected static JWK anchorKey;

    /** Locally-trusted anchor key. */
    protected static JWK trustedAnchorKey;

    /** Test intermediate key. */
    protected static JWK intermediateKey;

    /** Locally-trusted intermediate key. */
    protected static JWK trustedIntermediateKey;

    /** Test trust mark issues key. */
    protected static JWK trustMarkIssuerKey;

    /** Common test subject. */
    protected String subject = "jdoe";

    /** Set up keys. */
    static {
        // Keys are built once, when the class loads, and every test shares them. The two locally
        // trusted keys come from fixed classpath files, so they stay the same across runs, while
        // the others are generated fresh each run. The kid is set here for each of them.
        try {
            rpKey = initializeNewJwk("RSA", 2048, "mockRpKey");
            leafKey = initializeNewJwk("RSA", 2048, "mockLeafKey");
            anchorKey = initializeNewJwk("RSA", 2048, "mockAnchorKey");
            // loadCredential fails rather than returning null, so the cast below never sees null.
            final var localAnchor = loadCredential("/credentials/fed-local-anchor.jwk");
            trustedAnchorKey = new RSAKey.Builder((RSAPublicKey) localAnchor.getPublicKey())
                    .privateKey(localAnchor.getPrivateKey())
                    .keyID("locallyTrustedAnchorKey")
                    .build();
            final var localIntermediate = loadCredential("/credentials/fed-local-intermediate.jwk");
            trustedIntermediateKey = new RSAKey.Builder((RSAPublicKey) localIntermediate.getPublicKey())
                    .privateKey(localIntermediate.getPrivateKey())
                    .keyID("locallyTrustedIntermediateKey")
                    .build();
            intermediateKey = initializeNewJwk("RSA", 2048, "mockIntermediateKey");
            trustMarkIssuerKey = initializeNewJwk("RSA", 2048, "mockTrustMarkIssuerKey");
        } catch (final NoSuchAlgorithmException e) {
            // fail throws AssertionError, which aborts class initialisation, so no test in any
            // subclass can run.
            fail("Could not initialize keys for the tests", e);
        }
    }

    /** HTTP client. */
    @Autowired @Qualifier("shibboleth.oidfed.HttpClient") protected HttpClient federationHttpClient;

    protected AbstractFederationFlowTest(@Nonnull final String id) {
        this(id, END_STATE_ID);
    }

    protected AbstractFederationFlowTest(@Nonnull final String id, @Nonnull final String endId) {
        // Rejects an empty flow id or end state id when the instance is constructed, before any
        // test method runs.
        flowId = Constraint.isNotEmpty(id, "Flow ID cannot be empty");
        endStateId = Constraint.isNotEmpty(endId, "End state ID cannot be empty");
    }

    @BeforeMethod
    public void initializeMocks() {
        overrideEndStateOutput(flowId, endStateId);
        request = new MockHttpServletRequest();
        response = new MockHttpServletResponse();
        externalContext = new MockExternalContext();
        // The external context wraps the same mock request and response that the thread-local
        // context receives, so flow code and servlet lookups see one request.
        externalContext.setNativeRequest(request);
        externalContext.setNativeResponse(response);
    }

    @BeforeMethod
    public void initializeThreadLocals() {
        // Depends on request and response already being created for this test method.
        HttpServletRequestResponseContext.loadCurrent(request, response);
    }

    @BeforeMethod
    public void removeHeaders() {
        // Clears both condition headers, so each test must set them itself to choose the custom
        // paths.
        request.removeHeader(USE_CUSTOM_RESOLVER_API_CONDITION);
        request.removeHeader(USE_CUSTOM_FAILBACK_TO_LOCAL_CONDITION);
    }

    /**
     * Generates a new JWK set with a fresh key.
     *
     * @param algorithm Key algorithm.
     * @param size Key length in bits.
     * @param kid Key identifier.
     *
     * @return JWK containing named key.
     *
     * @throws NoSuchAlgorithmException If the key algorithm cannot be used.
     */
    protected static JWK initializeNewJwk(final String algorithm, final int size, final String kid)
            throws NoSuchAlgorithmException {

        // Only "RSA" is supported. Any other name throws NoSuchAlgorithmException carrying that
        // name.
        if ("RSA".equals(algorithm)) {
            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
            keyGen.initialize(size);
            final KeyPair keyPair = keyGen.generateKeyPair();
            return new RSAKey.Builder((RSAPublicKey) keyPair.getPublic())
                    .privateKey(keyPair.getPrivate())
                    .keyID(kid)
                    .build();
        } else {
            throw new NoSuchAlgorithmException(algorithm);
        }
    }

    /**
     * For use when only plain, unsigned request objects are accepted by test client.
     *
     * @param claims Claim map in Java format.
     *
     * @return Unsigned JWT.
     */
    protected JWT plainRequestObject(final Map<String, Object> claims) {
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
        for (final String claim: claims.keySet()) {
            builder.claim(claim, claims.get(claim));
        }
        // PlainJWT carries alg "none" and no signature.
        return new PlainJWT(builder.build());
    }

    /**
     * For use when only signed request objects are accepted by test client. RP key is used for signing.
     *
     * @param claims Claim map in Java format.
     *
     * @return Signed JWT (JWS).
     */
    protected JWT signedRequestObject(final Map<String, Object> claims) {
        return signedRequestObject(claims, rpKey);
    }

    /**
     * For use when only signed request objects are accepted by test client. RS256 is used for signing.
     *
     * @param claims Claim map in Java format.
     * @param jwk Signing key
     *
     * @return Signed JWT (JWS).
     */
    protected JWT signedRequestObject(final Map<String, Object> claims, final JWK jwk) {
        // The kid header is copied from the signing key so a verifier can select the matching
        // public key.
        return signedRequestObject(claims, new JWSHeader.Builder(JWSAlgorithm.RS256)
                .keyID(jwk.getKeyID())
                .build(), jwk);
    }

    /**
     * For use when only signed request objects are accepted by test client.
     *
     * @param claims Claim map in Java format.
     * @param header Header to sign.
     * @param jwk Signing key.
     *
     * @return Signed JWT (JWS).
     */
    protected JWT signedRequestObject(final Map<String, Object> claims, final JWSHeader header, final JWK jwk) {
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
        for (final String claim: claims.keySet()) {
            builder.claim(claim, claims.get(claim));
        }
        try {
            final SignedJWT jwt = new SignedJWT(header, builder.build());
            final RSASSASigner signer = new RSASSASigner(jwk.toRSAKey());
            jwt.sign(signer);
            return jwt;
        } catch (final JOSEException e) {
            // fail always throws, so the null return below is never reached. RSASSASigner needs an
            // RSA key with its private part, or JOSEException fails the test.
            fail(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Creates a URL for the entity configuration from a base URL.
     *
     * @param entityId Entity identifier.
     *
     * @return Formatted string.
     */
    protected String entityConfigurationUrl(final String entityId) {
        return entityId + "/.well-known/openid-federation";
    }

    /**
     * Creates a URL for the subordinate statement from a base URL.
     *
     * @param fetchEndpoint Fetch endpoint.
     * @param subject Statement subject.
     *
     * @return Formatted string.
     */
    protected String subordinateStatementUrl(final String fetchEndpoint, final String subject) {
        return fetchEndpoint + "?sub=" + URLEncoder.encode(subject, Charset.forName("UTF-8"));
    }

    /**
     * Creates a URL for resolving an entity from a resolve endpoint.
     *
     * @param resolveEndpoint Resolve endpoint.
     * @param subject Statement subject.
     * @param trustAnchors Trust anchor identifiers.
     *
     * @return Formatted string.
     */
    protected String resolveEntityUrl(final String resolveEndpoint, final String subject, final String... trustAnchors) {
        // Parameter order is sub, then each trust_anchor in the order given, then a fixed
        // entity_type. With no anchors, no trust_anchor parameter is added. The matcher compares
        // whole strings, so this order matters.
        final var builder = new StringBuilder(
                resolveEndpoint + "?sub=" + URLEncoder.encode(subject, Charset.forName("UTF-8")));
        for (final String trustAnchor: trustAnchors) {
            builder.append("&trust_anchor=" + URLEncoder.encode(trustAnchor, Charset.forName("UTF-8")));
        }
        builder.append("&entity_type=openid_relying_party");
        return builder.toString();
    }

    /**
     * Configured mock HTTP client to return the given response for a given URI.
     *
     * @param requestUri Mocked request URI.
     * @param classicResponse Mocked client response.
     *
     * @throws IOException If the response fails.
     */
    protected void mapResponse(final String requestUri, final ClassicHttpResponse classicResponse) throws IOException {

        // Mock the client to return the given response for this request
        when(federationHttpClient.executeOpen(any(),
                argThat(new RequestUriMatcher(requestUri)), any())).thenReturn(classicResponse);
    }

    /**
     * Create a mock Apache HTTP response with a defined body, standard 200 status code and appropriate headers.
     *
     * @param contents Response body.
     *
     * @return Mock response.
     *
     * @throws UnsupportedOperationException If the content of the response can not be changed.
     * @throws IOException If content of the response is not available.
     */
    protected ClassicHttpResponse mockResponse(final String contents)
            throws UnsupportedOperationException, IOException {

        // 200 with the entity statement media type is the default, even for responses that are not
        // entity statements.
        return mockResponse(200, "application/entity-statement+jwt", contents);
    }

    /**
     * Create a mock Apache HTTP response with a given status code and response body.
     *
     * @param code HTTP status code.
     * @param contentType HTTP message content type header.
     * @param contents Response body.
     *
     * @return Mock response.
     *
     * @throws UnsupportedOperationException If the content of the response can not be changed.
     * @throws IOException If content of the response is not available.
     */
    protected ClassicHttpResponse mockResponse(final int code, final String contentType, final String contents)
            throws UnsupportedOperationException, IOException {

        final ClassicHttpResponse classicResponse = mock(ClassicHttpResponse.class);
        when(classicResponse.getCode()).thenReturn(code);
        final HttpEntity responseEntity = mock(HttpEntity.class);
        when(responseEntity.getContentType()).thenReturn(contentType);
        // getContent returns this one stream instance on every call, so a mapped response can be
        // read only once; a second fetch of the same URI gets an exhausted body unless the URI is
        // mapped again. getBytes uses the platform default charset, which is harmless for the
        // ASCII of a serialised JWS.
        when(responseEntity.getContent()).thenReturn(new ByteArrayInputStream(contents.getBytes()));
        when(classicResponse.getEntity()).thenReturn(responseEntity);
        return classicResponse;
    }

    /**
     * Generates an entity configuration from a given metadata profile with the profile assumed to contain a JWK set
     * with the default RP test key.
     *
     * @param clientId Configuration issuer and subject.
     * @param authorityHints Authority hints to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the leaf key.
     *
     * @throws URISyntaxException If client metadata can not be initialized.
     */
    protected String rpEntityConfiguration(final String clientId, final String... authorityHints)
            throws URISyntaxException {

        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI(redirectUri));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        return rpEntityConfiguration(clientId, metadata, authorityHints);
    }

    /**
     * Generates an entity configuration from a given metadata profile with the profile assumed to contain a JWK set
     * with the default RP test key.
     *
     * @param clientId Configuration issuer and subject.
     * @param leafKey Signing key.
     * @param authorityHints Authority hints to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the leaf key.
     *
     * @throws URISyntaxException If client metadata can not be initialized.
     */
    protected String rpEntityConfiguration(final String clientId, final JWK leafKey, final String... authorityHints)
            throws URISyntaxException {

        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI(redirectUri));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        return rpEntityConfiguration(clientId, metadata, null, leafKey, authorityHints);
    }

    /**
     * Generates an entity configuration from a given metadata profile with the profile assumed to contain a JWK set
     * with the default RP test key.
     *
     * @param clientId Configuration issuer and subject.
     * @param metadata Metadata to include in the configuration.
     * @param authorityHints Authority hints to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the leaf key.
     *
     * @throws URISyntaxException If client metadata can not be initialized.
     */
    protected String rpEntityConfiguration(final String clientId, final OIDCClientMetadata metadata,
            final String... authorityHints) throws URISyntaxException {

        return rpEntityConfiguration(clientId, metadata, null, leafKey, authorityHints);
    }

    /**
     * Generates an entity configuration from a given metadata profile with the profile assumed to contain a JWK set
     * with the default RP test key.
     *
     * @param clientId Configuration issuer and subject.
     * @param metadata Metadata to include in the configuration.
     * @param trustMarks Trust marks to use.
     * @param leafKey Signing key.
     * @param authorityHints Authority hints to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the leaf key.
     *
     * @throws URISyntaxException If client metadata can not be initialized.
     */
    protected String rpEntityConfiguration(final String clientId, final OIDCClientMetadata metadata,
            final List<Map<String, String>> trustMarks, final JWK leafKey, final String... authorityHints)
            throws URISyntaxException {

        return rpEntityConfiguration(clientId, metadata, trustMarks, null, leafKey, authorityHints);
    }

    /**
     * Generates an entity configuration from a given metadata profile with the profile assumed to contain a JWK set
     * with the default RP test key.
     *
     * @param clientId Configuration issuer and subject.
     * @param metadata Metadata to include in the configuration.
     * @param trustMarks Trust marks to use.
     * @param crit Claims marked as critical.
     * @param leafKey Signing key.
     * @param authorityHints Authority hints to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the leaf key.
     *
     * @throws URISyntaxException If client metadata can not be initialized.
     */
    protected String rpEntityConfiguration(final String clientId, final OIDCClientMetadata metadata,
            final List<Map<String, String>> trustMarks, final List<String> crit, final JWK leafKey,
            final String... authorityHints) throws URISyntaxException {

        // iat is now and exp is 300 seconds later, so a statement held more than five minutes
        // stops validating. toJSONObject(true) exports only public key parameters, so private
        // parts never enter the claims. Null or empty authority hints fall back to the anchor, so
        // these helpers cannot produce an empty hint list.
        final var builder = new JWTClaimsSet.Builder()
                .issuer(clientId)
                .subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", metadata.toJSONObject()))
                .claim("authority_hints", authorityHints == null || authorityHints.length == 0
                        ? new String[] { anchorId } : authorityHints);
        // trust_marks and crit are left out entirely when null, rather than added with a null
        // value.
        if (trustMarks != null) {
            builder.claim("trust_marks", trustMarks);
        }
        if (crit != null) {
            builder.claim("crit", crit);
        }

        // The signing key is the same key published in the jwks claim, so the configuration
        // verifies against itself.
        final EntityStatement<?> rpConfiguration = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256,
                leafKey, builder.build());
        return rpConfiguration.getJwt().serialize();
    }

    /**
     * Generates an entity configuration from a given metadata profile with the profile assumed to contain a JWK set
     * with the default RP test key. The claim set will be signed by a key other than leaf key.
     *
     * @param clientId Configuration issuer and subject.
     * @param metadata Metadata to include in the configuration.
     * @param authorityHints Authority hints to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the anchor key.
     *
     * @throws URISyntaxException If client metadata can not be initialized.
     */
    protected String rpEntityConfigurationUnmatchingKey(final String clientId, final OIDCClientMetadata metadata,
            final String... authorityHints) throws URISyntaxException {

        // The jwks claim advertises leafKey, but the signature below uses anchorKey, so checking
        // the configuration against its own keys must fail.
        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(clientId)
                .subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", metadata.toJSONObject()))
                .claim("authority_hints", authorityHints == null || authorityHints.length == 0
                        ? new String[] { anchorId } : authorityHints)
                .build();

        final EntityStatement<?> rpConfiguration = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256,
                anchorKey, claimsSet);
        return rpConfiguration.getJwt().serialize();
    }

    /**
     * Generates a trust mark issuer configuration.
     *
     * @param entityId Configuration entity identifier.
     * @param authorityHints Authority hints to include in the configuration.
     *
     * @return Trust mark issuer configuration.
     */
    protected String trustMarkIssuerConfiguration(final String entityId, final String... authorityHints) {

        // Both the jwks claim and the signature use trustMarkIssuerKey. The advertised endpoints
        // equal trustMarkEndpoint and trustMarkStatusEndpoint, so the mock can map those exact
        // URIs.
        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(entityId)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(trustMarkIssuerKey).toJSONObject(true))
                .claim("authority_hints", authorityHints == null || authorityHints.length == 0
                        ? new String[] { anchorId } : authorityHints)
                .claim("metadata", Map.of(
                        "federation_entity", Map.of(
                                "trust_mark_endpoint", trustMarkEndpoint,
                                "federation_trust_mark_status_endpoint", trustMarkStatusEndpoint)))
                .build();

        final EntityStatement<?> issuerConfiguration = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256,
                trustMarkIssuerKey, claimsSet);
        return issuerConfiguration.getJwt().serialize();
    }

    /**
     * Generates an entity configuration from a given metadata profile with the profile assumed to contain a JWK set
     * with the default RP test key.
     *
     * @param issuer Configuration issuer.
     * @param authorityHints Authority hints to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the leaf key.
     *
     * @throws URISyntaxException If client metadata can not be initialized.
     */
    protected String opEntityConfiguration(final String issuer, final String... authorityHints)
            throws URISyntaxException {

        return opEntityConfiguration(issuer, emptyOpMetadata(issuer), authorityHints);
    }

    /**
     * Generates an entity configuration from a given metadata profile with the profile assumed to contain a JWK set
     * with the default RP test key.
     *
     * @param issuer Configuration issuer.
     * @param metadata Metadata to include in the configuration.
     * @param authorityHints Authority hints to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the leaf key.
     *
     * @throws URISyntaxException If client metadata can not be initialized.
     */
    protected String opEntityConfiguration(final String issuer, final OIDCProviderMetadata metadata,
            final String... authorityHints)
                    throws URISyntaxException {

        // OP configurations are signed with the same leafKey as RP configurations, so one
        // subordinate statement key fits both.
        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(issuer)
                .subject(issuer)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_provider", metadata.toJSONObject()))
                .claim("authority_hints", authorityHints == null || authorityHints.length == 0
                        ? new String[] { anchorId } : authorityHints)
                .build();

        final EntityStatement<?> opConfiguration = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256,
                leafKey, claimsSet);
        return opConfiguration.getJwt().serialize();
    }

    /**
     * Generates an entity configuration from a given metadata profile with the profile assumed to contain a JWK set
     * with the default RP test key.
     *
     * @param entityId Configuration entity ID. This will also act as the subject.
     * @param metadata Metadata to include in the configuration.
     * @param authorityHints Authority hints to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the leaf key.
     */
    protected String entityConfiguration(final String entityId, final Map<String, Object> metadata,
            final String... authorityHints) {

        // Metadata is placed as given, so the caller supplies the entity type keys such as
        // openid_relying_party.
        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(entityId)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", metadata)
                .claim("authority_hints", authorityHints == null || authorityHints.length == 0
                        ? new String[] { anchorId } : authorityHints)
                .build();

        final EntityStatement<?> configuration = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256,
                leafKey, claimsSet);
        return configuration.getJwt().serialize();
    }

    /**
     * Generates a manually-trusted trust anchor configuration.
     *
     * @return Configuration as a serialised JWS signed by the locally-trusted anchor key.
     * @see #trustedAnchorConfiguration(Map)
     */
    protected String trustedAnchorConfiguration() {

        return trustedAnchorConfiguration(null);
    }

    /**
     * Generates a manually-trusted trust anchor configuration.
     *
     * @param constraints Constraints to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the locally-trusted anchor key.
     * @see #trustedAnchorConfiguration(Map, Map)
     */
    protected String trustedAnchorConfiguration(final Map<String, Object> constraints) {

        // By default the one trust mark type listed accepts only trustMarkIssuerId as its issuer.
        return trustedAnchorConfiguration(constraints, Map.of(
                "https://example.org/email-allowing-trust-mark", List.of(trustMarkIssuerId)));
    }

    /**
     * Generates a manually trusted trust anchor configuration.
     *
     * @param constraints Constraints to include in the configuration.
     * @param trustMarkIssuers Trust mark issuers to include in the configuration.
     *
     * @return Configuration as a serialised JWS signed by the locally-trusted anchor key.
     * @see #trustedAnchorConfiguration(Map, Map, JWK, JWKSet)
     */
    protected String trustedAnchorConfiguration(final Map<String, Object> constraints,
            final Map<String, List<String>> trustMarkIssuers) {

        return trustedAnchorConfiguration(constraints, trustMarkIssuers, trustedAnchorKey,
                new JWKSet(trustedAnchorKey));
    }

    /**
     * Generates a trust anchor configuration.
     *
     * @param constraints Constraints to include in the configuration.
     * @param trustMarkIssuers Trust mark issuers to include in the configuration.
     * @param signerKey Anchor key used for signing. This also needs to be included in jwks claim.
     * @param jwks Anchor JWK set.
     *
     * @return Configuration as a serialised JWS signed by anchor key.
     */
    protected String trustedAnchorConfiguration(final Map<String, Object> constraints,
            final Map<String, List<String>> trustMarkIssuers, final JWK signerKey, final JWKSet jwks) {

        // Issuer and subject are always anchorId, even when signerKey is not the trusted key. No
        // authority_hints are added. Constraints and trust mark issuers are left out when null.
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
                .issuer(anchorId)
                .subject(anchorId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", jwks.toJSONObject(true))
                .claim("metadata", Map.of(
                        "federation_entity", Map.of(
                                "federation_fetch_endpoint", anchorFetchEndpoint,
                                "federation_resolve_endpoint", anchorResolveEndpoint)));
        if (constraints != null) {
            builder.claim("constraints", constraints);
        }
        if (trustMarkIssuers != null) {
            builder.claim("trust_mark_issuers", trustMarkIssuers);
        }

        // The signature verifies only if signerKey is present in jwks. Passing a key outside the
        // set yields a self-signature that does not verify.
        final EntityStatement<?> anchorConfiguration = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256,
                signerKey, builder.build());
        return anchorConfiguration.getJwt().serialize();
    }

    /**
     * Generates an intermediate entity configuration.
     *
     * @param intermediateId Identifier to use.
     *
     * @return Configuration as a serialised JWS signed by given key.
     */
    protected String intermediateConfiguration(final String intermediateId) {

        return intermediateConfiguration(intermediateId, new JWKSet(intermediateKey), intermediateKey);
    }

    /**
     * Generates an intermediate entity configuration.
     *
     * @param intermediateId Identifier to use.
     * @param jwks Intermediate JWK set.
     * @param signerKey Intermediate key used for signing. This also needs to be included in jwks claim.
     *
     * @return Configuration as a serialised JWS signed by given key.
     */
    protected String intermediateConfiguration(final String intermediateId, final JWKSet jwks, final JWK signerKey) {

        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(intermediateId)
                .subject(intermediateId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", jwks.toJSONObject(true))
                .claim("metadata", Map.of(
                        "federation_entity", Map.of(
                                "federation_fetch_endpoint", intermediateId + "/fetch")))
                .claim("authority_hints", new String[] { anchorId })
                .build();

        final EntityStatement<?> intermediateConfiguration = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256,
                signerKey, claimsSet);
        return intermediateConfiguration.getJwt().serialize();
    }

    /**
     * An example subordinate statement signed by trusted anchor key.
     *
     * @param subjectId Statement subject.
     * @param metadata Metadata to include in the statement.
     *
     * @return Statement as a serialised JWS signed by trusted anchor key.
     *
     * @see #subordinateStatement(String, Map, JWK)
     */
    protected String subordinateStatement(final String subjectId, final Map<String, Object> metadata) {

        return subordinateStatement(subjectId, metadata, leafKey);
    }

    /**
     * An example subordinate statement signed by trusted anchor key.
     *
     * @param subjectId Statement subject.
     * @param metadata Metadata to include in the statement.
     * @param metadataPolicyCrit Critical claims to include in the statement.
     * @param crit Critical extensions to include in the statement.
     *
     * @return Statement as a serialised JWS signed by anchor key.
     *
     * @see #subordinateStatement(String, Map, List, List, JWK)
     */
    protected String subordinateStatement(final String subjectId, final Map<String, Object> metadata,
            final List<String> metadataPolicyCrit, final List<String> crit) {

        return subordinateStatement(subjectId, metadata, metadataPolicyCrit, crit, leafKey);
    }

    /**
     * An example subordinate statement signed by trusted anchor key.
     *
     * @param subjectId Statement subject.
     * @param metadata Metadata to include in the statement.
     * @param subjectKey Subject key to include in the statement.
     *
     * @return Statement as a serialised JWS signed by anchor key.
     *
     * @see #subordinateStatement(String, Map, List, List, JWK)
     */
    protected String subordinateStatement(final String subjectId, final Map<String, Object> metadata,
            final JWK subjectKey) {

        return subordinateStatement(subjectId, metadata, null, null, subjectKey);
    }

    /**
     * An example subordinate statement signed by trusted anchor key.
     *
     * @param subjectId Statement subject.
     * @param metadata Metadata to include in the statement.
     * @param metadataPolicyCrit Critical claims to include in the statement.
     * @param crit Critical extensions to include in the statement.
     * @param subjectKey Subject key to include in the statement.
     *
     * @return Statement as a serialised JWS signed by anchor key.
     */
    protected String subordinateStatement(final String subjectId, final Map<String, Object> metadata,
            final List<String> metadataPolicyCrit, final List<String> crit, final JWK subjectKey) {

        // The issuer is always anchorId and the signer is always trustedAnchorKey, whatever
        // subject key is passed.
        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(anchorId)
                .subject(subjectId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(subjectKey).toJSONObject(true))
                .claim("metadata", metadata)
                .claim("metadata_policy_crit", metadataPolicyCrit)
                .claim("crit", crit)
                .build();

        final EntityStatement<?> statement = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256,
                trustedAnchorKey, claimsSet);
        return statement.getJwt().serialize();
    }

    protected String rpSubordinateStatement(final String issuer, final JWK issuerKey, final JWK subjetKey,
            final String subjectId, final Map<String, Object> rpPolicy, final String... authorityHints) {

        // authorityHints are not written into this statement. The metadata is empty RP metadata,
        // and policy goes only into metadata_policy.
        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(issuer)
                .subject(subjectId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(subjetKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))
                .claim("metadata_policy", rpPolicy)
                .build();

        final EntityStatement<?> statement = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256,
                issuerKey, claimsSet);
        return statement.getJwt().serialize();
    }

    /**
     * An example subordinate statement signed by a given key.
     *
     * @param issuer Statement issuer.
     * @param issuerKey Statement signing key.
     * @param subjetKey Subject key to include in the statement.
     * @param subjectId Statement subject.
     * @param rpPolicy RP metadata policy to include in the statement.
     * @param constraints Constraints to include in the statement.
     *
     * @return Statement as a serialised JWS signed by the issuer key.
     */
    protected String subordinateStatement(final String issuer, final JWK issuerKey, final JWK subjetKey,
            final String subjectId, final Map<String, Object> rpPolicy, final Map<String, Object> constraints) {

        // Null rpPolicy or constraints are handed to the builder as given.
        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(issuer)
                .subject(subjectId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(subjetKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))
                .claim("metadata_policy", rpPolicy)
                .claim("constraints", constraints)
                .build();

        final EntityStatement<?> statement = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256,
                issuerKey, claimsSet);
        return statement.getJwt().serialize();
    }

    /**
     * Creates an unique client identifier.
     *
     * @return Unique identifier.
     */
    protected String uniqueClientId() {

        return String.format(clientIdPattern, clientIndex.getAndIncrement());
    }

    /**
     * Creates an unique identifier for an intermediate authority.
     *
     * @return Unique identifier.
     */
    protected String uniqueIntermediateId() {

        return String.format(intermediateIdPattern, intermediateIndex.getAndIncrement());
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement.
     * <p>
     * In this case the RP uses the default metadata and is signed by the leaf key. The subordinate statement
     * lists the RP as an openid_relying_party.
     *
     * @param clientId Entity ID for the RP.
     */
    protected void rpConfigureMockHttpClient(final String clientId) {

        try {

            // All three mappings form a chain from the RP straight to the anchor, since the
            // default authority hint is anchorId. Any setup exception fails the test instead of
            // leaving a partial mapping unnoticed.
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement.
     * <p>
     * In this case the RP is assumed to use the JWKS URI given as a parameter, with this URI given in the
     * federation entity metadata. The subordinate statement lists the RP as an openid_relying_party.
     *
     * @param clientId Entity ID for the RP.
     * @param jwksUri JWKS URI location for the RP key set. It is assumed that this is where the mock HTTP client
     *            expects to fetch the key set from.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final URI jwksUri) {

        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        try {

            metadata.setRedirectionURI(new URI(redirectUri));
            metadata.setJWKSetURI(jwksUri);
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId, metadata)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement.
     * <p>
     * In this case the RP is assumed to have a JWKS and use the leaf key to sign the entity configuration. The
     * subordinate statement lists the RP as an openid_relying_party.
     *
     * @param clientId Entity ID for the RP.
     * @param leafKey The key the client uses to sign the configuration.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final JWK leafKey) {

        try {

            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId, leafKey)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            // The anchor's statement still lists the shared leafKey. A different key passed here
            // gives a chain where the configuration's signer and the superior's listed key
            // disagree.
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement.
     * <p>
     * In this case the RP entity configuration contains the metadata given as a parameter. The subordinate
     * statement lists the RP as an openid_relying_party.
     *
     * @param clientId Entity ID for the RP.
     * @param metadata The metadata to use in the entity configuration.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final OIDCClientMetadata metadata) {

        try {
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId, metadata)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement.
     * <p>
     * In this case the RP uses the default entity configuration, and the subordinate statement lists the RP as an
     * openid_relying_party with the metadata given as a parameter.
     *
     * @param clientId Entity ID for the RP.
     * @param metadata The metadata to use in the subordinate statement.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final JSONObject metadata) {

        try {
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            // The given metadata goes into the anchor's subordinate statement, while the RP
            // configuration keeps the defaults.
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", metadata))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement. This method allows customisation of
     * the entity configuration instead of forcing the use of default settings.
     *
     * @param clientId Entity ID for the RP.
     * @param rpEntityConfiguration Custom entity configuration to use.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final String rpEntityConfiguration) {

        rpConfigureMockHttpClient(clientId, rpEntityConfiguration, trustedAnchorConfiguration());
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement. This method allows customisation of
     * the client and anchor configurations instead of forcing the use of default settings.
     *
     * @param clientId Entity ID for the RP.
     * @param rpEntityConfiguration Custom RP entity configuration to use.
     * @param trustedAnchorConfiguration Custom anchor entity configuration to use.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final String rpEntityConfiguration,
            final String trustedAnchorConfiguration) {

        try {

            // Both configurations come from the caller, so no URISyntaxException can arise here.
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration));
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))));
        } catch (UnsupportedOperationException | IOException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement. This method configures the subordinate
     * statement with the given anchor constraints.
     *
     * @param clientId Entity ID for the RP.
     * @param constraints Constraints to add to the subordinate statement.
     */
    protected void rpConfigureMockHttpClientWithAnchorConstraints(final String clientId,
            final Map<String, Object> constraints) {

        try {

            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            // Issued by the anchor and signed with trustedAnchorKey. It lists leafKey as the
            // subject key, matching the configuration's signer, and carries an empty RP policy
            // plus the given constraints.
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    anchorId, trustedAnchorKey, leafKey, clientId,
                    Map.of("openid_relying_party", Collections.emptyMap()), constraints)));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement. This method configures the subordinate
     * statement with the given metadata crit.
     *
     * @param clientId Entity ID for the RP.
     * @param crit Crit to add to the subordinate statement.
     */
    protected void rpConfigureMockHttpClientWithMetadataCrit(final String clientId,
            final List<String> crit) {

        try {

            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            // The list goes into metadata_policy_crit. The statement's crit claim is null.
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId),
                    mockResponse(subordinateStatement(clientId,
                            Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()), crit, null)));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement. This method configures both the entity
     * configuration and subordinate statement with their respective crit values.
     *
     * @param clientId Entity ID for the RP.
     * @param configCrit Crit to add to entity configuration.
     * @param subordinateCrit Crit to add to subordinate statement.
     */
    protected void rpConfigureMockHttpClientWithCrit(final String clientId,
            final List<String> configCrit, final List<String> subordinateCrit) {

        try {

            final OIDCClientMetadata metadata = new OIDCClientMetadata();
            metadata.setRedirectionURI(new URI(redirectUri));
            metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));

            // The configuration is signed with rpKey, and its jwks claim lists rpKey. The
            // subordinate statement below still lists leafKey.
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId,
                    metadata, null, configCrit, rpKey)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()),
                        null, subordinateCrit)));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an RP entity configuration and
     * its superior's entity configuration, and the subordinate statement.
     * <p>
     * In this case the RP is assumed to have both parts of the policy test vector applied to its best-guess entity
     * configuration. The returned trust chain is always constructed using one intermediate entity combined with
     * the manually trusted trust anchor.
     *
     * @param clientId Entity ID for the RP.
     * @param testVector A test vector containing all relevant client metadata and policy fields.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final Map<String, Object> testVector) {

        // A fresh intermediate per call keeps the mappings of different vectors from overwriting
        // each other.
        final String intermediateId = uniqueIntermediateId();
        try {

            // The vector must hold "metadata", "TA" and "INT" maps. A missing "metadata" throws on
            // isEmpty. A missing "TA" or "INT" makes Map.of throw NullPointerException, which is
            // not caught here.
            final Map<String, Object> vectorMetadata = (Map<String, Object>) testVector.get("metadata");
            // With empty metadata the trailing argument is an authority hint, not metadata. The RP
            // then points at the new intermediate instead of the anchor.
            if (vectorMetadata.isEmpty()) {
                // Empty metadata; use defaults
                mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId,
                        intermediateId)));
            } else {
                // Apply the vector metadata together with the default redirect URI and RP key set
                final Map<String, Object> metadata = new HashMap<>(vectorMetadata);
                metadata.put("redirect_uris", List.of(redirectUri));
                metadata.put("jwks", new JWKSet(rpKey.toPublicJWK()).toJSONObject());

                // OIDCClientMetadata.parse throws ParseException on invalid vector metadata, which
                // fails the test during setup.
                mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId,
                        OIDCClientMetadata.parse(new JSONObject(metadata)), intermediateId)));
            }
            mapResponse(entityConfigurationUrl(intermediateId), mockResponse(
                    intermediateConfiguration(intermediateId)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // This is the anchor's statement about the intermediate. It carries the TA policy and
            // lists intermediateKey, which signs the intermediate's own configuration and the
            // statement below.
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, intermediateId), mockResponse(
                    rpSubordinateStatement(anchorId, trustedAnchorKey, intermediateKey, intermediateId,
                            Map.of("openid_relying_party", (Map<String, Object>) testVector.get("TA")),
                                anchorId)));
            // The path must match the fetch endpoint intermediateConfiguration advertises
            // (intermediateId + "/fetch"). The listed subject key, leafKey, is the key that signs
            // the RP configuration built above.
            mapResponse(subordinateStatementUrl(intermediateId + "/fetch", clientId), mockResponse(
                    rpSubordinateStatement(intermediateId, intermediateKey, leafKey, clientId,
                            Map.of("openid_relying_party", (Map<String, Object>) testVector.get("INT")),
                                intermediateId)));
        } catch (UnsupportedOperationException | IOException | URISyntaxException | ParseException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Creates an "empty" OP metadata which should not trigger any errors if used.
     *
     * @param issuer Metadata issuer.
     *
     * @return OP metadata
     */
    protected OIDCProviderMetadata emptyOpMetadata(final String issuer) {

        // These are the fields the constructor requires: issuer, subject types and jwks_uri. The
        // jwks_uri is not mapped on the mock client.
        return new OIDCProviderMetadata(new Issuer(issuer), List.of(SubjectType.PUBLIC),
                URI.create("https://mock.example.org/jwks"));
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an OP entity configuration and
     * its superior's entity configuration, and the subordinate statement.
     * <p>
     * In this case the OP uses the "empty" OP metadata and is signed by the leaf key. The subordinate statement
     * lists the OP as an openid_provider.
     *
     * @param issuer Entity ID for the OP.
     */
    protected void opConfigureMockHttpClient(final String issuer) {

        try {

            mapResponse(entityConfigurationUrl(issuer), mockResponse(opEntityConfiguration(issuer)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, issuer), mockResponse(subordinateStatement(
                    issuer, Map.of("openid_provider", emptyOpMetadata(issuer).toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an OP entity configuration and
     * its superior's entity configuration, and the subordinate statement.
     * <p>
     * In this case the OP is assumed to have the metadata given in parameters.
     * The subordinate statement lists the OP as an openid_provider.
     *
     * @param issuer Entity ID for the OP.
     * @param metadata Metadata to include in the entity configuration.
     */
    protected void opConfigureMockHttpClient(final String issuer, final OIDCProviderMetadata metadata) {

        try {

            mapResponse(entityConfigurationUrl(issuer), mockResponse(opEntityConfiguration(issuer, metadata)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, issuer), mockResponse(subordinateStatement(
                    issuer, Map.of("openid_provider", metadata.toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an OP entity configuration and
     * its superior's entity configuration, and the subordinate statement.
     * <p>
     * In this case the OP uses the default entity configuration, and the subordinate statement lists the OP as an
     * openid_provider with the metadata given as a parameter.
     *
     * @param issuer Entity ID for the OP.
     * @param metadata The metadata to use in the subordinate statement.
     */
    protected void opConfigureMockHttpClient(final String issuer, final JSONObject metadata) {

        try {
            mapResponse(entityConfigurationUrl(issuer), mockResponse(opEntityConfiguration(issuer)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, issuer), mockResponse(subordinateStatement(
                    issuer, Map.of("openid_provider", metadata))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an OP entity configuration and
     * its superior's entity configuration, and the subordinate statement. This method allows customisation of
     * the entity configuration instead of forcing the use of default settings.
     *
     * @param issuer Entity ID for the OP.
     * @param opEntityConfiguration Custom OP entity configuration to use.
     */
    protected void opConfigureMockHttpClient(final String issuer, final String opEntityConfiguration) {

        try {

            mapResponse(entityConfigurationUrl(issuer), mockResponse(opEntityConfiguration));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, issuer), mockResponse(subordinateStatement(
                    issuer, Map.of("openid_provider", emptyOpMetadata(issuer).toJSONObject()))));
        } catch (UnsupportedOperationException | IOException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Configures a mock HTTP client to return a proper response for fetching an OP entity configuration and
     * its superior's entity configuration, and the subordinate statement. This method configures the subordinate
     * statement with the given anchor constraints.
     *
     * @param issuer Entity ID for the OP.
     * @param constraints Constraints to add to the subordinate statement.
     */
    protected void opConfigureMockHttpClientWithAnchorConstraints(final String issuer,
            final Map<String, Object> constraints) {

        try {

            mapResponse(entityConfigurationUrl(issuer), mockResponse(opEntityConfiguration(issuer)));
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            // Same shape as the RP variant, with the empty policy under openid_provider.
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, issuer), mockResponse(subordinateStatement(
                    anchorId, trustedAnchorKey, leafKey, issuer,
                    Map.of("openid_provider", Collections.emptyMap()), constraints)));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Loads a set of test vectors for testing metadata policy.
     *
     * @return Vectors containing both input data and expected results.
     *
     * @throws IOException If the test vectors can not be loaded or parsed.
     */
    protected List<Map<String, Object>> loadPolicyTestVectors() throws IOException {

        final ObjectMapper objectMapper = new ObjectMapper();
        final Resource file =
                new ClassPathResource("/net/shibboleth/idp/oidc/metadata/impl/metadata-policy-test-vectors-2025-02-13.json");
        final Charset utf8 = Charset.forName("UTF-8");
        // The assert only informs null analysis. Charset.forName throws rather than return null.
        assert utf8 != null;
        try {
            final List<Map<String, Object>> policies = objectMapper.readValue(file.getContentAsString(utf8),
                    new TypeReference<List<Map<String, Object>>>() {});
            assertNotNull(policies);
            return policies;
        } catch (final JsonProcessingException e) {
            // Parse errors surface as IOException, so callers handle a single checked type.
            throw new IOException("Could not parse JSON from the input", e);
        }
    }

    /**
     * Retrieves the response returned by a flow and confirms that it is an error.
     *
     * @param result Flow execution result.
     * @param message Message for assertions.
     *
     * @return The error response from the flow.
     */
    protected ErrorResponse parseErrorResponse(final FlowExecutionResult result, final String message) {

        final Response response = parseResponse(result);
        assertFalse(response.indicatesSuccess(), message);
        // Checked before the cast, so a wrong type fails with the message instead of a
        // ClassCastException.
        assertTrue(response instanceof ErrorResponse, message);
        return (ErrorResponse) response;
    }

    /**
     * Tests a flow's resulting response to verify that the flow finished with a given error code.
     *
     * @param result Result of the flow after execution.
     * @param errorCode Expected error code.
     * @param message Message for assertions.
     */
    protected void assertErrorCode(final FlowExecutionResult result, final String errorCode, final String message) {

        final ErrorResponse errorResponse = parseErrorResponse(result, message);
        assertEquals(errorResponse.getErrorObject().getCode(), errorCode, message);
    }

    /**
     * Tests a flow's resulting response to verify that the flow returned an error description that contains
     * the given string.
     *
     * @param result Result of the flow after execution.
     * @param errorDescription String that the description should contain.
     * @param message Message for assertions.
     */
    protected void assertErrorDescriptionContains(final FlowExecutionResult result, final String errorDescription,
            final String message) {

        final ErrorResponse errorResponse = parseErrorResponse(result, message);
        // Checked first, so a missing description fails the assertion instead of throwing
        // NullPointerException on contains.
        assertNotNull(errorResponse.getErrorObject().getDescription(), message);
        assertTrue(errorResponse.getErrorObject().getDescription().contains(errorDescription), message);
    }

    /**
     * Adds the JWT to the request parameters as a client assertion.
     *
     * @param requestParameters Request parameters.
     * @param jwt Assertion to add.
     */
    protected void populateClientAssertionParams(final Map<String, String> requestParameters, final JWT jwt) {
        // Existing values for these keys are replaced.
        requestParameters.put("client_assertion", jwt.serialize());
        requestParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
    }

    /**
     * Assertion for request parameters using jwt-bearer assertion type as the client authentication scheme.
     *
     * @param clientId Client ID that is posted to the token endpoint.
     * @param audience Assertion audience to use.
     *
     * @return Assertion to use as client assertion.
     */
    protected JWTClaimsSet validJwtAuthenticationClaimsSet(final String clientId, final String audience) {

        // Every call takes a fresh jti from idGenerator, so no two assertions share one. exp is
        // 600 seconds ahead, and no iat is set.
        return new JWTClaimsSet.Builder()
                .subject(clientId)
                .issuer(clientId)
                .audience(audience)
                .expirationTime(Date.from(Instant.now().plusSeconds(600)))
                .jwtID(idGenerator.generateIdentifier())
                .build();
    }

    /**
     * Generates a trust mark status response signed by a given key.
     *
     * @param issuer Statement issuer.
     * @param trustMark Trust mark to use.
     * @param status Status to return.
     * @param signerKey Issuer signing key.
     *
     * @return Signed statement.
     */
    protected String trustMarkStatusResponse(final String issuer, final String trustMark, final String status,
            final JWK signerKey) {

        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(issuer)
                .issueTime(Date.from(Instant.now()))
                .claim("trust_mark", trustMark)
                .claim("status", status)
                .build();

        // The typ header is set explicitly. The claims hold no exp and no sub.
        return TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, signerKey, "trust-mark-status-response+jwt",
                claimsSet).serialize();
    }

    /**
     * Loads a JWK from the given path.
     *
     * @param classPathLocation Credential location.
     *
     * @return Loaded credential.
     */
    protected static BasicJWKCredential loadCredential(final String classPathLocation) {
        final BasicJWKCredentialFactoryBean factory = new BasicJWKCredentialFactoryBean();
        factory.setResource(new ClassPathResource(classPathLocation));
        try {
            factory.afterPropertiesSet();
            // Any failure while building the credential fails the test. The return below only
            // satisfies the compiler, since fail always throws.
            return (BasicJWKCredential) factory.getObject();
        } catch (final Exception e) {
            fail();
        }
        return null;
    }

    /**
     * Retrieves the response message produced by the flow.
     *
     * @param result Flow execution result.
     *
     * @return Flow response.
     */
    protected Response parseResponse(final FlowExecutionResult result) {

        // The flow must end in the CommitResponse state, otherwise the test fails here before the
        // outbound message is read.
        assertFlowExecutionOutcome(result.getOutcome(), "CommitResponse");

        final ProfileRequestContext prc = retrieveProfileRequestContext(result);
        assertNotNull(prc);
        // Java assert only informs null analysis after the TestNG check above.
        assert prc != null;
        assertNotNull(prc.ensureOutboundMessageContext());
        final Object responseMessage = prc.ensureOutboundMessageContext().getMessage();
        assertNotNull(responseMessage);
        assertTrue(responseMessage instanceof Response);
        return (Response) responseMessage;
    }

    /**
     * Simple argument matcher for mocked queries. Accepts a single URI string, and compares it
     * to the string representation of the URI in an HTTP request, if an HTTP request is given.
     */
    protected class RequestUriMatcher implements ArgumentMatcher<ClassicHttpRequest> {

        /** Expected URI. */
        @Nonnull private final String uri;

        /**
         * Constructor.
         *
         * @param value Expected URI with which the query will be matched.
         */
        public RequestUriMatcher(final String value) {
            uri = Constraint.isNotEmpty(value, "URI value cannot be null");
        }

        /** {@inheritDoc} */
        public boolean matches(final ClassicHttpRequest match) {

            try {
                // Exact string comparison, so query parameter order and percent-encoding must
                // match what the flow sends byte for byte. A null request, or a URI that cannot be
                // built, never matches.
                return match != null && uri.equals(match.getUri().toString());
            } catch (URISyntaxException e) {
                return false;
            }
        }
    }
}
