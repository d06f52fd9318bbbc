/* Stand-in for the host's library: argument checks that throw ConstraintViolationException. */
package net.shibboleth.shared.logic;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Argument checks. */
public final class Constraint {

    /** Constructor. */
    private Constraint() {
    }

    /**
     * Checks that a value is not null.
     *
     * @param <T> value type
     * @param value the value
     * @param message message of the exception
     * @return the value
     */
    @Nonnull public static <T> T isNotNull(@Nullable final T value, @Nonnull final String message) {
        if (value == null) {
            throw new ConstraintViolationException(message);
        }
        return value;
    }

    /**
     * Checks that a string is neither null nor empty.
     *
     * @param value the string
     * @param message message of the exception
     * @return the string
     */
    @Nonnull public static String isNotEmpty(@Nullable final String value, @Nonnull final String message) {
        if (value == null || value.isEmpty()) {
            throw new ConstraintViolationException(message);
        }
        return value;
    }

    /**
     * Checks that a collection is neither null nor empty.
     *
     * @param <T> collection type
     * @param value the collection
     * @param message message of the exception
     * @return the collection
     */
    @Nonnull public static <T extends Collection<?>> T isNotEmpty(@Nullable final T value,
            @Nonnull final String message) {
        if (value == null || value.isEmpty()) {
            throw new ConstraintViolationException(message);
        }
        return value;
    }

    /**
     * Checks that a condition holds.
     *
     * @param condition the condition
     * @param message message of the exception
     * @return true
     */
    public static boolean isTrue(final boolean condition, @Nonnull final String message) {
        if (!condition) {
            throw new ConstraintViolationException(message);
        }
        return true;
    }
}
