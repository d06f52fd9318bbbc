/*
 * Adds a custom claim to a subordinate statement whose critical list includes "subordinate_crit".
 * In that case it builds a new payload from the parsed one and sets the claim on it. It then pairs
 * that payload with the original JWT and wraps the result in a new container that expires five
 * minutes out. Other containers come back unchanged, and one without a statement yields null.
 */
package net.shibboleth.oidfed.flow.support;

import java.time.Instant;
import java.util.Optional;
import java.util.function.BiFunction;

import net.shibboleth.oidc.metadata.filter.MetadataFilterContext;
import net.shibboleth.oidfed.metadata.SubordinateStatement;
import net.shibboleth.oidfed.metadata.cache.subordinate.SubordinateStatementContainer;
import net.shibboleth.oidfed.metadata.impl.SubordinateStatementImpl;
import net.shibboleth.oidfed.metadata.payload.impl.SubordinateStatementPayloadImpl;

/**
 * Test filter that adds a custom claim to subordinate statements marked with the subordinate critical claim.
 */
public class CustomSubordinateStatementFilterStrategy
		implements BiFunction<SubordinateStatementContainer, MetadataFilterContext, SubordinateStatementContainer> {

	/**
	 * Claim name and value added to matching subordinate statements.
	 */
	public static final String CUSTOM_CLAIM_NAME = "custom_so_claim";
	public static final String CUSTOM_CLAIM_VALUE = "custom_so_value";

	@Override
	public SubordinateStatementContainer apply(SubordinateStatementContainer input, MetadataFilterContext context) {
		SubordinateStatement original = input.getStatement();
		if (original == null) {
			// A missing statement makes the filter return null rather than the input container.
			return null;
		}

		// Only statements listing the subordinate critical claim get the custom claim
		boolean hasSubordinateCritical = Optional.ofNullable(original.getParsedPayload().getCritical()).map(
				c -> c.contains("subordinate_crit")).orElse(false);
		if (hasSubordinateCritical) {
			var payload = new SubordinateStatementPayloadImpl(original.getParsedPayload());
			payload.setCustomClaims(CUSTOM_CLAIM_NAME, CUSTOM_CLAIM_VALUE);

	        // 300 seconds ahead, and this one instant is passed as both time arguments of the
	        // container.
	        var dummyExpiration = Instant.now().plusSeconds(300);
	        assert dummyExpiration != null;
	        // The new container keeps the input's identifier and combines the original JWT with
	        // the new payload.
	        return new SubordinateStatementContainer(input.getIdentifier(),
	                new SubordinateStatementImpl(original.getJwt(), payload), dummyExpiration, dummyExpiration);
		}

		return input;
	}
}
