/*
 * Checks that ResolveEntityRequest equality and hash codes depend on the endpoint, subject, trust
 * anchors, entity types and client authentication. Each test builds a baseline through
 * defaultRequest and compares it with variants that change one or more constructor arguments,
 * mostly asserting in both directions so that equals stays symmetric. The assertions pin down
 * three rules: entity_types order is ignored, trust anchor order counts in the authenticated
 * cases, and only the client ID and method of a client secret credential matter, not the secret
 * itself. The hash tests mirror the equality cases, so requests that compare equal also hash
 * alike.
 */
package net.shibboleth.oidfed.messaging.impl;

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.net.URI;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ResolveEntityRequestTest {

    /**
     * Two endpoints so that a changed endpoint can be tested; the subject is varied elsewhere by
     * appending "2" to sub.
     */
    URI endpoint1 = URI.create("https://op.example.org/resolve");
    URI endpoint2 = URI.create("https://op2.example.org/resolve");
    String sub = "https://rp.example.org";
    String anchor1 = "https://anchor1.example.org";
    String anchor2 = "https://anchor2.example.org";
    /**
     * client2 differs from client1 only so that a changed client ID can be tested with the same
     * method and secret.
     */
    String client1 = "mockClientId1";
    String client2 = "mockClientId2";

    /**
     * Thin wrapper over the constructor so each variant reads as one call; the tests pass null for
     * the entity types and for the authentication.
     */
    private ResolveEntityRequest request(final URI uri, final String subject, final List<String> anchors,
                                         final List<String> types, final ClientAuthentication clientAuthentication) {
        return new ResolveEntityRequest(uri, subject, anchors, types, clientAuthentication);
    }

    /**
     * Baseline request with endpoint1 and sub, anchors ordered anchor1 then anchor2, and types
     * ordered relying party then provider; callers vary only the authentication.
     */
    private ResolveEntityRequest defaultRequest(final ClientAuthentication clientAuthentication) {
        return request(endpoint1, sub, List.of(anchor1, anchor2), List.of("openid_relying_party", "openid_provider"),
                clientAuthentication);
    }

    /**
     * Without authentication, equality must be reflexive, must return false against null, and must
     * be symmetric between two separately built baselines.
     */
    @Test
    public void testEqualsWithoutAuthentication() {
        var request = defaultRequest(null);
        Assert.assertTrue(request.equals(request));
        Assert.assertFalse(request.equals(null));
        Assert.assertTrue(request.equals(defaultRequest(null)));
        Assert.assertTrue(defaultRequest(null).equals(request));

        // check normalized entity_types lists
        Assert.assertTrue(request.equals(
                request(endpoint1, sub, List.of(anchor1, anchor2), List.of("openid_provider", "openid_relying_party"),
                        null)));
        // The reversed type order must also match when compared from the other side.
        Assert.assertTrue(
                request(endpoint1, sub, List.of(anchor1, anchor2), List.of("openid_provider", "openid_relying_party"),
                        null).equals(request));
        // A fresh request in the baseline order compares equal both ways.
        Assert.assertTrue(
                request.equals(request(endpoint1, sub, List.of(anchor1, anchor2), List.of("openid_relying_party", "openid_provider"), null)));
        Assert.assertTrue(
                request(endpoint1, sub, List.of(anchor1, anchor2), List.of("openid_relying_party", "openid_provider"),
                        null).equals(request));

        // Dropping anchor1 breaks equality, even though the types differ only in order.
        Assert.assertFalse(request.equals(
                request(endpoint1, sub, List.of(anchor2), List.of("openid_provider", "openid_relying_party"), null)));
        Assert.assertFalse(
                request(endpoint1, sub, List.of(anchor2), List.of("openid_provider", "openid_relying_party"), null).equals(
                        request));
        // Dropping openid_provider from the types breaks equality.
        Assert.assertFalse(request.equals(request(endpoint1, sub, List.of(anchor1, anchor2), List.of("openid_relying_party"), null)));
        Assert.assertFalse(request(endpoint1, sub, List.of(anchor2, anchor1), List.of("openid_relying_party"), null).equals(
                request));
        // Null entity types must not equal a non-empty type list.
        Assert.assertFalse(request.equals(request(endpoint1, sub, List.of(anchor2, anchor1), null, null)));
        Assert.assertFalse(request(endpoint1, sub, List.of(anchor2, anchor1), null, null).equals(request));
        // A request built with endpoint2 is not equal; its anchors are reversed as well.
        Assert.assertFalse(request.equals(
                request(endpoint2, sub, List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"), null)));
        Assert.assertFalse(
                request(endpoint2, sub, List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"), null).equals(
                        request));
        // Appending "2" gives a different subject, so the requests differ.
        Assert.assertFalse(request.equals(
                request(endpoint1, sub + "2", List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"), null)));
        Assert.assertFalse(request(endpoint1, sub + "2", List.of(anchor2, anchor1),
                List.of("openid_provider", "openid_relying_party"), null).equals(request));
    }

    /**
     * Hash codes must be stable across calls and across equal instances, including when the type
     * order is swapped.
     */
    @Test
    public void testHashWithoutAuthentication() {
        var request = defaultRequest(null);
        Assert.assertEquals(request.hashCode(), request.hashCode());
        Assert.assertEquals(request.hashCode(), defaultRequest(null).hashCode());
        // check normalized entity_types lists
        Assert.assertEquals(request.hashCode(),
                request(endpoint1, sub, List.of(anchor1, anchor2), List.of("openid_provider", "openid_relying_party"),
                        null).hashCode());
        // These inequality assertions expect the hash to reflect the endpoint, subject, anchors
        // and types, so a collision between these particular values would fail them.
        Assert.assertNotEquals(request.hashCode(),
                request(endpoint2, sub, List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"),
                        null).hashCode());
        Assert.assertNotEquals(request.hashCode(),
                request(endpoint1, sub + "2", List.of(anchor2, anchor1),
                        List.of("openid_provider", "openid_relying_party"), null).hashCode());
        Assert.assertNotEquals(request.hashCode(),
                request(endpoint1, sub, List.of(anchor1), List.of("openid_provider", "openid_relying_party"), null).hashCode());
        Assert.assertNotEquals(request.hashCode(),
                request(endpoint1, sub, List.of(anchor2, anchor1), List.of("openid_provider"), null).hashCode());
    }

    /**
     * Adds a ClientSecretBasic credential to the baseline; a request with authentication must not
     * equal one without it, in either direction.
     */
    @Test
    public void testEqualsWithClientSecretAuthentication() {
        var secretAuth = new ClientSecretBasic(new ClientID(client1), new Secret("mockSecret"));
        var request = defaultRequest(secretAuth);
        Assert.assertEquals(request, request);
        Assert.assertFalse(request.equals(defaultRequest(null)));
        Assert.assertFalse(defaultRequest(null).equals(request));
        // Two requests that hold the same credential instance are equal.
        Assert.assertEquals(request, defaultRequest(secretAuth));
        Assert.assertEquals(defaultRequest(secretAuth), request);
        // check normalized entity_types lists
        Assert.assertTrue(
                request(endpoint1, sub, List.of(anchor1, anchor2), List.of("openid_provider", "openid_relying_party"),
                        secretAuth).equals(request));
        // Reversing only the anchors, with every other value matching, makes the request unequal,
        // so anchor order is significant.
        Assert.assertFalse(
                request(endpoint1, sub, List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"),
                        secretAuth).equals(request));
        Assert.assertFalse(request.equals(
                request(endpoint1, sub, List.of(anchor2), List.of("openid_provider", "openid_relying_party"), secretAuth)));
        Assert.assertFalse(
                request(endpoint1, sub, List.of(anchor2), List.of("openid_provider", "openid_relying_party"), secretAuth).equals(
                        request));
        Assert.assertFalse(
                request.equals(request(endpoint1, sub, List.of(anchor2, anchor1), List.of("openid_relying_party"), secretAuth)));
        Assert.assertFalse(request(endpoint1, sub, List.of(anchor2, anchor1), List.of("openid_relying_party"), secretAuth).equals(
                request));
        Assert.assertFalse(request.equals(request(endpoint1, sub, List.of(anchor2, anchor1), null, secretAuth)));
        Assert.assertFalse(request(endpoint1, sub, List.of(anchor2, anchor1), null, secretAuth).equals(request));
        Assert.assertFalse(request.equals(
                request(endpoint2, sub, List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"), secretAuth)));
        Assert.assertFalse(
                request(endpoint2, sub, List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"),
                        secretAuth).equals(request));
        Assert.assertFalse(request.equals(request(endpoint1, sub + "2", List.of(anchor2, anchor1),
                List.of("openid_provider", "openid_relying_party"), secretAuth)));
        Assert.assertFalse(
                request(endpoint1, sub + "2", List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"),
                        secretAuth).equals(request));

        // A different client ID with the same method and secret breaks equality.
        Assert.assertFalse(
                request(endpoint1, sub, List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"),
                        new ClientSecretBasic(new ClientID(client2), new Secret("mockSecret"))).equals(request));
        // ClientSecretPost with the same client ID and secret does not equal ClientSecretBasic, so
        // the authentication method is part of equality.
        Assert.assertFalse(
                request(endpoint1, sub, List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"),
                        new ClientSecretPost(new ClientID(client1), new Secret("mockSecret"))).equals(request));
        // A different secret with a matching client ID and method still compares equal, so the
        // secret value is left out of the comparison.
        Assert.assertTrue(
                request(endpoint1, sub, List.of(anchor1, anchor2), List.of("openid_provider", "openid_relying_party"),
                        new ClientSecretBasic(new ClientID(client1), new Secret("wrongSecret"))).equals(request));
        // Here the secret differs too, but the reversed anchors are what make the request unequal.
        Assert.assertFalse(
                request(endpoint1, sub, List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"),
                        new ClientSecretBasic(new ClientID(client1), new Secret("wrongSecret"))).equals(request));
    }


    /**
     * With a credential, hashing follows the same rules as equality: the secret is ignored, while
     * the client ID and the method change the hash.
     */
    @Test
    public void testHashWithClientSecretAuthentication() {
        var secretAuth = new ClientSecretBasic(new ClientID(client1), new Secret("mockSecret"));
        var request = defaultRequest(secretAuth);
        Assert.assertEquals(request.hashCode(), request.hashCode());
        Assert.assertEquals(request.hashCode(), defaultRequest(secretAuth).hashCode());
        // check normalized entity_types lists
        Assert.assertEquals(request.hashCode(),
                request(endpoint1, sub, List.of(anchor1, anchor2), List.of("openid_provider", "openid_relying_party"),
                        secretAuth).hashCode());
        Assert.assertNotEquals(request.hashCode(),
                request(endpoint2, sub, List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"),
                        secretAuth).hashCode());
        Assert.assertNotEquals(request.hashCode(),
                request(endpoint1, sub + "2", List.of(anchor2, anchor1), List.of("openid_provider", "openid_relying_party"),
                        secretAuth).hashCode());
        Assert.assertNotEquals(request.hashCode(),
                request(endpoint1, sub, List.of(anchor1), List.of("openid_provider", "openid_relying_party"),
                        secretAuth).hashCode());
        Assert.assertNotEquals(request.hashCode(),
                request(endpoint1, sub, List.of(anchor2, anchor1), List.of("openid_provider"), secretAuth).hashCode());

        // Changing only the client ID must change the hash.
        Assert.assertNotEquals(request.hashCode(),
                defaultRequest(new ClientSecretBasic(new ClientID(client2), new Secret("mockSecret"))).hashCode());

        // Changing only the method from Basic to Post must change the hash.
        Assert.assertNotEquals(request.hashCode(),
                defaultRequest(new ClientSecretPost(new ClientID(client1), new Secret("mockSecret"))).hashCode());

        // Only the secret differs, so the hash must match, in line with equals treating these
        // requests as equal.
        Assert.assertEquals(request.hashCode(),
                defaultRequest(new ClientSecretBasic(new ClientID(client1), new Secret("wrongSecret"))).hashCode());

        // A null credential and a client2 credential must hash differently.
        Assert.assertNotEquals(defaultRequest(null).hashCode(),
                defaultRequest(new ClientSecretBasic(new ClientID(client2), new Secret("mockSecret"))).hashCode());
    }


}
