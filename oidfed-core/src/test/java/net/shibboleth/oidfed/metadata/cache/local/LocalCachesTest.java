/*
 * Tests the provider's own local caches with no network. Two response strategies store a response
 * passed in through criteria, under a request key or a constant key. The expiration strategy takes
 * the earliest of the JWT exp, the container expiration and a maximum duration. Local trust
 * anchors are read from JSON and refused when they hold private keys. The metadata skeleton lookup
 * is checked against both a populated cache and an empty one.
 */
package net.shibboleth.oidfed.metadata.cache.local;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.shibboleth.oidc.metadata.cache.ExpirationTimeContext;
import net.shibboleth.oidc.metadata.cache.InMemoryMetadataCache;
import net.shibboleth.oidfed.messaging.impl.ResolveEntityRequest;
import net.shibboleth.oidfed.messaging.impl.ResolveEntityResponse;
import net.shibboleth.oidfed.metadata.cache.ResponseContainerExpirationCriterion;
import net.shibboleth.oidfed.metadata.jackson.JacksonTestingSupport;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.oidfed.testing.TestFederationCredentials;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.testng.Assert;
import org.testng.annotations.Test;

/** The provider's own caches: signed responses, local trust anchors, metadata skeleton. */
public class LocalCachesTest {

    private static final String ANCHOR = "https://anchor.example.org";

    /**
     * Signs every resolve response built in this class.
     */
    private final JWK key = TestFederationCredentials.trustAnchorKey();

    /**
     * A new instance on each call; the cache test relies on equal but distinct requests finding
     * the same entry.
     */
    private ResolveEntityRequest request() {
        return new ResolveEntityRequest(URI.create("https://op.example.org/resolve"), "https://rp.example.org",
                List.of(ANCHOR), List.of("openid_relying_party"), null);
    }

