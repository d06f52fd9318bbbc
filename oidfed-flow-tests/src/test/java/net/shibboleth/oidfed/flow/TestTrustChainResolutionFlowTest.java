/*
 * Drives the trust chain resolution admin flow end to end through Spring Web Flow and checks the
 * JSON it writes. Each test builds a relying party entity configuration carrying one or two signed
 * trust marks. It feeds that configuration and the related issuer, subordinate, anchor and status
 * documents to a mock HTTP client, sets request parameters, launches the flow and parses the
 * response body. The entityID, includeTrustMark and remoteTrustMarkValidation parameters decide
 * two expected counts: entries in the top-level JSON array and items in trust_mark_details of the
 * first entry. The shared entity configuration cache is emptied before every test, so documents
 * fetched in one test cannot answer for another.
 */
package net.shibboleth.oidfed.flow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.oidfed.testing.TestFederationCredentials;
import net.shibboleth.shared.collection.CollectionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.webflow.execution.FlowExecutionOutcome;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * The request, response, externalContext, flowExecutor, signing keys and document builders used
 * here are inherited from the base class. Tests in this class only arrange the inputs, run the
 * flow and read the outcome.
 */
public class TestTrustChainResolutionFlowTest extends AbstractFederationFlowTest {

    /**
     * Used both to register this test with the base class and as the ID passed to launchExecution,
     * so both always name the same flow.
     */
    @Nonnull
    public static final String FLOW_ID= "admin/oidfed/test-trust-chain-resolution";

    public TestTrustChainResolutionFlowTest() {
        // Hands the base class the flow ID and "ResponseView", the outcome ID that every test in
        // this class asserts once the flow has ended.
        super(FLOW_ID, "ResponseView");
    }

    /**
     * Injected from the test application context; the qualifier selects the bean by that name, so
     * clearing it here empties the same cache the flow reads.
     */
    @Autowired
    @Qualifier("shibboleth.oidfed.EntityConfigurationMetadataCache")
    MetadataCache<EntityConfigurationContainer> entityConfigurationCache;

    /**
     * Runs before every test method. Issuer, subordinate and trust anchor documents live at the
     * same URLs in every test, so without this a copy cached by an earlier test could be used
     * instead of the response the current test maps.
     */
    @BeforeMethod
    public void resetEntityConfigurationCache() {
        entityConfigurationCache.clearAll();
    }

