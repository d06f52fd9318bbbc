/*
 * Tests the fetching strategies against a real HTTP server on a loopback ephemeral port, each
 * wired into an InMemoryMetadataCache the way the host wires them. The cases are fetching and
 * caching an entity configuration, refusing bad responses, using a supplied configuration without
 * a request, dropping a statement with a foreign signature, fetching a signed keyset, and calling
 * a resolve endpoint by GET or by authenticated POST. One server, client and request log are
 * shared by every test in the class. Each test therefore registers its own paths and reads the log
 * by path or by its last entry.
 */
package net.shibboleth.oidfed.metadata.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.shibboleth.oidc.metadata.cache.InMemoryMetadataCache;
import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.cache.configuration.DefaultEntityConfigurationCriteriaSetLookupFunction;
import net.shibboleth.oidfed.metadata.cache.configuration.DefaultEntityConfigurationFetchingStrategy;
import net.shibboleth.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.oidfed.metadata.cache.configuration.ProvidedEntityConfigurationContainer;
import net.shibboleth.oidfed.metadata.cache.configuration.ProvidedEntityConfigurationContainerCriterion;
import net.shibboleth.oidfed.metadata.cache.keyset.DefaultSignedKeysetCriteriaSetLookupFunction;
import net.shibboleth.oidfed.metadata.cache.keyset.DefaultSignedKeysetFetchingStrategy;
import net.shibboleth.oidfed.metadata.cache.keyset.SignedKeysetCacheIdentifier;
import net.shibboleth.oidfed.metadata.cache.keyset.SignedKeysetContainer;
import net.shibboleth.oidfed.metadata.cache.keyset.SubjectSignedKeysetCriterion;
import net.shibboleth.oidfed.metadata.cache.keyset.SubjectSignedKeysetUriCriterion;
import net.shibboleth.oidfed.metadata.cache.local.DefaultEntityStatementSignatureValidationFilterStrategy;
import net.shibboleth.oidfed.metadata.cache.resolver.DefaultResolveEntityTrustChainFetchingStrategy;
import net.shibboleth.oidfed.metadata.cache.resolver.ResolveEntityCacheContainerIdentifier;
import net.shibboleth.oidfed.metadata.cache.resolver.ResolveEntityCacheIdentifierCriterion;
import net.shibboleth.oidfed.metadata.cache.resolver.ResolveEntityResponseContainer;
import net.shibboleth.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.oidfed.metadata.jackson.JacksonTestingSupport;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.oidfed.testing.TestFederationCredentials;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Fetching from other federation entities through caches wired as the host wires them. */
public class FederationEndpointFetchingTest {

    /**
     * Object mapper used by the fetching strategies and by local parsing.
     */
    private final ObjectMapper mapper = JacksonTestingSupport.payloadObjectMapper();

    /**
     * Every self-signed statement publishes this key's public half in its jwks claim, whichever
     * key actually signs it.
     */
    private final JWK key = TestFederationCredentials.signingRSKey();

    /**
     * Truncated to whole seconds because JWT exp carries second precision, so the value read back
     * from a statement can equal this instant.
     */
    private final Instant expiration = Instant.now().plusSeconds(600).truncatedTo(ChronoUnit.SECONDS);

