/* Stand-in for the host's library: a node of the tree of contexts that a request carries. */
package org.opensaml.messaging.context;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A context with at most one child context of each class. */
public abstract class BaseContext {

    /** Child contexts by class. */
    @Nonnull private final Map<Class<? extends BaseContext>, BaseContext> subcontexts = new LinkedHashMap<>();

    /**
     * Get the child context of a class.
     *
     * @param <T> context type
     * @param clazz the class
     * @return the child or null
     */
    @Nullable public <T extends BaseContext> T getSubcontext(@Nonnull final Class<T> clazz) {
        return getSubcontext(clazz, false);
    }

    /**
     * Get the child context of a class, creating it with its no-argument constructor if asked.
     *
     * @param <T> context type
     * @param clazz the class
     * @param autocreate whether to create a missing child
     * @return the child or null
     */
    @Nullable public <T extends BaseContext> T getSubcontext(@Nonnull final Class<T> clazz, final boolean autocreate) {
        final T existing = clazz.cast(subcontexts.get(clazz));
        if (existing != null || !autocreate) {
            return existing;
        }
        try {
            return addSubcontext(clazz.getDeclaredConstructor().newInstance());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + clazz, e);
        }
    }

    /**
     * Add a child context, replacing the one of its class.
     *
     * @param <T> context type
     * @param subcontext the child
     * @return the child
     */
    @Nonnull public <T extends BaseContext> T addSubcontext(@Nonnull final T subcontext) {
        subcontexts.put(subcontext.getClass(), subcontext);
        return subcontext;
    }
}
