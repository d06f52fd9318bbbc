/* Stand-in for the host's library: a supplier that never gives null. */
package net.shibboleth.shared.primitive;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A supplier that never gives null.
 *
 * @param <T> value type
 */
@FunctionalInterface
public interface NonnullSupplier<T> extends Supplier<T> {

    /**
     * A supplier of a fixed value.
     *
     * @param <T> value type
     * @param value the value
     * @return the supplier
     */
    @Nonnull static <T> NonnullSupplier<T> of(@Nonnull final T value) {
        return () -> value;
    }
}
