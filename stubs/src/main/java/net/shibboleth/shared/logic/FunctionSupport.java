/* Stand-in for the host's library: function helpers. */
package net.shibboleth.shared.logic;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Function helpers. */
public final class FunctionSupport {

    /** Constructor. */
    private FunctionSupport() {
    }

    /**
     * A function that always gives the same value.
     *
     * @param <T> input type
     * @param <U> output type
     * @param target the value
     * @return the function
     */
    @Nonnull public static <T, U> Function<T, U> constant(@Nullable final U target) {
        return input -> target;
    }
}
