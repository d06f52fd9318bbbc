/* Stand-in for the host's library: predicate helpers. */
package net.shibboleth.shared.logic;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

/** Predicate helpers. */
public final class PredicateSupport {

    /** Constructor. */
    private PredicateSupport() {
    }

    /**
     * A predicate that always holds.
     *
     * @param <T> input type
     * @return the predicate
     */
    @Nonnull public static <T> Predicate<T> alwaysTrue() {
        return input -> true;
    }

    /**
     * A predicate that never holds.
     *
     * @param <T> input type
     * @return the predicate
     */
    @Nonnull public static <T> Predicate<T> alwaysFalse() {
        return input -> false;
    }
}
