/* Stand-in for the host's library: a failed metadata cache lookup. */
package net.shibboleth.oidc.metadata.cache;

/** Thrown when a metadata cache lookup fails. */
public class MetadataCacheException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     * @param cause the cause
     */
    public MetadataCacheException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
