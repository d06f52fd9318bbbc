/*
 * Test helpers for building signed federation statements. signedJwt signs claims with an RSA or EC
 * key and a typed header. entityStatement parses a signed JWT through payloadObjectMapper into an
 * entity configuration when issuer equals subject, and into a subordinate statement otherwise.
 * trustAnchor and chainWithIntermediate build on these to assemble chains. Failures call TestNG's
 * Assert.fail, which throws, so the null returns after it are never reached at run time.
 */
package net.shibboleth.oidfed.test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.oidfed.metadata.impl.SubordinateStatementImpl;
import net.shibboleth.oidfed.metadata.jackson.InstantDeserializer;
import net.shibboleth.oidfed.metadata.jackson.JWKSetDeserializer;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;
import net.shibboleth.oidfed.metadata.payload.claim.impl.MetadataImpl;
import net.shibboleth.oidfed.metadata.policy.FederationMetadataPolicyDeserializer;

import org.testng.Assert;

/** Utility Functions. */
public class TrustChainTestUtil {

    /**
     * Returns a four-element chain: the given leaf, a statement about the leaf signed by the
     * intermediate key, a statement about the intermediate signed by the trust anchor key, and the
     * trust anchor's self-issued configuration. Both 2048-bit RSA keys are generated anew on each
     * call, with fixed key IDs.
     */
    public static List<EntityStatement<?>> chainWithIntermediate(EntityStatement<?> leaf, String taId, String intermediateId) {
        try {
            RSAKey taKey = new RSAKeyGenerator(2048).keyID("mockTrustAnchorKey").keyUse(KeyUse.SIGNATURE).generate();
            RSAKey intermediateKey = new RSAKeyGenerator(2048).keyID("mockIntermediateKey").keyUse(
                    KeyUse.SIGNATURE).generate();

            EntityStatement<?> ta = trustAnchor(JWSAlgorithm.RS256, taKey, taId);
            EntityStatement<?> interEc = entityStatement(JWSAlgorithm.RS256, taKey,
                    new JWTClaimsSet.Builder().subject(intermediateId).issueTime(new
                            Date()).issuer(taId).build());
            EntityStatement<?> leafEc = entityStatement(JWSAlgorithm.RS256, intermediateKey,
                    new JWTClaimsSet.Builder(leaf.getJwt().getJWTClaimsSet()).subject(leaf.getSubject()).issueTime(new
                            Date()).issuer(intermediateId).build());
            return List.of(leaf, leafEc, interEc, ta);
        } catch (JOSEException | ParseException e) {
            Assert.fail("Could not construct trust chain", e);
            // Only there to satisfy the compiler, since Assert.fail has already thrown.
            return null;
        }
    }

    /**
     * Subject and issuer are both the trust anchor ID, so entityStatement parses the result as an
     * entity configuration. Only sub, iss and iat are set.
     */
    public static EntityStatement<?> trustAnchor(final JWSAlgorithm alg, final JWK key,
                                                 final String trustAnchor) {

        return entityStatement(alg, key, new JWTClaimsSet.Builder().subject(trustAnchor).issueTime(new
                Date()).issuer(trustAnchor).build());
    }

    public static EntityStatement<?> entityStatement(final JWSAlgorithm alg, final JWK key,
                                                                     final JWTClaimsSet claims) {
        // Signs with header type "entity-statement+jwt" and then picks the statement kind from the
        // claims.
        return entityStatement(signedJwt(alg, key, "entity-statement+jwt", claims));
    }

    public static EntityStatement<?> entityStatement(final SignedJWT jwt) {
        try {
            // Self-issued statements are entity configurations, the rest subordinate statements
            if (jwt.getJWTClaimsSet().getSubject().equals(jwt.getJWTClaimsSet().getIssuer())) {
                return EntityConfigurationImpl.parse(jwt, payloadObjectMapper());
            } else {
                return SubordinateStatementImpl.parse(jwt, payloadObjectMapper());
            }
        } catch (JsonProcessingException | ParseException e){
            Assert.fail("Could not construct entity configuration", e);
            return null;
        }
    }

    /**
     * Builds a new mapper on every call. It registers deserializers for MetadataPolicy, JWKSet and
     * Instant, and resolves the abstract Metadata type to MetadataImpl so payload metadata can be
     * instantiated.
     */
    @Nonnull
    public static ObjectMapper payloadObjectMapper() {

        final SimpleModule jacksonModule = new SimpleModule();
        jacksonModule.addDeserializer(MetadataPolicy.class, new FederationMetadataPolicyDeserializer("scope"));
        jacksonModule.addDeserializer(JWKSet.class, new JWKSetDeserializer());
        jacksonModule.addDeserializer(Instant.class, new InstantDeserializer());

        final SimpleAbstractTypeResolver jacksonResolver = new SimpleAbstractTypeResolver();
        jacksonResolver.addMapping(Metadata.class, MetadataImpl.class);
        jacksonModule.setAbstractTypes(jacksonResolver);

        final ObjectMapper jacksonMapper = new ObjectMapper();
        jacksonMapper.registerModule(jacksonModule);
        return jacksonMapper;
    }

    /**
     * Signs a trust-mark JWT with header type "trust-mark+jwt" and the mark's type in the
     * "trust_mark_type" claim. A null exp passes null as the expiration time.
     */
    public static SignedJWT trustMark(JWSAlgorithm alg, JWK key, String iss, String sub, String markSpec, Instant exp) {
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
                .subject(sub)
                .issuer(iss)
                .claim("trust_mark_type", markSpec)
                .issueTime(new Date())
                .expirationTime(exp == null ? null : Date.from(exp));

        return signedJwt(alg, key, "trust-mark+jwt", builder.build());
    }

    public static SignedJWT signedJwt(final JWSAlgorithm alg, final JWK key, final String type,
                                                      final JWTClaimsSet claims) {

        // The header carries the algorithm, the given type and the key's own key ID.
        final JWSHeader header = new JWSHeader.Builder(alg).type(new JOSEObjectType(type)).keyID(key.getKeyID()).build();

        return signedJwt(alg, key, header, claims);
    }

    public static SignedJWT signedJwt(final JWSAlgorithm alg, final JWK key, final JWSHeader header,
                                                      final JWTClaimsSet claims) {

        final SignedJWT jwt = new SignedJWT(header, claims);
        try {
            // Any algorithm outside the RSA family is signed with ECDSA. The key must therefore
            // convert to an RSA key or an EC key to match.
            if (JWSAlgorithm.Family.RSA.contains(alg)) {
                final RSASSASigner signer = new RSASSASigner(key.toRSAKey());
                jwt.sign(signer);
            } else {
                final ECDSASigner signer = new ECDSASigner(key.toECKey());
                jwt.sign(signer);
            }
            return jwt;
        } catch (JOSEException e) {
            Assert.fail("Could not construct signed JWT", e);
            return null;
        }
    }

}
