/*
 * Tests the validate method of DefaultNamingConstraintsConstraint, which takes a map of
 * "permitted" and/or "excluded" name lists, the subordinate statement carrying them and the trust
 * chain. The cases check that null, non-map and null-list values are rejected. They then cover how
 * entity identifiers are matched: the subjects of the leaf and of the statements between the leaf
 * and the given subordinate are expected to be checked, and statements after the subordinate are
 * not.
 */
package net.shibboleth.oidfed.metadata.constraints.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.SubordinateStatement;
import net.shibboleth.shared.component.ComponentInitializationException;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class DefaultNamingConstraintsConstraintTest extends AbstractConstraintTest {

    DefaultNamingConstraintsConstraint constraint;

    /**
     * A fresh, initialized instance per test means no state is shared between cases.
     */
    @BeforeMethod
    public void init() throws ComponentInitializationException {
        constraint = new DefaultNamingConstraintsConstraint();
        constraint.setId("mockId");
        constraint.initialize();
    }

    @Test
    public void validate_nullInput_shouldReturnFalse() {
        // Both mocks are unstubbed and their subjects return null, so only the null constraint
        // value is under test.
        final EntityConfiguration entity = Mockito.mock(EntityConfiguration.class);
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        Assert.assertFalse(constraint.validate(null, subordinate, initTrustChain(entity, subordinate)));
    }

    @Test
    public void validate_wrongInput_shouldReturnFalse() {
        // A list instead of the expected map of name lists; validate is expected to return false
        // instead of throwing.
        final List<String> constraints = List.of("should", "not", "be", "list");
        final EntityConfiguration entity = Mockito.mock(EntityConfiguration.class);
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        Assert.assertFalse(constraint.validate(constraints, subordinate, initTrustChain(entity, subordinate)));
    }

    @Test
    public void validate_wrongInput_nullPermitted_shouldReturnFalse() {
        // HashMap is used because Map.of rejects null values. The leaf has a real subject, so the
        // expected failure can only come from the key being present with a null list.
        final HashMap<String, List<String>> constraints = new HashMap<>();
        constraints.put("permitted", null);
        final EntityConfiguration entity = initEntityConfiguration("https://entity.federation.local");
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        Assert.assertFalse(constraint.validate(constraints, subordinate, initTrustChain(entity, subordinate)));
    }

    @Test
    public void validate_wrongInput_nullExcluded_shouldReturnFalse() {
        // This mirrors the null permitted case for the excluded key.
        final HashMap<String, List<String>> constraints = new HashMap<>();
        constraints.put("excluded", null);
        final EntityConfiguration entity = initEntityConfiguration("https://entity.federation.local");
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        Assert.assertFalse(constraint.validate(constraints, subordinate, initTrustChain(entity, subordinate)));
    }

    @Test
    public void validate_validInput_leafPassingPermitted_shouldReturnTrue() {
        final Map<String, List<String>> constraints = Map.of("permitted", List.of(".federation.local"));
        final EntityConfiguration entity = initEntityConfiguration("https://entity.federation.local");
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        Assert.assertTrue(constraint.validate(constraints, subordinate, initTrustChain(entity, subordinate)));
    }

    @Test
    public void validate_validInput_longerChainPassingPermitted_shouldReturnTrue() {
        final Map<String, List<String>> constraints = Map.of("permitted", List.of(".federation.local"));
        final EntityConfiguration entity = initEntityConfiguration("https://entity.federation.local");
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        // The leaf, sub1 and sub2 all fall under ".federation.local". The statement after the
        // subordinate is in another domain, yet the result is true, so it is expected to be
        // ignored.
        Assert.assertTrue(constraint.validate(constraints, subordinate, initTrustChain(entity, initSubordinateStatement("https://sub1.federation.local"), initSubordinateStatement("https://sub2.federation.local"), subordinate, initSubordinateStatement("https://nomatter.other-federation.local"))));
    }

    @Test
    public void validate_validInput_notPassingPermitted_shouldReturnFalse() {
        final Map<String, List<String>> constraints = Map.of("permitted", List.of(".federation.local"));
        // The host "entity.other-federation.local" ends in "-federation.local", not
        // ".federation.local", because a hyphen precedes "federation"; the leading dot in the
        // permitted name is expected to stop it matching.
        final EntityConfiguration entity = initEntityConfiguration("https://entity.other-federation.local");
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        Assert.assertFalse(constraint.validate(constraints, subordinate, initTrustChain(entity, subordinate)));
    }

    @Test
    public void validate_validInput_subordinateNotPassingPermitted_shouldReturnFalse() {
        final Map<String, List<String>> constraints = Map.of("permitted", List.of(".federation.local"));
        final EntityConfiguration entity = initEntityConfiguration("https://entity.federation.local");
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        // The leaf matches, but sub1 lies between the leaf and the subordinate and is outside the
        // permitted domain, so intermediates are expected to be checked too.
        Assert.assertFalse(constraint.validate(constraints, subordinate, initTrustChain(entity, initSubordinateStatement("https://sub1.other-federation.local"), initSubordinateStatement("https://sub2.federation.local"), subordinate, initSubordinateStatement("https://nomatter.other-federation.local"))));
    }

    @Test
    public void validate_validInput_passingExcluded_shouldReturnTrue() {
        // With excluded names, a leaf outside ".federation.local" passes.
        final Map<String, List<String>> constraints = Map.of("excluded", List.of(".federation.local"));
        final EntityConfiguration entity = initEntityConfiguration("https://entity.other-federation.local");
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        Assert.assertTrue(constraint.validate(constraints, subordinate, initTrustChain(entity, subordinate)));
    }

    @Test
    public void validate_validInput_longerChainPassingExcluded_shouldReturnTrue() {
        final Map<String, List<String>> constraints = Map.of("excluded", List.of(".federation.local"));
        final EntityConfiguration entity = initEntityConfiguration("https://entity.other-federation.local");
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        // This is the inverse of the longer permitted chain. Every entity up to the subordinate is
        // outside the excluded domain, and the trailing statement inside it is expected not to
        // matter.
        Assert.assertTrue(constraint.validate(constraints, subordinate, initTrustChain(entity, initSubordinateStatement("https://sub1.other-federation.local"), initSubordinateStatement("https://sub2.other-federation.local"), subordinate, initSubordinateStatement("https://nomatter.federation.local"))));
    }

    @Test
    public void validate_validInput_notPassingExcluded_shouldReturnFalse() {
        final Map<String, List<String>> constraints = Map.of("excluded", List.of(".federation.local"));
        // The leaf is inside the excluded domain, so validation fails.
        final EntityConfiguration entity = initEntityConfiguration("https://entity.federation.local");
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        Assert.assertFalse(constraint.validate(constraints, subordinate, initTrustChain(entity, subordinate)));
    }

    @Test
    public void validate_validInput_subordinateNotPassingExcluded_shouldReturnFalse() {
        final Map<String, List<String>> constraints = Map.of("excluded", List.of(".federation.local"));
        final EntityConfiguration entity = initEntityConfiguration("https://entity.other-federation.local");
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        // Only sub1 falls in the excluded domain, but because it sits between the leaf and the
        // subordinate, the whole chain is rejected.
        Assert.assertFalse(constraint.validate(constraints, subordinate, initTrustChain(entity, initSubordinateStatement("https://sub1.federation.local"), initSubordinateStatement("https://sub2.other-federation.local"), subordinate, initSubordinateStatement("https://nomatter.federation.local"))));
    }

}
