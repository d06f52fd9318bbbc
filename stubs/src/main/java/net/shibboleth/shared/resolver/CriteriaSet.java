/* Stand-in for the host's library: a set of lookup criteria holding at most one of each class. */
package net.shibboleth.shared.resolver;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Criteria of a lookup, at most one of each class; adding one replaces the one of its class. */
public class CriteriaSet extends AbstractSet<Criterion> {

    /** The criteria by class. */
    @Nonnull private final Map<Class<? extends Criterion>, Criterion> criteria = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param initial the first criteria
     */
    public CriteriaSet(@Nonnull final Criterion... initial) {
        for (final Criterion c : initial) {
            add(c);
        }
    }

    /**
     * Get the criterion of a class.
     *
     * @param <T> criterion type
     * @param clazz the class
     * @return the criterion or null
     */
    @Nullable public <T extends Criterion> T get(@Nonnull final Class<T> clazz) {
        return clazz.cast(criteria.get(clazz));
    }

    @Override
    public boolean add(@Nonnull final Criterion criterion) {
        return criteria.put(criterion.getClass(), criterion) != criterion;
    }

    @Override
    @Nonnull public Iterator<Criterion> iterator() {
        return criteria.values().iterator();
    }

    @Override
    public int size() {
        return criteria.size();
    }
}
