package net.shibboleth.oidfed.profile.navigate;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;

/**
 * Reads from the trust anchor's entity configuration, the last statement of a trust chain, the issuers it trusts for
 * each trust mark type ({@code trust_mark_issuers}).
 */
@ThreadSafe
public class DefaultTrustedTrustMarkIssuersLookupStrategy
        implements Function<List<EntityStatement<?>>, Map<String, List<String>>> {

    /** {@inheritDoc} */
    @Override
    @Nullable public Map<String, List<String>> apply(@Nullable final List<EntityStatement<?>> trustChain) {
        if (trustChain == null || trustChain.isEmpty()) {
            return null;
        }
        return trustChain.get(trustChain.size() - 1) instanceof EntityConfiguration anchor
                ? anchor.getParsedPayload().getTrustMarkIssuers() : null;
    }
}
