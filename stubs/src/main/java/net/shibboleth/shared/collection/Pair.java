/* Stand-in for the host's library: a pair of values. */
package net.shibboleth.shared.collection;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Two values held together.
 *
 * @param <T1> type of the first value
 * @param <T2> type of the second value
 */
public class Pair<T1, T2> {

    /** First value. */
    @Nullable private final T1 first;

    /** Second value. */
    @Nullable private final T2 second;

    /**
     * Constructor.
     *
     * @param firstValue first value
     * @param secondValue second value
     */
    public Pair(@Nullable final T1 firstValue, @Nullable final T2 secondValue) {
        first = firstValue;
        second = secondValue;
    }

    /**
     * Get the first value.
     *
     * @return the first value
     */
    @Nullable public T1 getFirst() {
        return first;
    }

    /**
     * Get the second value.
     *
     * @return the second value
     */
    @Nullable public T2 getSecond() {
        return second;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Pair<?, ?> other && Objects.equals(first, other.first)
                && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "[" + first + ", " + second + "]";
    }
}
