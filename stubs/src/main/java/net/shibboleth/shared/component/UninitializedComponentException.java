/* Stand-in for the host's library: use of a component before its initialization. */
package net.shibboleth.shared.component;

/** Thrown when a component is used before it was initialized. */
public class UninitializedComponentException extends RuntimeException {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public UninitializedComponentException(final String message) {
        super(message);
    }
}
