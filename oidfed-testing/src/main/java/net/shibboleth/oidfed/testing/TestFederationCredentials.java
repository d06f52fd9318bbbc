package net.shibboleth.oidfed.testing;

import javax.annotation.Nonnull;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.interfaces.RSAPublicKey;

import net.shibboleth.oidc.security.credential.BasicJWKCredential;
import net.shibboleth.oidc.security.credential.BasicJWKCredentialFactoryBean;

import org.springframework.core.io.ClassPathResource;
import org.testng.Assert;

/** Various Key-material needed for various tests. */
public class TestFederationCredentials {

    /** Public and Private keys for the locally trusted trust anchor.
     * The key is a JWK because it needs a "kid". */
    @Nonnull public static JWK trustAnchorKey() {
        final BasicJWKCredential localAnchor = loadJWKCredential("/net/shibboleth/oidfed/testing/fed-local-anchor.jwk");
        // The cast requires the resource to hold an RSA key, otherwise this throws
        // ClassCastException. Only the key pair is copied from the credential, so the kid set
        // below is the one callers see.
        return new RSAKey.Builder((RSAPublicKey)localAnchor.getPublicKey())
                .privateKey(localAnchor.getPrivateKey())
                .keyID("locallyTrustedAnchorKey")
                .build();
    }
    
    /** Public and Private key for another, untrusted trust anchor. */
    @Nonnull public static JWK trustAnchorKeyUntrusted() {
        final BasicJWKCredential untrustedAnchor = loadJWKCredential("/net/shibboleth/oidfed/testing/fed-local-anchor2.jwk");
        // Uses a different key file and kid from trustAnchorKey, so the two anchors never share
        // key material or a kid.
        return new RSAKey.Builder((RSAPublicKey)untrustedAnchor.getPublicKey())
                .privateKey(untrustedAnchor.getPrivateKey())
                .keyID("anotherAnchorKey")
                .build();
    }
    
    /** Public and Private keys for the locally trusted intermediate. */
    @Nonnull public static JWK intermediateKey() {
        final BasicJWKCredential localIntermediate =
                loadJWKCredential("/net/shibboleth/oidfed/testing/fed-local-intermediate.jwk");
        return new RSAKey.Builder((RSAPublicKey)localIntermediate.getPublicKey())
                .privateKey(localIntermediate.getPrivateKey())
                .keyID("locallyTrustedIntermediateKey")
                .build();
    }
    
    /** Public and Private keys for the signing RP. */
    @Nonnull public static JWK signingRSKey() {
        final BasicJWKCredential signingRsKey = loadJWKCredential("/net/shibboleth/oidfed/testing/signing-rs.jwk");
        // Each call reloads the file and builds a new JWK; nothing is cached between calls.
        return new RSAKey.Builder((RSAPublicKey)signingRsKey.getPublicKey())
                .privateKey(signingRsKey.getPrivateKey())
                .keyID("signingRsKey")
                .build();
    }
    
    /** Public and Private keys for the delegated trust mark owner, a delegated statement issuer. */
    @Nonnull public static JWK delegatedTrustMarkOwnerKey() {
        final BasicJWKCredential delegatedOwner =
                loadJWKCredential("/net/shibboleth/oidfed/testing/fed-delegated-owner.jwk");
        return new RSAKey.Builder((RSAPublicKey)delegatedOwner.getPublicKey())
                .privateKey(delegatedOwner.getPrivateKey())
                .keyID("delegatedTrustMarkOwnerKey")
                .build();
    }
    
    // Helpers.
    
    /** Load the given classpath resource as a {@link BasicJWKCredential}. 
     * @param classPathLocation the path to load from.
     * @return the resulting BasicJWKCredential
     */
    public static BasicJWKCredential loadJWKCredential(@Nonnull final String classPathLocation) {
        final BasicJWKCredentialFactoryBean factory = new BasicJWKCredentialFactoryBean();
        factory.setResource(new ClassPathResource(classPathLocation));
        try {
            // Runs the Spring initialisation step, so the factory has processed the resource
            // before getObject is called.
            factory.afterPropertiesSet();
            return (BasicJWKCredential) factory.getObject();
        } catch (final Exception e) {
            // Any load failure, such as a missing or unreadable resource, fails the running test
            // instead of returning a value.
            Assert.fail();
            return null;// For the compiler, will be inaccessible.
        }
    }

}
