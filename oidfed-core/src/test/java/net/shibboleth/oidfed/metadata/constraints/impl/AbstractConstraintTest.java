/*
 * Shared helpers for constraint tests that build Mockito-backed trust chains: a leaf entity
 * configuration first, any subordinate statements next and an anchor last. Subjects are stubbed
 * only where an entity identifier is given.
 */
package net.shibboleth.oidfed.metadata.constraints.impl;

import java.util.ArrayList;
import java.util.List;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.SubordinateStatement;

import org.mockito.Mockito;

public class AbstractConstraintTest {

    /**
     * The chain runs leaf first, then the subordinates in argument order, then a new anchor mock
     * whose unstubbed getSubject returns null; for example (e, s1, s2) yields [e, s1, s2, anchor].
     */
    protected List<EntityStatement<?>> initTrustChain(final EntityConfiguration entity,
                                                      final SubordinateStatement... subordinates) {
        final var anchor = Mockito.mock(EntityConfiguration.class);
        final var trustChain = new ArrayList<EntityStatement<?>>();
        trustChain.add(entity);
        // List.of throws on a null element, so every subordinate passed in must be non-null.
        List.of(subordinates).forEach(s -> {
            trustChain.add(s);
        });
        trustChain.add(anchor);
        return trustChain;
    }

    protected EntityConfiguration initEntityConfiguration(final String entityId) {
        // Only getSubject is stubbed, so every other getter on the mock returns Mockito's default
        // value.
        final var entity = Mockito.mock(EntityConfiguration.class);
        Mockito.when(entity.getSubject()).thenReturn(entityId);
        return entity;
    }

    protected SubordinateStatement initSubordinateStatement(final String entityId) {
        final var subordinate = Mockito.mock(SubordinateStatement.class);
        Mockito.when(subordinate.getSubject()).thenReturn(entityId);
        return subordinate;
    }

}
