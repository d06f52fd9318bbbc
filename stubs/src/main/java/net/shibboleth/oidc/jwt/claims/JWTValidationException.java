/* Stand-in for the host's library: a JWT claim that failed its check. */
package net.shibboleth.oidc.jwt.claims;

/** Thrown when a JWT claim fails its check. */
public class JWTValidationException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public JWTValidationException(final String message) {
        super(message);
    }
}
