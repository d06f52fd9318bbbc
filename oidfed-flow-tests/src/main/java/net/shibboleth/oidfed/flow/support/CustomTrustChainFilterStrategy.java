/*
 * Drops an entire trust chains container, returning null, when the first statement of any chain
 * lists "default_crit" as critical. A null chain list is treated as empty, so such input comes
 * back unchanged, as does any input with no matching chain.
 */
package net.shibboleth.oidfed.flow.support;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.shibboleth.oidc.metadata.filter.MetadataFilterContext;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.cache.trustchain.TrustChainsContainer;
import net.shibboleth.oidfed.metadata.payload.EntityStatementPayload;
import net.shibboleth.shared.collection.CollectionSupport;

/**
 * Test filter that drops the trust chains when any leaf lists the default critical claim.
 */
public class CustomTrustChainFilterStrategy
		implements BiFunction<TrustChainsContainer, MetadataFilterContext, TrustChainsContainer> {

	@Override
	public TrustChainsContainer apply(TrustChainsContainer input, MetadataFilterContext context) {
		List<List<EntityStatement<?>>> chains =
				Optional.ofNullable(input.getTrustChains()).orElse(CollectionSupport.emptyList());

		// The scan stops at the first matching chain, so one match is enough to discard every
		// chain.
		for (List<EntityStatement<?>> chain : chains) {
			// Index 0 is taken as the leaf. An empty chain would throw IndexOutOfBoundsException
			// here.
			EntityStatementPayload leafPayload = chain.get(0).getParsedPayload();
			var critical = leafPayload.getCritical();
			if (critical != null && critical.contains("default_crit")) {
				return null;
			}
		}

		return input;
	}
}
