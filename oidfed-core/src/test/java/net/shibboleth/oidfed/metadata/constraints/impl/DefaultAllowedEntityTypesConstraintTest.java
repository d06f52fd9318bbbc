/*
 * Tests DefaultAllowedEntityTypesConstraint, whose validate takes a constraint value, the
 * subordinate statement that carries it and the whole trust chain. runConstraint builds a
 * four-statement chain from freshly signed JWTs: the leaf entity configuration, the intermediate's
 * statement about the leaf, the anchor's statement about the intermediate, and the anchor
 * configuration. It passes the anchor-issued statement as the one under check. The grid of small
 * tests shows that a null or non-list value fails and an empty list passes, whatever metadata is
 * present. A further test shows that validation removes disallowed metadata types from the leaf's
 * parsed payload in place.
 */
package net.shibboleth.oidfed.metadata.constraints.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.SubordinateStatement;
import net.shibboleth.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.oidfed.metadata.impl.SubordinateStatementImpl;
import net.shibboleth.oidfed.metadata.jackson.JWKSetDeserializer;
import net.shibboleth.oidfed.metadata.payload.EntityStatementPayload;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;
import net.shibboleth.oidfed.metadata.payload.claim.impl.MetadataImpl;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.oidfed.testing.TestFederationCredentials;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class DefaultAllowedEntityTypesConstraintTest {

    /**
     * Rebuilt and initialized before every test.
     */
    DefaultAllowedEntityTypesConstraint constraint;
    /**
     * Built once per class and used both by the constraint and to parse the test JWTs.
     */
    ObjectMapper objectMapper;

    /**
     * Entity IDs for the chain members: the anchor issues the intermediate's statement, and the
     * intermediate issues the subject's.
     */
    String anchor = "https://anchor.example.org";
    String intermediate = "https://intermediate.example.org";
    String subject = "https://subject.example.org";

    /**
     * Registers JavaTimeModule, a JWKSet deserializer for the jwks claim, and a mapping from the
     * Metadata interface to MetadataImpl.
     */
    @BeforeClass
    public void initMapper() {
        objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        final SimpleModule jacksonModule = new SimpleModule();
        jacksonModule.addDeserializer(JWKSet.class, new JWKSetDeserializer());
        SimpleAbstractTypeResolver jacksonTypeResolver = new SimpleAbstractTypeResolver();
        // Without this mapping Jackson cannot instantiate the abstract Metadata type when it
        // parses the metadata claim.
        jacksonTypeResolver.addMapping(Metadata.class, MetadataImpl.class);
        jacksonModule.setAbstractTypes(jacksonTypeResolver);
        objectMapper.registerModule(jacksonModule);
    }

    /**
     * The object mapper and ID are set before initialize(), and a new instance for each method
     * keeps one test's state out of the next.
     */
    @BeforeMethod
    public void init() throws ComponentInitializationException {
        constraint = new DefaultAllowedEntityTypesConstraint();
        constraint.setObjectMapper(objectMapper);
        constraint.setId("mockId");
        constraint.initialize();
    }

    /**
     * Each test name gives the value, the metadata on the anchor's subordinate statement, and the
     * leaf's metadata; a null value fails even with no metadata anywhere.
     */
    @Test
    public void testNullValue_nullMetadata_returnsFalse() throws JsonProcessingException {
        Assert.assertFalse(runConstraint(null, null, null));
    }

    @Test
    public void testWrongValue_nullMetadata_returnsFalse() throws JsonProcessingException {
        // A string in place of a list fails.
        Assert.assertFalse(runConstraint("not a list", null, null));
    }

    @Test
    public void testEmptyList_nullMetadata_returnsTrue() throws JsonProcessingException {
        // An empty allowed list passes.
        Assert.assertTrue(runConstraint(CollectionSupport.emptyList(), null, null));
    }

    /**
     * Empty metadata maps give the same outcomes as absent metadata, so the result depends only on
     * the value.
     */
    @Test
    public void testNullValue_emptySubordinateMetadata_returnsFalse() throws JsonProcessingException {
        Assert.assertFalse(runConstraint(null, CollectionSupport.emptyMap(), null));
    }

    @Test
    public void testWrongValue_emptySubordinateMetadata_returnsFalse() throws JsonProcessingException {
        Assert.assertFalse(runConstraint("not a list", CollectionSupport.emptyMap(), null));
    }

    @Test
    public void testEmptyList_emptySubordinateMetadata_returnsTrue() throws JsonProcessingException {
        Assert.assertTrue(runConstraint(CollectionSupport.emptyList(), CollectionSupport.emptyMap(), null));
    }

    @Test
    public void testNullValue_emptyConfigurationMetadata_returnsFalse() throws JsonProcessingException {
        Assert.assertFalse(runConstraint(null, null, CollectionSupport.emptyMap()));
    }

    @Test
    public void testWrongValue_emptyConfigurationMetadata_returnsFalse() throws JsonProcessingException {
        Assert.assertFalse(runConstraint("not a list", null, CollectionSupport.emptyMap()));
    }

    @Test
    public void testEmptyList_emptyConfigurationMetadata_returnsTrue() throws JsonProcessingException {
        Assert.assertTrue(runConstraint(CollectionSupport.emptyList(), null, CollectionSupport.emptyMap()));
    }

    @Test
    public void testNullValue_emptyMetadata_returnsFalse() throws JsonProcessingException {
        Assert.assertFalse(runConstraint(null, CollectionSupport.emptyMap(), CollectionSupport.emptyMap()));
    }

    @Test
    public void testWrongValue_emptyMetadata_returnsFalse() throws JsonProcessingException {
        Assert.assertFalse(runConstraint("not a list", CollectionSupport.emptyMap(), CollectionSupport.emptyMap()));
    }

    @Test
    public void testEmptyList_emptyMetadata_returnsTrue() throws JsonProcessingException {
        Assert.assertTrue(
                runConstraint(CollectionSupport.emptyList(), CollectionSupport.emptyMap(), CollectionSupport.emptyMap()));
    }

    /**
     * The chain runs from the leaf first to the anchor last; the statement under check is the
     * third element, and it carries subordinateMetadata, while leafMetadata goes on the leaf's
     * configuration.
     */
    protected boolean runConstraint(
            @Nullable final Object value,
            @Nullable final Map<String, Map<String, Object>> subordinateMetadata,
            @Nullable final Map<String, Map<String, Object>> leafMetadata
    ) throws JsonProcessingException {
        var subordinateStatement = subordinateStatement(intermediate, anchor, subordinateMetadata);
        // In every case here, the intermediate's statement about the subject has no metadata.
        var trustChain = new ArrayList<EntityStatement<?>>(List.of(
                entityConfiguration(subject, leafMetadata, TestFederationCredentials.signingRSKey()),
                subordinateStatement(subject, intermediate, null),
                subordinateStatement,
                entityConfiguration(anchor, null, TestFederationCredentials.trustAnchorKey())
        ));
        // validate receives the chain as well as the statement, so it can act on other chain
        // members, as the next test shows for the leaf.
        return constraint.validate(value, subordinateStatement, trustChain);
    }


    /**
     * The leaf publishes both openid_provider and openid_relying_party metadata; allowing only
     * openid_relying_party passes, drops the provider metadata and keeps the relying party
     * metadata.
     */
    @Test
    public void testEmptyList_leafRpOpMetadata_onlyRpAllowed_opMetadataRemoved()
            throws JsonProcessingException {
        var subordinateStatement = subordinateStatement(intermediate, anchor, null);
        var trustChain = new ArrayList<EntityStatement<?>>(List.of(
                entityConfiguration(subject, Map.of(
                        "openid_provider",
                        new AuthorizationServerMetadata(Issuer.parse(subject)).toJSONObject(),
                        "openid_relying_party",
                        new OIDCClientInformation(new ClientID(subject), new OIDCClientMetadata())
                                .toJSONObject()
                ), TestFederationCredentials.signingRSKey()),
                subordinateStatement(subject, intermediate, null),
                subordinateStatement,
                entityConfiguration(anchor, null, TestFederationCredentials.trustAnchorKey())
        ));
        Assert.assertTrue(
                constraint.validate(CollectionSupport.listOf("openid_relying_party"), subordinateStatement,
                        trustChain));
        // trustChain.get(0) is the leaf configuration, read after validate, so the removal happens
        // on the object held in the chain.
        Assert.assertNull(
                ((EntityStatementPayload) trustChain.get(0).getParsedPayload()).getMetadata()
                        .getOpenidProviderMetadata());
        Assert.assertNotNull(
                ((EntityStatementPayload) trustChain.get(0).getParsedPayload()).getMetadata()
                        .getOpenidRelyingPartyMetadata());
    }



    /**
     * Builds a statement about entityId issued by issuer, valid for 300 seconds from now; whatever
     * the issuer, it is signed with the trust anchor key and lists only that key's public part in
     * jwks.
     */
    @Nonnull
    protected SubordinateStatement subordinateStatement(
            @Nonnull String entityId,
            @Nonnull String issuer,
            @Nullable Map<String, Map<String, Object>> metadata) throws JsonProcessingException {
        var builder = new JWTClaimsSet.Builder()
                .issuer(issuer)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(TestFederationCredentials.trustAnchorKey()).toJSONObject(true));
        // The metadata claim is added only when given, so null yields a statement with no metadata
        // claim.
        if (metadata != null) {
            builder.claim("metadata", metadata);
        }
        var jwt = FederationJwtSupport.entityStatement(
                JWSAlgorithm.RS256, TestFederationCredentials.trustAnchorKey(), builder.build());
        // A Java assert only runs when the JVM has assertions enabled.
        assert jwt != null;
        return SubordinateStatementImpl.parse(jwt, objectMapper);
    }

    /**
     * Builds a self-issued entity configuration, with issuer equal to subject, valid for 300
     * seconds and signed with the given key, whose public part is listed in jwks; metadata is
     * added only when non-null.
     */
    protected EntityConfiguration entityConfiguration(
            @Nonnull final String entityId,
            @Nullable final Map<String, Map<String, Object>> metadata,
            @Nonnull final JWK key
    ) throws JsonProcessingException {
        var builder = new JWTClaimsSet.Builder()
                .issuer(entityId)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(key).toJSONObject(true));
        if (metadata != null) {
            builder.claim("metadata", metadata);
        }
        var jwt = FederationJwtSupport.entityStatement(
                JWSAlgorithm.RS256, key, builder.build());
        assert jwt != null;
        return EntityConfigurationImpl.parse(jwt, objectMapper);
    }


}
