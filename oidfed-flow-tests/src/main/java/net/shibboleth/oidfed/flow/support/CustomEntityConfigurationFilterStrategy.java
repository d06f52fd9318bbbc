/*
 * Adds a custom claim to an entity configuration whose critical list includes "default_crit". In
 * that case it builds a new payload from the parsed one and sets the claim on it. It then pairs
 * that payload with the original JWT and wraps the result in a new container that expires five
 * minutes out. Other containers come back unchanged. A container with no statement yields null.
 */
package net.shibboleth.oidfed.flow.support;

import java.time.Instant;
import java.util.Optional;
import java.util.function.BiFunction;

import net.shibboleth.oidc.metadata.filter.MetadataFilterContext;
import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.oidfed.metadata.payload.impl.EntityConfigurationPayloadImpl;

/**
 * Test filter that adds a custom claim to entity configurations marked with the default critical claim.
 */
public class CustomEntityConfigurationFilterStrategy
		implements BiFunction<EntityConfigurationContainer, MetadataFilterContext, EntityConfigurationContainer> {

	/**
	 * Claim name and value that the rebuilt payload receives, exposed publicly.
	 */
	public static final String CUSTOM_CLAIM_NAME = "custom_claim";
	public static final String CUSTOM_CLAIM_VALUE = "custom_value";

	@Override
	public EntityConfigurationContainer apply(EntityConfigurationContainer input, MetadataFilterContext context) {
		EntityConfiguration original = input.getStatement();
		if (original == null) {
			// A container without a statement produces a null result instead of the input.
			return null;
		}

		// Only statements listing the default critical claim get the custom claim
		boolean hasDefaultCritical = Optional.ofNullable(original.getParsedPayload().getCritical()).map(
				c -> c.contains("default_crit")).orElse(false);
		if (hasDefaultCritical) {
			// The new payload is constructed from the original's parsed payload, and only this new
			// payload receives the custom claim.
			var payload = new EntityConfigurationPayloadImpl(original.getParsedPayload());
			payload.setCustomClaims(CUSTOM_CLAIM_NAME, CUSTOM_CLAIM_VALUE);

	        // The expiry is 300 seconds, or five minutes, from now, and the same instant fills
	        // both time arguments of the container.
	        var dummyExpiration = Instant.now().plusSeconds(300);
	        assert dummyExpiration != null;
	        // The original JWT object is reused as is, so only the parsed payload carries the
	        // added claim.
	        return new EntityConfigurationContainer(original.getSubject(), new EntityConfigurationImpl(original.getJwt(), payload),
	                dummyExpiration, dummyExpiration);
		}

		return input;
	}
}
