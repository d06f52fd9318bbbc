/* Stand-in for the host's library: reads a JWK file into a BasicJWKCredential. */
package net.shibboleth.oidc.security.credential;

import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.springframework.core.io.Resource;

/** Reads the asymmetric JWK of a resource into a {@link BasicJWKCredential}. */
public class BasicJWKCredentialFactoryBean {

    /** The JWK resource. */
    @Nullable private Resource resource;

    /** The credential read. */
    @Nullable private BasicJWKCredential credential;

    /**
     * Set the JWK resource.
     *
     * @param jwkResource the resource
     */
    public void setResource(@Nullable final Resource jwkResource) {
        resource = jwkResource;
    }

    /**
     * Read the resource.
     *
     * @throws Exception if it cannot be read or is no asymmetric JWK
     */
    public void afterPropertiesSet() throws Exception {
        final AsymmetricJWK jwk = (AsymmetricJWK) JWK.parse(resource.getContentAsString(StandardCharsets.UTF_8));
        credential = new BasicJWKCredential(jwk.toPublicKey(), jwk.toPrivateKey());
    }

    /**
     * Get the credential read.
     *
     * @return the credential
     */
    @Nullable public BasicJWKCredential getObject() {
        return credential;
    }
}
