/* Stand-in for the host's library: a failure while checking a security token. */
package org.opensaml.security;

/** Thrown when a security check cannot be made. */
public class SecurityException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     * @param cause the cause
     */
    public SecurityException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
