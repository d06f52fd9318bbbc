/* Stand-in for the host's library: finds (or creates) a child context of a given class. */
package org.opensaml.messaging.context.navigate;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.opensaml.messaging.context.BaseContext;

/**
 * Gives the child context of a class of the context it is applied to.
 *
 * @param <ParentContext> type of the parent context
 * @param <ChildContext> type of the child context
 */
public class ChildContextLookup<ParentContext extends BaseContext, ChildContext extends BaseContext>
        implements Function<ParentContext, ChildContext> {

    /** Class of the child. */
    @Nonnull private final Class<ChildContext> childType;

    /** Whether a missing child is created. */
    private final boolean autocreate;

    /**
     * Constructor.
     *
     * @param type class of the child
     */
    public ChildContextLookup(@Nonnull final Class<ChildContext> type) {
        this(type, false);
    }

    /**
     * Constructor.
     *
     * @param type class of the child
     * @param createContext whether a missing child is created
     */
    public ChildContextLookup(@Nonnull final Class<ChildContext> type, final boolean createContext) {
        childType = type;
        autocreate = createContext;
    }

    @Override
    @Nullable public ChildContext apply(@Nullable final ParentContext parent) {
        return parent == null ? null : parent.getSubcontext(childType, autocreate);
    }
}
