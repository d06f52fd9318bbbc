/* Stand-in for the host's library: unmodifiable collection helpers. */
package net.shibboleth.shared.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/** Builds unmodifiable collections, dropping null elements where a copy is made. */
public final class CollectionSupport {

    /** Constructor. */
    private CollectionSupport() {
    }

    /**
     * An empty unmodifiable list.
     *
     * @param <T> element type
     * @return the list
     */
    @Nonnull public static <T> List<T> emptyList() {
        return List.of();
    }

    /**
     * An empty unmodifiable set.
     *
     * @param <T> element type
     * @return the set
     */
    @Nonnull public static <T> Set<T> emptySet() {
        return Set.of();
    }

    /**
     * An empty unmodifiable map.
     *
     * @param <K> key type
     * @param <V> value type
     * @return the map
     */
    @Nonnull public static <K, V> Map<K, V> emptyMap() {
        return Map.of();
    }

    /**
     * An unmodifiable list of the given elements.
     *
     * @param <T> element type
     * @param elements the elements, none null
     * @return the list
     */
    @SafeVarargs
    @Nonnull public static <T> List<T> listOf(@Nonnull final T... elements) {
        return List.of(elements);
    }

    /**
     * An unmodifiable copy of a collection as a list, without its null elements.
     *
     * @param <T> element type
     * @param source the collection to copy
     * @return the copy
     */
    @Nonnull public static <T> List<T> copyToList(@Nonnull final Collection<T> source) {
        return source.stream().filter(e -> e != null).toList();
    }

    /**
     * An unmodifiable copy of a collection as an ordered set, without its null elements.
     *
     * @param <T> element type
     * @param source the collection to copy
     * @return the copy
     */
    @Nonnull public static <T> Set<T> copyToSet(@Nonnull final Collection<T> source) {
        final Set<T> result = new LinkedHashSet<>(source);
        result.remove(null);
        return Collections.unmodifiableSet(result);
    }

    /**
     * An unmodifiable ordered copy of a map.
     *
     * @param <K> key type
     * @param <V> value type
     * @param source the map to copy
     * @return the copy
     */
    @Nonnull public static <K, V> Map<K, V> copyToMap(@Nonnull final Map<K, V> source) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(source));
    }
}
