/* Stand-in for the host's library: the failure of a component's initialization. */
package net.shibboleth.shared.component;

/** Thrown when a component cannot be initialized. */
public class ComponentInitializationException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public ComponentInitializationException(final String message) {
        super(message);
    }
}
