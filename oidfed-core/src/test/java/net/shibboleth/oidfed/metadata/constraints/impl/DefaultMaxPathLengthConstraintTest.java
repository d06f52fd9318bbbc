/*
 * Tests the validate method of DefaultMaxPathLengthConstraint, which receives the constraint
 * value, the subordinate statement it came from and the whole trust chain. Each test gets a
 * freshly initialized instance. The cases cover a null or non-integer value and chains whose
 * intermediate count is at, under or over the limit.
 */
package net.shibboleth.oidfed.metadata.constraints.impl;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.SubordinateStatement;
import net.shibboleth.shared.component.ComponentInitializationException;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class DefaultMaxPathLengthConstraintTest extends AbstractConstraintTest {

    DefaultMaxPathLengthConstraint constraint;

    /**
     * A new instance per test keeps state from leaking between cases; an id is set before
     * initialize is called.
     */
    @BeforeMethod
    public void init() throws ComponentInitializationException {
        constraint = new DefaultMaxPathLengthConstraint();
        constraint.setId("mockId");
        constraint.initialize();
    }

    @Test
    public void validate_nullInput_shouldReturnFalse() {
        final EntityConfiguration entity = Mockito.mock(EntityConfiguration.class);
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        Assert.assertFalse(constraint.validate(null, subordinate, initTrustChain(entity, subordinate)));
    }

    @Test
    public void validate_wrongInput_shouldReturnFalse() {
        // A String where an integer is expected; the test expects false rather than an exception.
        final String constraints = "should_not_be_string";
        final EntityConfiguration entity = Mockito.mock(EntityConfiguration.class);
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);
        Assert.assertFalse(constraint.validate(constraints, subordinate, initTrustChain(entity, subordinate)));
    }

    @Test
    public void validate_validInput_shouldReturnTrue() {
        final EntityConfiguration entity = Mockito.mock(EntityConfiguration.class);
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);

        // The chain is [entity, subordinate, anchor], with nothing between the leaf and the
        // subordinate, so limits of 1 and 0 both pass.
        Assert.assertTrue(constraint.validate(1, subordinate, initTrustChain(entity, subordinate)));
        Assert.assertTrue(constraint.validate(0, subordinate, initTrustChain(entity, subordinate)));
        // The chain is [entity, sub1, sub2, subordinate, other, anchor]: two statements sit
        // between the leaf and the subordinate, which meets a limit of 2, and the statement after
        // the subordinate is expected not to count.
        Assert.assertTrue(constraint.validate(2, subordinate, initTrustChain(entity, initSubordinateStatement("https://sub1.federation.local"), initSubordinateStatement("https://sub2.federation.local"), subordinate, initSubordinateStatement("https://nomatter.other-federation.local"))));
    }

    @Test
    public void validate_invalidInput_shouldReturnFalse() {
        final EntityConfiguration entity = Mockito.mock(EntityConfiguration.class);
        final SubordinateStatement subordinate = Mockito.mock(SubordinateStatement.class);

        // This is the same chain that passes with a limit of 2; its two intermediate statements
        // exceed a limit of 1.
        Assert.assertFalse(constraint.validate(1, subordinate, initTrustChain(entity, initSubordinateStatement("https://sub1.federation.local"), initSubordinateStatement("https://sub2.federation.local"), subordinate, initSubordinateStatement("https://nomatter.other-federation.local"))));
    }

}
