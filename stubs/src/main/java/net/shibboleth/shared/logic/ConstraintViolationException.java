/* Stand-in for the host's library: a broken argument or state constraint. */
package net.shibboleth.shared.logic;

/** Thrown when a value breaks a constraint. */
public class ConstraintViolationException extends RuntimeException {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public ConstraintViolationException(final String message) {
        super(message);
    }
}
