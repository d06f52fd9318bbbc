package net.shibboleth.oidfed.profile.navigate;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.util.EntityStatementHelper;

/**
 * Identifies a trust chain by the subjects of its statements after the first, from the subject up to the trust
 * anchor (see {@link EntityStatementHelper#getEntityIds(List)}).
 */
@ThreadSafe
public class DefaultTrustChainIDsLookupStrategy implements Function<List<EntityStatement<?>>, List<String>> {

    /** {@inheritDoc} */
    @Override
    @Nullable public List<String> apply(@Nullable final List<EntityStatement<?>> trustChain) {
        return trustChain == null || trustChain.isEmpty() ? null : EntityStatementHelper.getEntityIds(trustChain);
    }
}
