package net.shibboleth.oidfed.profile.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.shibboleth.oidc.metadata.cache.InMemoryMetadataCache;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.configuration.DefaultEntityConfigurationFetchingStrategy;
import net.shibboleth.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.oidfed.metadata.jackson.JacksonTestingSupport;
import net.shibboleth.oidfed.metadata.util.EntityStatementHelper;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.oidfed.testing.TestFederationCredentials;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.EventContext;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * A small signed federation for the action tests: a leaf under an anchor, a trust mark issuer and a trust mark
 * owner, with a local HTTP server on 127.0.0.1 for the entities that must be fetched.
 */
public class TestFederation implements AutoCloseable {

    static final String LEAF = "https://rp.example.org";

    static final String ANCHOR = "https://anchor.example.org";

    static final String OWNER = "https://owner.example.org";

    static final String BASIC = "https://tm.example.org/basic";

    static final String DELEGATED = "https://tm.example.org/delegated";

    final ObjectMapper mapper = JacksonTestingSupport.payloadObjectMapper();

    final JWK leafKey = TestFederationCredentials.signingRSKey();

    final JWK anchorKey = TestFederationCredentials.trustAnchorKey();

    final JWK issuerKey = TestFederationCredentials.intermediateKey();

    final JWK ownerKey = TestFederationCredentials.delegatedTrustMarkOwnerKey();

    final Instant expiration = Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.SECONDS);

    final HttpServer server;

    final String base;

    /** The trust mark issuer, served at {@code <base>/issuer}. */
    final String issuer;

    TestFederation() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        issuer = base + "/issuer";
        serve("/issuer/.well-known/openid-federation", "application/entity-statement+jwt",
                statement(issuerKey, issuer, issuer, issuerKey, Map.of()));
    }

    /** Serves a body at a path. */
    void serve(final String path, final String contentType, final String body) {
        server.createContext(path, exchange -> {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** A signed entity statement carrying the subject's key and the extra claims. */
    String statement(final JWK signer, final String iss, final String sub, final JWK subjectKey,
            final Map<String, Object> claims) {
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer(iss).subject(sub)
                .issueTime(new Date()).expirationTime(Date.from(expiration))
                .claim("jwks", new JWKSet(subjectKey.toPublicJWK()).toJSONObject());
        claims.forEach(builder::claim);
        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, signer, builder.build()).serialize();
    }

    /** A {@code trust_marks} entry about the leaf, with a delegation when one is given. */
    Map<String, String> trustMark(final JWK signer, final String iss, final String type, final String delegation) {
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer(iss).subject(LEAF)
                .claim("trust_mark_type", type).issueTime(new Date()).expirationTime(Date.from(expiration));
        if (delegation != null) {
            builder.claim("delegation", delegation);
        }
        return Map.of("trust_mark_type", type,
                "trust_mark", FederationJwtSupport.trustMark(JWSAlgorithm.RS256, signer, builder.build()).serialize());
    }

    /** A delegation of a trust mark type from an owner to the issuer. */
    String delegation(final JWK signer, final String type) {
        return FederationJwtSupport.trustMarkDelegation(JWSAlgorithm.RS256, signer, new JWTClaimsSet.Builder()
                .issuer(OWNER).subject(issuer).claim("trust_mark_type", type).issueTime(new Date())
                .expirationTime(Date.from(expiration)).build()).serialize();
    }

    /** The chain leaf configuration, anchor's statement about the leaf, anchor configuration. */
    List<String> chain(final List<Map<String, String>> leafTrustMarks) {
        return List.of(
                statement(leafKey, LEAF, LEAF, leafKey, Map.of("trust_marks", leafTrustMarks, "authority_hints",
                        List.of(ANCHOR))),
                statement(anchorKey, ANCHOR, LEAF, leafKey, Map.of()),
                statement(anchorKey, ANCHOR, ANCHOR, anchorKey, Map.of(
                        "trust_mark_issuers", Map.of(BASIC, List.of(issuer), DELEGATED, List.of(issuer)),
                        "trust_mark_owners", Map.of(DELEGATED, Map.of("sub", OWNER,
                                "jwks", new JWKSet(ownerKey.toPublicJWK()).toJSONObject())))));
    }

    /** The parsed chain, with no trust marks on the leaf unless given. */
    List<EntityStatement<?>> parsedChain(final List<Map<String, String>> leafTrustMarks) {
        return EntityStatementHelper.deserializeTrustChain(chain(leafTrustMarks), mapper);
    }

    /** A request with an inbound message context. */
    ProfileRequestContext request() {
        final ProfileRequestContext profileRequestContext = new ProfileRequestContext();
        profileRequestContext.setInboundMessageContext(new MessageContext());
        return profileRequestContext;
    }

    /** A request whose trust chain context holds the chain as its only policy-compliant and selected chain. */
    ProfileRequestContext requestWithSelectedChain(final VerifiedTrustChain chain) {
        final ProfileRequestContext profileRequestContext = request();
        final RelyingPartyTrustChainContext context = trustChainContext(profileRequestContext);
        context.setPolicyCompliantTrustChains(List.of(chain));
        context.setSelectedTrustChain(chain);
        return profileRequestContext;
    }

    /** The trust chain context of a request, created when missing. */
    static RelyingPartyTrustChainContext trustChainContext(final ProfileRequestContext profileRequestContext) {
        return profileRequestContext.getInboundMessageContext().getSubcontext(RelyingPartyTrustChainContext.class,
                true);
    }

    /** The event an action signalled, null for none. */
    static String event(final ProfileRequestContext profileRequestContext) {
        final EventContext context = profileRequestContext.getSubcontext(EventContext.class);
        return context == null ? null : context.getEvent();
    }

    /** The entity configuration cache as the host wires it, fetching over HTTP. */
    InMemoryMetadataCache<EntityConfigurationContainer> configurationCache() throws Exception {
        final DefaultEntityConfigurationFetchingStrategy fetching = new DefaultEntityConfigurationFetchingStrategy();
        fetching.setHttpClient(HttpClients.createDefault());
        fetching.setObjectMapper(mapper);
        fetching.initialize();
        return new InMemoryMetadataCache<>(fetching, criteria -> criteria.get(SubjectEntityIDCriterion.class)
                .getValue());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
