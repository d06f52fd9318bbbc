/*
 * Tests how federation values stored as custom fields of a client's OIDC metadata are read back,
 * and where the trust anchor lookup takes its answer from. The test gives the client metadata a
 * validated anchor, a chain and a trust mark map, and checks the parse helpers against them. It
 * then puts that client in an OIDCMetadataContext, next to a RelyingPartyTrustChainContext that
 * holds a selected chain. The lookup must return the stored anchor while it is present. Once the
 * client is replaced by one with empty metadata, the lookup must return the selected chain's
 * anchor.
 */
package net.shibboleth.oidfed.profile.context.navigate;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.List;
import java.util.Map;

import net.shibboleth.oidc.metadata.context.OIDCMetadataContext;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.oidfed.metadata.payload.impl.EntityConfigurationPayloadImpl;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.oidfed.support.ClientInformationExtensionSupport;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Validated federation values read from client metadata, the anchor falling back to the selected chain. */
public class TrustAnchorIdLookupFunctionTest {

    private static final String ANCHOR = "https://anchor.example.org";

    /**
     * Builds an entity configuration whose issuer and subject are both entityId. The JWT is
     * unsigned and has empty claims, because only the payload is read here.
     */
    private EntityStatement<?> configuration(final String entityId) {
        final EntityConfigurationPayloadImpl payload = new EntityConfigurationPayloadImpl();
        payload.setIssuer(entityId);
        payload.setSubject(entityId);
        return new EntityConfigurationImpl(new SignedJWT(new JWSHeader(JWSAlgorithm.RS256),
                new JWTClaimsSet.Builder().build()), payload);
    }

    @Test
    public void readsValidatedValuesOrFallsBackToSelectedChain() {
        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setCustomField(ClientInformationExtensionSupport.KEY_VALIDATED_TRUST_ANCHOR, ANCHOR);
        metadata.setCustomField(ClientInformationExtensionSupport.KEY_VALIDATED_TRUST_CHAIN, List.of("a", "b"));
        // The "ignored" entry has a value that is not a list, and the expected map below shows
        // that such entries are dropped.
        metadata.setCustomField(ClientInformationExtensionSupport.KEY_VALIDATED_TRUST_MARK_IDS,
                Map.of("https://rp.example.org", List.of("https://tm.example.org/basic"), "ignored", "not a list"));
        final OIDCClientInformation client = new OIDCClientInformation(new ClientID("rp"), null, metadata, null);
        Assert.assertEquals(ClientInformationExtensionSupport.parseValidatedTrustChain(client), List.of("a", "b"));
        Assert.assertEquals(ClientInformationExtensionSupport.parseValidatedTrustMarkIds(client),
                Map.of("https://rp.example.org", List.of("https://tm.example.org/basic")));

        final ProfileRequestContext request = new ProfileRequestContext();
        request.setInboundMessageContext(new MessageContext());
        final RelyingPartyTrustChainContext trustChainContext = request.getInboundMessageContext()
                .getSubcontext(RelyingPartyTrustChainContext.class, true);
        // The RP comes first and the anchor second. The anchor's ID differs from ANCHOR, so the
        // asserts can tell which source the lookup used.
        trustChainContext.setSelectedTrustChain(new VerifiedTrustChain(List.of(configuration("https://rp.example.org"),
                configuration("https://selected-anchor.example.org")), null));
        final OIDCMetadataContext metadataContext =
                request.getInboundMessageContext().getSubcontext(OIDCMetadataContext.class, true);
        metadataContext.setClientInformation(client);
        // Both sources are present at this point, so the stored ANCHOR must win over the chain.
        Assert.assertEquals(new TrustAnchorIdLookupFunction().apply(request), ANCHOR);

        // Empty metadata removes the stored anchor, while the selected chain stays in place.
        metadataContext.setClientInformation(new OIDCClientInformation(new ClientID("rp"), null,
                new OIDCClientMetadata(), null));
        Assert.assertEquals(new TrustAnchorIdLookupFunction().apply(request), "https://selected-anchor.example.org");
    }
}
