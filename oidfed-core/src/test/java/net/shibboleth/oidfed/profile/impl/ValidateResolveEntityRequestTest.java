/*
 * Checks that ValidateResolveEntityRequest keeps only the requested trust anchors known locally. A
 * local trust anchors cache holds one anchor with the anchor's public key. A request naming an
 * unknown anchor and that anchor is narrowed to the known one and stored in the
 * RelyingPartyCachedMessageContext. A request naming no known anchor signals InvalidTrustAnchor.
 */
package net.shibboleth.oidfed.profile.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import net.shibboleth.oidc.metadata.cache.InMemoryMetadataCache;
import net.shibboleth.oidfed.messaging.impl.ResolveEntityRequest;
import net.shibboleth.oidfed.metadata.cache.local.DefaultLocalTrustAnchorsValidator;
import net.shibboleth.oidfed.metadata.cache.local.LocalKeyContainer;

import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Trust anchors of incoming resolve requests checked against the local trust anchors. */
public class ValidateResolveEntityRequestTest {

    @Test
    public void keepsOnlyLocallyTrustedAnchors() throws Exception {
        try (TestFederation federation = new TestFederation()) {
            // Hand-built JSON in which ANCHOR maps to an object whose jwks member holds the
            // anchor's public key set.
            final String localAnchors = "{\"" + TestFederation.ANCHOR + "\": {\"jwks\": "
                    + new JWKSet(federation.anchorKey.toPublicJWK()) + "}}";
            final ValidateResolveEntityRequest action = new ValidateResolveEntityRequest();
            // The fetch function parses that JSON on each fetch and returns null when
            // DefaultLocalTrustAnchorsValidator rejects the map. IOException is wrapped as
            // unchecked because the lambda cannot throw a checked exception.
            action.setLocalTrustAnchorsCache(new InMemoryMetadataCache<>(criteria -> {
                try {
                    final Map<String, LocalKeyContainer> anchors =
                            federation.mapper.readValue(localAnchors, new TypeReference<>() { });
                    return new DefaultLocalTrustAnchorsValidator().test(anchors) ? anchors : null;
                } catch (final IOException e) {
                    throw new UncheckedIOException(e);
                }
            }, criteria -> "local"));
            action.initialize();
            final URI endpoint = URI.create("https://op.example.org/resolve");
            // Endpoint and authentication are reused in the expected request, so the comparison
            // below differs only in the anchors.
            final ClientSecretBasic authentication = new ClientSecretBasic(new ClientID("rp"), new Secret("secret"));

            final ProfileRequestContext request = federation.request();
            request.getInboundMessageContext().setMessage(new ResolveEntityRequest(endpoint, TestFederation.LEAF,
                    List.of("https://untrusted.example.org", TestFederation.ANCHOR), List.of("openid_relying_party"),
                    authentication));
            action.execute(request);
            Assert.assertNull(TestFederation.event(request));
            // The validated request matches the original with the unknown anchor removed. The
            // entity, the entity types and the authentication are left as they were.
            Assert.assertEquals(request.getInboundMessageContext().getSubcontext(RelyingPartyCachedMessageContext.class)
                    .getValidatedRequest(), new ResolveEntityRequest(endpoint, TestFederation.LEAF,
                            List.of(TestFederation.ANCHOR), List.of("openid_relying_party"), authentication));

            final ProfileRequestContext untrusted = federation.request();
            // One anchor is unknown and the other is blank, with null entity types and
            // authentication. Neither anchor matches a local one, so the action signals
            // InvalidTrustAnchor.
            untrusted.getInboundMessageContext().setMessage(new ResolveEntityRequest(endpoint, TestFederation.LEAF,
                    List.of("https://untrusted.example.org", " "), null, null));
            action.execute(untrusted);
            Assert.assertEquals(TestFederation.event(untrusted), "InvalidTrustAnchor");
        }
    }
}