    /**
     * Handlers run on the server's thread while tests read on their own, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private CloseableHttpClient client;

    private HttpServer server;

    private String base;

    @BeforeClass
    public void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port; a backlog of 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The real port is known only after binding, so base is read from the server's address.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        client = HttpClients.createDefault();
    }

    @AfterClass
    public void stopServer() throws Exception {
        client.close();
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Serves a body at a path and records each request as "METHOD URI BODY". */
    private void serve(final String path, final String contentType, final String body) {
        // HttpServer refuses a second context for the same path, so each test must serve under its
        // own paths.
        server.createContext(path, exchange -> {
            // The body is read for every method, so POST form parameters appear in the record. For
            // a GET the body is empty and the record ends in a trailing space.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The exact length is sent so the client reads a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * Produces a statement with iss and sub both set to entityId. Its jwks claim always holds the
     * class key, so signing with any other key yields a statement whose signature matches none of
     * the keys it publishes.
     */
    private SignedJWT selfSigned(final JWK signingKey, final String type, final String entityId) {
        return FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, signingKey, type, new JWTClaimsSet.Builder()
                .issuer(entityId).subject(entityId).issueTime(new Date()).expirationTime(Date.from(expiration))
                .claim("jwks", new JWKSet(key.toPublicJWK()).toJSONObject()).build());
    }

    /**
     * Builds a configuration cache keyed by the subject entity ID string, so every lookup must
     * include a SubjectEntityIDCriterion.
     */
    private InMemoryMetadataCache<EntityConfigurationContainer> configurationCache() throws Exception {
        final DefaultEntityConfigurationFetchingStrategy fetching = new DefaultEntityConfigurationFetchingStrategy();
        fetching.setHttpClient(client);
        fetching.setObjectMapper(mapper);
        // Both strategies are initialized here because the components must be initialized before
        // use.
        fetching.initialize();
        final DefaultEntityStatementSignatureValidationFilterStrategy filter =
                new DefaultEntityStatementSignatureValidationFilterStrategy();
        filter.setTrustEngine(new StatementKeysTrustEngine());
        filter.initialize();
        final InMemoryMetadataCache<EntityConfigurationContainer> cache = new InMemoryMetadataCache<>(fetching,
                criteria -> criteria.get(SubjectEntityIDCriterion.class).getValue());
        // Because && binds tighter than ?:, a container is dropped only when it has a statement
        // and the signature filter returns null for it. Containers with a null statement, from
        // failed fetches, pass through untouched.
        cache.setFilter((container, context) -> container.getStatement() != null
                && filter.apply(container.getStatement(), context) == null ? null : container);
        return cache;
    }

    @Test
    public void fetchesAndCachesEntityConfiguration() throws Exception {
        final String entityId = base + "/rp";
        serve("/rp/.well-known/openid-federation", "application/entity-statement+jwt",
                selfSigned(key, "entity-statement+jwt", entityId).serialize());
        final InMemoryMetadataCache<EntityConfigurationContainer> cache = configurationCache();
        // The criterion asks for an hour, yet the test below expects the container to carry the
        // statement's own 600-second expiration.
        final CriteriaSet criteria = new CriteriaSet(new SubjectEntityIDCriterion(entityId),
                new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(3600)));

        final EntityConfigurationContainer container = cache.get(criteria).get(0);
        Assert.assertEquals(container.getStatement().getSubject(), entityId);
        Assert.assertEquals(container.getValidExpirationInstant(), expiration);
        // The second lookup must return the very same instance, showing it came from the cache and
        // not from a new fetch.
        Assert.assertSame(cache.get(criteria).get(0), container);
        // The log is shared with other tests, so only GETs under /rp/ are counted; exactly one
        // proves the second lookup made no request.
        Assert.assertEquals(requests.stream().filter(r -> r.startsWith("GET /rp/")).count(), 1);
        // The criteria-set lookup function must expose the container's own statement instance, not
        // a copy.
        Assert.assertSame(new DefaultEntityConfigurationCriteriaSetLookupFunction().apply(container)
                .get(SubjectEntityStatementCriterion.class).getValue(), container.getStatement());
    }

    @Test
    public void refusesWrongContentTypeTypeOrStatus() throws Exception {
        // Correct JWT served with the wrong content type.
        serve("/json/.well-known/openid-federation", "application/json",
                selfSigned(key, "entity-statement+jwt", base + "/json").serialize());
        // Correct content type, but the JWT header type is JWT rather than entity-statement+jwt.
        serve("/typ/.well-known/openid-federation", "application/entity-statement+jwt",
                selfSigned(key, "JWT", base + "/typ").serialize());
        final InMemoryMetadataCache<EntityConfigurationContainer> cache = configurationCache();
        // The third name has no registered context, so the server answers 404. All three cases
        // still yield a container with the entity ID but no statement, unlike the forged case,
        // which yields an empty list.
        for (final String name : List.of("json", "typ", "missing")) {
            final EntityConfigurationContainer container =
                    cache.get(new CriteriaSet(new SubjectEntityIDCriterion(base + "/" + name))).get(0);
            Assert.assertNull(container.getStatement(), name);
            Assert.assertEquals(container.getEntityId(), base + "/" + name);
        }
    }

    @Test
    public void usesProvidedConfigurationInsteadOfFetching() throws Exception {
        final String entityId = base + "/provided";
        // Parsed locally and never served, so a cache hit can only come from the supplied
        // criterion.
        final EntityConfiguration provided =
                EntityConfigurationImpl.parse(selfSigned(key, "entity-statement+jwt", entityId), mapper);
        final EntityConfigurationContainer container = configurationCache().get(new CriteriaSet(
                new SubjectEntityIDCriterion(entityId), new ProvidedEntityConfigurationContainerCriterion(
                        new ProvidedEntityConfigurationContainer(provided)))).get(0);
        Assert.assertSame(container.getStatement(), provided);
        // No request under /provided/ shows that the supplied configuration replaced the fetch
        // entirely.
        Assert.assertTrue(requests.stream().noneMatch(r -> r.contains("/provided/")));
    }

    @Test
    public void dropsConfigurationWithForeignSignature() throws Exception {
        // Signed with an untrusted key while the statement publishes the class key, so the
        // signature cannot be checked against the keys it carries.
        serve("/forged/.well-known/openid-federation", "application/entity-statement+jwt",
                selfSigned(TestFederationCredentials.trustAnchorKeyUntrusted(), "entity-statement+jwt",
                        base + "/forged").serialize());
        // Here a statement exists and fails the filter, so the whole container is removed and the
        // result list is empty.
        Assert.assertTrue(configurationCache().get(new CriteriaSet(new SubjectEntityIDCriterion(base + "/forged")))
                .isEmpty());
    }

    @Test
    public void fetchesSignedKeyset() throws Exception {
        final String entityId = base + "/keyed";
        // Parsed directly rather than fetched. It is the subject statement the keyset request is
        // made for, and half of the cache key.
        final EntityConfiguration configuration =
                EntityConfigurationImpl.parse(selfSigned(key, "entity-statement+jwt", entityId), mapper);
        serve("/keyed/jwks", "application/jwk-set+jwt", selfSigned(key, "jwk-set+jwt", entityId).serialize());
        final DefaultSignedKeysetFetchingStrategy fetching = new DefaultSignedKeysetFetchingStrategy();
        fetching.setHttpClient(client);
        fetching.setObjectMapper(mapper);
        fetching.initialize();
        // The cache key pairs the subject configuration with the keyset URI, so the same subject
        // at two URIs would be cached separately.
        final InMemoryMetadataCache<SignedKeysetContainer> cache = new InMemoryMetadataCache<>(fetching,
                criteria -> new SignedKeysetCacheIdentifier(configuration,
                        criteria.get(SubjectSignedKeysetUriCriterion.class).getValue()));

        final SignedKeysetContainer container = cache.get(new CriteriaSet(
                new SubjectEntityStatementCriterion(configuration),
                new SubjectSignedKeysetUriCriterion(entityId + "/jwks"))).get(0);
        Assert.assertEquals(container.getStatement().getIssuer(), entityId);
        Assert.assertEquals(container.getEntityId(), entityId);
        Assert.assertSame(new DefaultSignedKeysetCriteriaSetLookupFunction().apply(container)
                .get(SubjectSignedKeysetCriterion.class).getValue(), container.getStatement());
    }

    @Test
    public void fetchesResolveAnswerByGetOrAuthenticatedPost() throws Exception {
        final String subject = base + "/leaf";
        final String anchor = base + "/anchor";
        // The resolve response has no exp claim.
        serve("/resolver/resolve", "application/resolve-response+jwt", FederationJwtSupport.signedJwt(
                JWSAlgorithm.RS256, key, "resolve-response+jwt", new JWTClaimsSet.Builder().issuer(base + "/resolver")
                        .subject(subject).issueTime(new Date()).build()).serialize());
        final ResolveEntityCacheContainerIdentifier identifier = new ResolveEntityCacheContainerIdentifier(
                base + "/resolver/resolve", subject, List.of(anchor), List.of("openid_relying_party"));
        // Expected parameters, in order. They are compared after URL-decoding, so the URLs appear
        // here unencoded.
        final String parameters = "sub=" + subject + "&trust_anchor=" + anchor + "&entity_type=openid_relying_party";

        // Runs twice with a fresh strategy and cache each time, so the authenticated pass cannot
        // reuse the first pass's cached answer.
        for (final boolean authenticated : List.of(false, true)) {
            final DefaultResolveEntityTrustChainFetchingStrategy fetching =
                    new DefaultResolveEntityTrustChainFetchingStrategy();
            fetching.setHttpClient(client);
            fetching.setObjectMapper(mapper);
            if (authenticated) {
                // Client secret post authentication puts client_id and client_secret in the form
                // body, which is what forces a POST instead of a GET.
                fetching.setClientAuthenticationLookupStrategy(
                        criteria -> new ClientSecretPost(new ClientID("op"), new Secret("op-secret")));
            }
            fetching.initialize();
            final InMemoryMetadataCache<ResolveEntityResponseContainer> cache = new InMemoryMetadataCache<>(fetching,
                    criteria -> criteria.get(ResolveEntityCacheIdentifierCriterion.class).getIdentifier());

            final ResolveEntityResponseContainer container =
                    cache.get(new CriteriaSet(new ResolveEntityCacheIdentifierCriterion(identifier))).get(0);
            Assert.assertEquals(container.getStatement().getParsedPayload().getSubject(), subject);
            // The last logged request belongs to this pass, because the fresh cache must fetch
            // once.
            final String request = URLDecoder.decode(requests.get(requests.size() - 1), StandardCharsets.UTF_8);
            if (authenticated) {
                Assert.assertTrue(request.startsWith("POST /resolver/resolve " + parameters), request);
                Assert.assertTrue(request.contains("client_id=op") && request.contains("client_secret=op-secret"));
            } else {
                // For GET the parameters travel in the query string and the empty body leaves only
                // the trailing space in the record.
                Assert.assertEquals(request, "GET /resolver/resolve?" + parameters + " ");
            }
        }
    }
}
