package net.shibboleth.oidfed.profile.navigate;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.payload.claim.TrustMarkOwner;

/**
 * Reads from the trust anchor's entity configuration, the last statement of a trust chain, the owner it recognizes for
 * each trust mark type ({@code trust_mark_owners}).
 */
@ThreadSafe
public class DefaultTrustedTrustMarkOwnersLookupStrategy
        implements Function<List<EntityStatement<?>>, Map<String, TrustMarkOwner>> {

    /** {@inheritDoc} */
    @Override
    @Nullable public Map<String, TrustMarkOwner> apply(@Nullable final List<EntityStatement<?>> trustChain) {
        if (trustChain == null || trustChain.isEmpty()) {
            return null;
        }
        return trustChain.get(trustChain.size() - 1) instanceof EntityConfiguration anchor
                ? anchor.getParsedPayload().getTrustMarkOwners() : null;
    }
}