    /**
     * A null expiration leaves the exp claim out of the JWT entirely.
     */
    private ResolveEntityResponse response(final Instant expiration) {
        final SignedJWT jwt = FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, key, "resolve-response+jwt",
                new JWTClaimsSet.Builder().issuer("https://op.example.org").subject("https://rp.example.org")
                        .expirationTime(expiration == null ? null : Date.from(expiration)).build());
        return new ResolveEntityResponse(jwt);
    }

    @Test
    public void cachesOwnResolveResponsePerRequest() throws Exception {
        final DefaultResolveEntityResponseFetchingStrategy fetching =
                new DefaultResolveEntityResponseFetchingStrategy();
        fetching.initialize();
        // The request itself is the cache key, so entries are separated by endpoint, subject,
        // anchors and entity types.
        final InMemoryMetadataCache<NimbusResponseContainer> cache = new InMemoryMetadataCache<>(fetching,
                criteria -> criteria.get(ResolveEntityRequestCriterion.class).getRequest());
        cache.setExpirationStrategy(new DefaultNimbusResponseContainerExpirationTimeStrategy());
        final ResolveEntityResponse response = response(Instant.now().plusSeconds(600));

        // The response is supplied through NimbusResponseCriterion, so this get stores that exact
        // object rather than building one.
        final NimbusResponseContainer stored = cache.get(new CriteriaSet(new ResolveEntityRequestCriterion(request()),
                new NimbusResponseCriterion(response),
                new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)))).get(0);
        Assert.assertSame(stored.getResponse(), response);
        // Only the request criterion is given, so the same instance must come from the cache.
        Assert.assertSame(cache.get(new CriteriaSet(new ResolveEntityRequestCriterion(request()))).get(0), stored);
        // A different subject gives a different key, and with no response criterion there is
        // nothing to store, so the list is empty.
        Assert.assertTrue(cache.get(new CriteriaSet(new ResolveEntityRequestCriterion(new ResolveEntityRequest(
                URI.create("https://op.example.org/resolve"), "https://other.example.org", List.of(ANCHOR), null,
                null)))).isEmpty());
        Assert.assertEquals(response.toHTTPResponse().getEntityContentType().toString(),
                "application/resolve-response+jwt");
    }

    @Test
    public void expirationIsEarliestOfMaximumContainerAndJwt() {
        final DefaultNimbusResponseContainerExpirationTimeStrategy strategy =
                new DefaultNimbusResponseContainerExpirationTimeStrategy();
        final Instant now = Instant.now();
        // Truncated to seconds so it can equal the exp read back from the JWT.
        final Instant jwtExpiration = now.plusSeconds(600).truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
        final Instant containerExpiration = now.plusSeconds(1200);
        // JWT exp is now+600 s, the container expiration now+1200 s and the maximum now+3600 s, so
        // the earliest, the JWT's, wins.
        Assert.assertEquals(strategy.apply(new ExpirationTimeContext<>(new NimbusResponseContainer(
                response(jwtExpiration), containerExpiration), now, Duration.ofHours(1))), jwtExpiration);
        // With no exp claim, the choice is between now+1200 s and now+3600 s, giving the
        // container's.
        Assert.assertEquals(strategy.apply(new ExpirationTimeContext<>(new NimbusResponseContainer(
                response(null), containerExpiration), now, Duration.ofHours(1))), containerExpiration);
        // The maximum of one minute gives now+60 s, earlier than both the JWT's 600 s and the
        // container's 1200 s.
        Assert.assertEquals(strategy.apply(new ExpirationTimeContext<>(new NimbusResponseContainer(
                response(jwtExpiration), containerExpiration), now, Duration.ofMinutes(1))), now.plusSeconds(60));
    }

    @Test
    public void cachesOwnEntityConfigurationResponse() throws Exception {
        final DefaultEntityConfigurationResponseFetchingStrategy fetching =
                new DefaultEntityConfigurationResponseFetchingStrategy();
        fetching.initialize();
        final InMemoryMetadataCache<NimbusResponseContainer> cache =
                new InMemoryMetadataCache<>(fetching, criteria -> "self");
        final ResolveEntityResponse response = response(null);
        cache.get(new CriteriaSet(new NimbusResponseCriterion(response),
                new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300))));
        Assert.assertSame(cache.get(new CriteriaSet()).get(0).getResponse(), response);
    }

    @Test
    public void readsLocalTrustAnchorsAndRefusesPrivateKeys() throws Exception {
        final ObjectMapper mapper = JacksonTestingSupport.payloadObjectMapper();
        final TypeReference<Map<String, LocalKeyContainer>> type = new TypeReference<>() { };
        final DefaultLocalTrustAnchorsValidator validator = new DefaultLocalTrustAnchorsValidator();

        // Builds {"<anchor>": {"jwks": <set>}}. JWKSet.toString() emits only public key
        // parameters.
        final Map<String, LocalKeyContainer> anchors = mapper.readValue(
                "{\"" + ANCHOR + "\": {\"jwks\": " + new JWKSet(key.toPublicJWK()) + "}}", type);
        Assert.assertEquals(anchors.get(ANCHOR).getJWKSet().getKeys().get(0).getKeyID(), key.getKeyID());
        Assert.assertTrue(validator.test(anchors));

        final Map<String, LocalKeyContainer> withPrivate = mapper.readValue(
                "{\"" + ANCHOR + "\": {\"jwks\": " + new JWKSet(key).toString(false) + "}}", type);
        Assert.assertFalse(validator.test(withPrivate));
    }

    @Test
    public void skeletonLookupGivesCachedOrEmptyMetadata() throws Exception {
        final DefaultEntityConfigurationMetadataSkeletonLookupStrategy lookup =
                new DefaultEntityConfigurationMetadataSkeletonLookupStrategy();
        // The fetch function ignores its criteria and returns a fixed federation_entity map under
        // a constant key.
        lookup.setMetadataSkeletonCache(new InMemoryMetadataCache<>(
                criteria -> Map.of("federation_entity", Map.<String, Object>of("organization_name", "Example")),
                criteria -> "skeleton"));
        lookup.initialize();
        Assert.assertEquals(lookup.apply(new CriteriaSet()).getFederationEntityMetadata().get("organization_name"),
                "Example");

        final DefaultEntityConfigurationMetadataSkeletonLookupStrategy empty =
                new DefaultEntityConfigurationMetadataSkeletonLookupStrategy();
        // The fetch gives null, yet the lookup still returns an object; only its federation entity
        // metadata is null.
        empty.setMetadataSkeletonCache(new InMemoryMetadataCache<>(criteria -> null, criteria -> "skeleton"));
        empty.initialize();
        Assert.assertNull(empty.apply(new CriteriaSet()).getFederationEntityMetadata());
    }
}