    /**
     * Even with a complete valid setup mapped, status endpoint included, a request without an
     * entityID parameter is expected to end in ResponseView with an empty array. The empty result
     * therefore comes from the missing parameter alone.
     */
    @Test public void testWithNoParameters() throws Exception {
        request.setMethod("GET");

        // Serves both as the subject of the trust mark and as the entity ID of the relying party
        // configuration built below.
        final var entityId = super.uniqueClientId();
        // RS256 mark signed with trustMarkIssuerKey in the name of the trust mark issuer, for this
        // entity and type. It expires 300 seconds from now, so it stays valid for the run;
        // serialize yields the compact JWT string that is embedded below.
        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        // toPublicJWK keeps the private part of rpKey out of the JWK set published in the client
        // metadata.
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        // Relying party entity configuration listing one trust mark entry, whose trust_mark_type
        // equals the type inside the JWT, signed with leafKey.
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark)),
                leafKey);
        // Serves the relying party configuration through the mock HTTP client; the try block then
        // adds the documents used to check the trust mark issuer.
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration);
        try {
            // The trust mark issuer's own entity configuration, mapped at the URL
            // entityConfigurationUrl builds for that entity.
            mapResponse(entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            // Statement from the trust anchor's fetch endpoint about the issuer, with an empty
            // federation_entity metadata entry and built with trustMarkIssuerKey. It lets a chain
            // from the issuer up to the anchor be resolved.
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch",
                            "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement("https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()), trustMarkIssuerKey)));
            // Status endpoint answer with HTTP 200, the trust mark status JWT content type and
            // status active for this exact mark.
            mapResponse("https://trust-mark-issuer.federation.local/status",
                    mockResponse(200, "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse("https://trust-mark-issuer.federation.local",
                                    trustMark, "active", trustMarkIssuerKey)));
        } catch (final UnsupportedOperationException | IOException e) {
            // A failing mapping ends the test here instead of showing up later as an unexplained
            // flow result.
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        // The null argument means no input attributes; the flow takes its inputs from the request
        // parameters set above, reached through externalContext.
        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        // Zero entries: nothing is resolved when no entity is named.
        assertResponseArraySize(0);
    }

    /**
     * Same fixture as the test above, with the entity now named. One resolved entry is expected;
     * includeTrustMark is not set, so trust_mark_details is not checked.
     */
    @Test public void testWithOnlyEntityIDParameter() throws Exception {
        request.setMethod("GET");

        final var entityId = super.uniqueClientId();
        request.addParameter("entityID", entityId);
        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark)),
                leafKey);
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration);
        try {
            mapResponse(entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch",
                            "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement("https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()), trustMarkIssuerKey)));
            mapResponse("https://trust-mark-issuer.federation.local/status",
                    mockResponse(200, "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse("https://trust-mark-issuer.federation.local",
                                    trustMark, "active", trustMarkIssuerKey)));
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        // Exactly one entry, for the single entityID passed.
        assertResponseArraySize(1);
    }

    /**
     * The expiry lies 300 seconds in the past; issuer, key, subject and type match the valid
     * cases.
     */
    @Test public void testWithTrustMarkDetailsParameter_expiredTrustMark() throws Exception {
        final var entityId = super.uniqueClientId();
        // minusSeconds(300) puts the expiry five minutes before the run starts, so the mark has
        // already expired when the flow reads it.
        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark",
                Instant.now().minusSeconds(300)).serialize();
        testWithInvalidTrustMark(entityId, trustMark);
    }

    /**
     * Correct issuer URL, but the mark is signed with leafKey, the key of the relying party's own
     * configuration, and not with trustMarkIssuerKey.
     */
    @Test public void testWithTrustMarkDetailsParameter_wrongTrustMarkSignature() throws Exception {
        final var entityId = super.uniqueClientId();
        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, leafKey,
                "https://trust-mark-issuer.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark",
                Instant.now().plusSeconds(300)).serialize();
        testWithInvalidTrustMark(entityId, trustMark);
    }

    /**
     * The trust anchor issues and signs the mark here, with the default mock setup. The
     * anchor-as-issuer tests further down pass an anchor configuration mapping this type to the
     * anchor and expect the same kind of mark to be kept; this test expects it dropped.
     */
    @Test public void testWithTrustMarkDetailsParameter_untrustedTrustMarkIssuer() throws Exception {
        final var entityId = super.uniqueClientId();
        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustedAnchorKey,
                "https://trust-anchor.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        testWithInvalidTrustMark(entityId, trustMark);
    }

    /**
     * Shared body for the three invalid-mark tests. No status endpoint is mapped and remote
     * validation is not requested. The null-status test below keeps a valid mark under this same
     * setup, so rejection here comes from checks that need no status call.
     */
    protected void testWithInvalidTrustMark(final String entityId, final String trustMark) throws Exception {
        request.setMethod("GET");
        request.addParameter("entityID", entityId);
        // includeTrustMark=true asks the flow to report trust_mark_details for the entity.
        request.addParameter("includeTrustMark", "true");
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark)),
                leafKey);
        // Only the relying party configuration varies between callers; the issuer configuration
        // and subordinate statement below are the same as in the valid cases.
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration);
        try {
            mapResponse(entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch",
                            "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement("https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()), trustMarkIssuerKey)));
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        // The entity is still expected to resolve: an invalid mark removes the mark, not the
        // entity.
        assertResponseArraySize(1);
        // Zero details, because the only mark offered is rejected.
        assertTrustMarkDetails(0);
    }

    /**
     * The trust anchor itself issues the mark and signs it with trustedAnchorKey. This time the
     * mock client also serves an anchor configuration whose trust mark issuers name the anchor for
     * this type, and the mark is expected to be accepted.
     */
    @Test public void testTrustMarkWithAnchorAsIssuer_tmSignedWithLocallyTrustedKey() throws Exception {
        final var entityId = super.uniqueClientId();
        request.setMethod("GET");
        request.addParameter("entityID", entityId);
        request.addParameter("includeTrustMark", "true");
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustedAnchorKey,
                "https://trust-anchor.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark)),
                leafKey);
        // Maps a trust mark type to its allowed issuer IDs; this entry makes the anchor an
        // accepted issuer of the email-allowing type.
        final var trustMarkIssuers = Map.of("https://example.org/email-allowing-trust-mark",
                List.of("https://trust-anchor.federation.local"));
        // Built with a null first argument, the issuer map, trustedAnchorKey, a JWK set holding
        // only that key, and the base class's defaultTrustMarkOwners().
        final var anchorEntityConfiguration = trustedAnchorConfiguration(
                null, trustMarkIssuers, trustedAnchorKey, new JWKSet(trustedAnchorKey), defaultTrustMarkOwners());
        // Cleared again right before the run, so the anchor configuration built above is fetched
        // instead of any cached copy.
        entityConfigurationCache.clearAll();
        // The third argument serves the custom anchor configuration in place of the default one.
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration, anchorEntityConfiguration);

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        // Cleared right after the run, so this custom anchor configuration is not left cached once
        // the test ends.
        entityConfigurationCache.clearAll();
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        assertResponseArraySize(1);
        // One detail, since the anchor is listed as issuer and signs with its locally trusted key.
        assertTrustMarkDetails(1);
    }

    /**
     * The mark is signed with a second key that the anchor publishes next to trustedAnchorKey in
     * its own JWK set. The test expects the mark to be accepted, so a key taken from the anchor's
     * published set is enough here.
     */
    @Test public void testTrustMarkWithAnchorAsIssuer_tmSignedWithAdditionalAnchorKey() throws Exception {
        final var entityId = super.uniqueClientId();
        request.setMethod("GET");
        request.addParameter("entityID", entityId);
        request.addParameter("includeTrustMark", "true");
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        // A key other than trustedAnchorKey, taken from the test credentials.
        final var additionalKey = TestFederationCredentials.trustAnchorKeyUntrusted();
        // The published anchor JWK set holds both keys; the anchor configuration itself is still
        // signed with trustedAnchorKey.
        final var jwks = new JWKSet(List.of(trustedAnchorKey, additionalKey));
        final var trustMarkIssuers = Map.of("https://example.org/email-allowing-trust-mark",
                List.of("https://trust-anchor.federation.local"));
        final var anchorEntityConfiguration = trustedAnchorConfiguration(null, trustMarkIssuers,
                trustedAnchorKey, jwks, defaultTrustMarkOwners());
        // The trust mark is signed with the additional key, not with trustedAnchorKey.
        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, additionalKey,
                "https://trust-anchor.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark)),
                leafKey);
        entityConfigurationCache.clearAll();
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration, anchorEntityConfiguration);

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        entityConfigurationCache.clearAll();
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        assertResponseArraySize(1);
        // One detail, because the signing key appears in the anchor's published set.
        assertTrustMarkDetails(1);
    }

    /**
     * The same additional key signs the mark, but the anchor publishes only trustedAnchorKey. No
     * published key verifies the mark, so details are expected to be empty while the entity still
     * resolves.
     */
    @Test public void testTrustMarkWithAnchorAsIssuer_tmSignedWithAdditionalUnmappedAnchorKey() throws Exception {
        final var entityId = super.uniqueClientId();
        request.setMethod("GET");
        request.addParameter("entityID", entityId);
        request.addParameter("includeTrustMark", "true");
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final var additionalKey = TestFederationCredentials.trustAnchorKeyUntrusted();
        final var trustMarkIssuers = Map.of("https://example.org/email-allowing-trust-mark",
                List.of("https://trust-anchor.federation.local"));
        // Unlike the test above, the JWK set here holds trustedAnchorKey alone.
        final var anchorEntityConfiguration = trustedAnchorConfiguration(null, trustMarkIssuers,
                trustedAnchorKey, new JWKSet(trustedAnchorKey), defaultTrustMarkOwners());
        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, additionalKey,
                "https://trust-anchor.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark)),
                leafKey);
        entityConfigurationCache.clearAll();
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration, anchorEntityConfiguration);

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        entityConfigurationCache.clearAll();
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        assertResponseArraySize(1);
        // Zero details, in contrast with the one expected when the additional key is published.
        assertTrustMarkDetails(0);
    }

    /**
     * The entity configuration lists the mark under a type ending in -wrong, while the JWT inside
     * carries the email-allowing type. The expected empty array shows that this mismatch drops the
     * whole entity. An expired or badly signed mark drops only the mark.
     */
    @Test public void testWithTrustMarkDetailsParameter_unmatchingTrustMarkType() throws Exception {
        request.setMethod("GET");

        final var entityId = super.uniqueClientId();
        request.addParameter("entityID", entityId);
        request.addParameter("includeTrustMark", "true");
        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        // The trust_mark_type in this entry is the only value that differs from the mark's own
        // claim.
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark-wrong",
                        "trust_mark", trustMark)),
                leafKey);
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration);
        try {
            mapResponse(entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch",
                            "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement("https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()), trustMarkIssuerKey)));
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        // Zero entries, although entityID is set.
        assertResponseArraySize(0);
    }

    /**
     * Valid mark, no status endpoint mapped and remoteTrustMarkValidation not set. The mark is
     * expected to be kept, so without that parameter the status endpoint is not needed.
     */
    @Test public void testWithTrustMarkDetailsParameterNullStatusNoValidationRequired() throws Exception {
        request.setMethod("GET");

        final var entityId = super.uniqueClientId();
        request.addParameter("entityID", entityId);
        request.addParameter("includeTrustMark", "true");

        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark)),
                leafKey);
        // Only the issuer configuration and subordinate statement are mapped below; there is no
        // status URL.
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration);
        try {
            mapResponse(entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch",
                            "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement("https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()), trustMarkIssuerKey)));
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        assertResponseArraySize(1);
        // One detail, kept without any status call.
        assertTrustMarkDetails(1);
    }

    /**
     * remoteTrustMarkValidation=true with the status endpoint answering invalid. The mark is
     * otherwise valid but is expected to be dropped, leaving zero details.
     */
    @Test public void testWithTrustMarkDetailsParameterInvalidStatusRemoteValidationRequired() throws Exception {
        request.setMethod("GET");

        final var entityId = super.uniqueClientId();
        request.addParameter("entityID", entityId);
        request.addParameter("includeTrustMark", "true");
        // Asks the flow to confirm each trust mark with the issuer's status endpoint.
        request.addParameter("remoteTrustMarkValidation", "true");

        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark)),
                leafKey);
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration);
        try {
            mapResponse(entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch",
                            "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement("https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()), trustMarkIssuerKey)));
            // Status response signed with trustMarkIssuerKey and bound to this exact mark, but
            // with status invalid.
            mapResponse("https://trust-mark-issuer.federation.local/status",
                    mockResponse(200, "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse("https://trust-mark-issuer.federation.local",
                                    trustMark, "invalid", trustMarkIssuerKey)));
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        assertResponseArraySize(1);
        // The entity stays with one entry; only the mark is dropped after the status check.
        assertTrustMarkDetails(0);
    }

    /**
     * Counterpart of the test above: the same setup, except the status endpoint answers active and
     * the mark is expected to be kept.
     */
    @Test public void testWithTrustMarkDetailsParameterValidStatusRemoteValidationRequired() throws Exception {
        request.setMethod("GET");

        final var entityId = super.uniqueClientId();
        request.addParameter("entityID", entityId);
        request.addParameter("includeTrustMark", "true");
        request.addParameter("remoteTrustMarkValidation", "true");

        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark)),
                leafKey);
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration);
        try {
            mapResponse(entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch",
                            "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement("https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()), trustMarkIssuerKey)));
            mapResponse("https://trust-mark-issuer.federation.local/status",
                    mockResponse(200, "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse("https://trust-mark-issuer.federation.local",
                                    trustMark, "active", trustMarkIssuerKey)));
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        assertResponseArraySize(1);
        // One detail, kept after a successful status check.
        assertTrustMarkDetails(1);
    }

    /**
     * Two marks: the plain email-allowing mark and a delegated one. The delegation claim of the
     * delegated mark is a JWT from delegated-issuer naming the trust mark issuer as subject. With
     * remote validation on and both status responses active, both marks are expected in
     * trust_mark_details.
     */
    @Test public void testWithTwoTrustMarkDetailsParameterValidStatusRemoteValidationRequired() throws Exception {
        request.setMethod("GET");

        final var entityId = super.uniqueClientId();
        request.addParameter("entityID", entityId);
        request.addParameter("includeTrustMark", "true");
        request.addParameter("remoteTrustMarkValidation", "true");

        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));

        // Delegation claims: issuer delegated-issuer, subject the trust mark issuer that signs the
        // outer mark, the same type as the outer mark, and valid for 300 seconds.
        final var delegationBuilder = new JWTClaimsSet.Builder()
                .issuer("https://delegated-issuer.federation.local")
                .subject("https://trust-mark-issuer.federation.local")
                .claim("trust_mark_type", "https://trust-mark-example.federation.local/delegated")
                .issueTime(new Date())
                .expirationTime(Date.from(Instant.now().plusSeconds(300)));
        // Outer claims are built by hand so the delegation claim can be added. The subject is the
        // entity, the issuer is the trust mark issuer and the type equals the delegation's type.
        final var trustMarkBuilder = new JWTClaimsSet.Builder()
                .subject(entityId)
                .issuer("https://trust-mark-issuer.federation.local")
                .claim("trust_mark_type", "https://trust-mark-example.federation.local/delegated")
                .claim("delegation", FederationJwtSupport.trustMarkDelegation(JWSAlgorithm.RS256,
                        TestFederationCredentials.delegatedTrustMarkOwnerKey(), delegationBuilder.build()).serialize())
                .issueTime(new Date())
                .expirationTime(Date.from(Instant.now().plusSeconds(300)));
        // Signed with trustMarkIssuerKey over the prepared claims set, using the trustMark
        // overload that takes a full claims set.
        final var trustMark2 = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                trustMarkBuilder.build())
                .serialize();

        // Two entries, each with a trust_mark_type equal to the type inside its own JWT.
        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(
                        Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                                "trust_mark", trustMark),
                        Map.of("trust_mark_type", "https://trust-mark-example.federation.local/delegated",
                                "trust_mark", trustMark2)
                ),
                leafKey);
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration);
        try {
            mapResponse(entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch",
                            "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement("https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()), trustMarkIssuerKey)));
            // Two status responses registered under one status URL, each signed by the issuer and
            // tied to one of the two marks.
            mapResponses("https://trust-mark-issuer.federation.local/status",
                    mockResponse(200, "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse("https://trust-mark-issuer.federation.local",
                                    trustMark, "active", trustMarkIssuerKey)),
                    mockResponse(200, "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse("https://trust-mark-issuer.federation.local",
                                    trustMark2, "active", trustMarkIssuerKey))
            );
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        assertResponseArraySize(1);
        // Both marks are kept, giving two details.
        assertTrustMarkDetails(2);
    }

    /**
     * The delegation issuer is changed to an issuer other than delegated-issuer; the subject,
     * type, lifetime and signing key stay as in the valid case.
     */
    @Test public void testWithTwoTrustMarkDetailsParameterValidStatusRemoteValidationRequired_invalidDelegationIss() throws Exception {
        final var entityId = super.uniqueClientId();
        final var delegationBuilder = new JWTClaimsSet.Builder()
                .issuer("https://untrusted-delegated-issuer.federation.local")
                .subject("https://trust-mark-issuer.federation.local")
                .claim("trust_mark_type", "https://trust-mark-example.federation.local/delegated")
                .issueTime(new Date())
                .expirationTime(Date.from(Instant.now().plusSeconds(300)));
        testWithInvalidDelegatedTrustMark(entityId, delegationBuilder,
                TestFederationCredentials.delegatedTrustMarkOwnerKey());
    }

    /**
     * The delegation subject is the entity itself instead of the trust mark issuer that issues the
     * outer mark.
     */
    @Test public void testWithTwoTrustMarkDetailsParameterValidStatusRemoteValidationRequired_invalidDelegationSub() throws Exception {
        final var entityId = super.uniqueClientId();
        final var delegationBuilder = new JWTClaimsSet.Builder()
                .issuer("https://delegated-issuer.federation.local")
                .subject(entityId)
                .claim("trust_mark_type", "https://trust-mark-example.federation.local/delegated")
                .issueTime(new Date())
                .expirationTime(Date.from(Instant.now().plusSeconds(300)));
        testWithInvalidDelegatedTrustMark(entityId, delegationBuilder,
                TestFederationCredentials.delegatedTrustMarkOwnerKey());
    }

    /**
     * The delegation expired 300 seconds ago, while the outer mark it sits in is still valid.
     */
    @Test public void testWithTwoTrustMarkDetailsParameterValidStatusRemoteValidationRequired_invalidDelegationExp() throws Exception {
        final var entityId = super.uniqueClientId();
        final var delegationBuilder = new JWTClaimsSet.Builder()
                .issuer("https://delegated-issuer.federation.local")
                .subject("https://trust-mark-issuer.federation.local")
                .claim("trust_mark_type", "https://trust-mark-example.federation.local/delegated")
                .issueTime(new Date())
                .expirationTime(Date.from(Instant.now().minusSeconds(300)));
        testWithInvalidDelegatedTrustMark(entityId, delegationBuilder,
                TestFederationCredentials.delegatedTrustMarkOwnerKey());
    }

    /**
     * The delegation names a type that differs from the outer mark's type.
     */
    @Test public void testWithTwoTrustMarkDetailsParameterValidStatusRemoteValidationRequired_invalidDelegationType() throws Exception {
        final var entityId = super.uniqueClientId();
        final var delegationBuilder = new JWTClaimsSet.Builder()
                .issuer("https://delegated-issuer.federation.local")
                .subject("https://trust-mark-issuer.federation.local")
                .claim("trust_mark_type", "https://trust-mark-example.federation.local/unmatching-delegated")
                .issueTime(new Date())
                .expirationTime(Date.from(Instant.now().plusSeconds(300)));
        testWithInvalidDelegatedTrustMark(entityId, delegationBuilder,
                TestFederationCredentials.delegatedTrustMarkOwnerKey());
    }

    @Test public void testWithTwoTrustMarkDetailsParameterValidStatusRemoteValidationRequired_invalidDelegationSignature() throws Exception {
        final var entityId = super.uniqueClientId();
        final var delegationBuilder = new JWTClaimsSet.Builder()
                .issuer("https://delegated-issuer.federation.local")
                .subject("https://trust-mark-issuer.federation.local")
                .claim("trust_mark_type", "https://trust-mark-example.federation.local/delegated")
                .issueTime(new Date())
                .expirationTime(Date.from(Instant.now().plusSeconds(300)));
        // Only the delegation's signing key changes here, to the anchor key. The outer trust mark
        // is still signed with the issuer key, as in the valid case.
        testWithInvalidDelegatedTrustMark(entityId, delegationBuilder, trustedAnchorKey);
    }

    /**
     * Builds the same two-mark setup as the valid delegated test. Only the delegation claims and
     * the key that signs the delegation differ. The plain mark and both status responses are
     * identical to the valid case, so the expected single detail matches only the delegated mark
     * being rejected.
     */
    protected void testWithInvalidDelegatedTrustMark(final String entityId,
            final JWTClaimsSet.Builder delegationBuilder, final JWK delegationSigningKey) throws Exception {
        request.setMethod("GET");
        request.addParameter("entityID", entityId);
        request.addParameter("includeTrustMark", "true");
        // Remote validation is on, as in the valid case, so both status responses below are
        // consulted.
        request.addParameter("remoteTrustMarkValidation", "true");

        // This plain mark is the same in every caller and is meant to pass.
        final var trustMark = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                entityId, "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300))
                .serialize();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));

        // The outer claims stay fixed for all callers; only the embedded delegation changes.
        final var trustMarkBuilder = new JWTClaimsSet.Builder()
                .subject(entityId)
                .issuer("https://trust-mark-issuer.federation.local")
                .claim("trust_mark_type", "https://trust-mark-example.federation.local/delegated")
                .claim("delegation", FederationJwtSupport.trustMarkDelegation(JWSAlgorithm.RS256,
                        delegationSigningKey, delegationBuilder.build()).serialize())
                .issueTime(new Date())
                .expirationTime(Date.from(Instant.now().plusSeconds(300)));
        // delegationSigningKey signs the delegation. Passing a key other than the delegated owner key
        // makes its signature fail against the trust mark owner.
        final var trustMark2 = FederationJwtSupport.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey, trustMarkBuilder.build())
                .serialize();

        final var rpEntityConfiguration = rpEntityConfiguration(entityId, metadata,
                List.of(
                        Map.of("trust_mark_type", "https://example.org/email-allowing-trust-mark",
                                "trust_mark", trustMark),
                        Map.of("trust_mark_type", "https://trust-mark-example.federation.local/delegated",
                                "trust_mark", trustMark2)
                ),
                leafKey);
        // The mock setup below repeats the valid delegated test, so any difference in outcome
        // comes from the delegation alone.
        rpConfigureMockHttpClient(entityId, rpEntityConfiguration);
        try {
            mapResponse(entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch",
                            "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement("https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()), trustMarkIssuerKey)));
            mapResponses("https://trust-mark-issuer.federation.local/status",
                    mockResponse(200, "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse("https://trust-mark-issuer.federation.local",
                                    trustMark, "active", trustMarkIssuerKey)),
                    mockResponse(200, "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse("https://trust-mark-issuer.federation.local",
                                    trustMark2, "active", trustMarkIssuerKey))
            );
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        final var result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        final var outcome = result.getOutcome();
        Assert.assertEquals(outcome.getId(), "ResponseView");
        assertResponseArraySize(1);
        // One detail out of two marks offered.
        assertTrustMarkDetails(1);
    }

    /**
     * Parses the whole response body as a JSON array and compares its length with expected. A body
     * that is not JSON, or JSON that does not map to a List, such as an object, raises a
     * JsonProcessingException and fails the test with it.
     */
    protected void assertResponseArraySize(final int expected) {
        final var objectMapper= new ObjectMapper();
        try {
            // getContentAsString decodes with the mock response's character encoding, which is why
            // UnsupportedEncodingException is caught alongside the parse error.
            Assert.assertEquals(objectMapper.readValue(response.getContentAsString(), List.class).size(), expected);
        } catch (JsonProcessingException | UnsupportedEncodingException e) {
            Assert.fail("Could not deserialize response", e);
        }
    }

    /**
     * Reads the first array element and expects a trust_mark_details list in it; when the list is
     * found, its size is compared and the method returns. If the first element is not an object,
     * or the key is missing or not a list, control falls through to the final fail. An empty array
     * makes get(0) throw an uncaught IndexOutOfBoundsException, which also fails the test.
     */
    protected void assertTrustMarkDetails(final int expected) {
        final var objectMapper= new ObjectMapper();
        try {
            final var rootArray = objectMapper.readValue(response.getContentAsString(), List.class);
            // The pattern-matching instanceof both checks the type and binds the map; a null
            // element fails the check.
            if (rootArray.get(0) instanceof final Map<?, ?> map) {
                if (map.get("trust_mark_details") instanceof final List<?> details) {
                    // A size mismatch throws an AssertionError here, which the catch block below
                    // does not handle, so it fails the test directly.
                    Assert.assertEquals(details.size(), expected);
                    return;
                }
            }
        } catch (JsonProcessingException | UnsupportedEncodingException e) {
            Assert.fail("Could not deserialize response", e);
        }
        // Reached only when the expected structure is missing, never after a successful size
        // comparison.
        Assert.fail("Unexpected trust_mark_details");
    }

}
