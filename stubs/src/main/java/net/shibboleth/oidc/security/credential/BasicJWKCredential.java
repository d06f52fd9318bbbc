/* Stand-in for the host's library: a key pair read from a JWK. */
package net.shibboleth.oidc.security.credential;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.annotation.Nullable;

/** The public and private key of a JWK. */
public class BasicJWKCredential {

    /** Public key. */
    @Nullable private final PublicKey publicKey;

    /** Private key. */
    @Nullable private final PrivateKey privateKey;

    /**
     * Constructor.
     *
     * @param publicPart the public key
     * @param privatePart the private key
     */
    public BasicJWKCredential(@Nullable final PublicKey publicPart, @Nullable final PrivateKey privatePart) {
        publicKey = publicPart;
        privateKey = privatePart;
    }

    /**
     * Get the public key.
     *
     * @return the key
     */
    @Nullable public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Get the private key.
     *
     * @return the key
     */
    @Nullable public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
