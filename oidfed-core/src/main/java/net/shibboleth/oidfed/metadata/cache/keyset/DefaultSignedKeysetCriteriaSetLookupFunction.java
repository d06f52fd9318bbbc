package net.shibboleth.oidfed.metadata.cache.keyset;

import java.util.function.Function;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.oidfed.metadata.SignedKeyset;
import net.shibboleth.oidfed.metadata.cache.BaseExpirableStatementContainer;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityStatementCriterion;
import net.shibboleth.shared.resolver.CriteriaSet;

/**
 * Convert a {@link SignedKeysetContainer} to a {@link CriteriaSet} by attaching a
 * {@link SubjectEntityStatementCriterion} based on the entity configuration in the
 * {@link SignedKeysetCacheIdentifier} and a {@link SubjectSignedKeysetCriterion} based on
 * the contained {@link SignedKeyset}.
 */
@ThreadSafe
public class DefaultSignedKeysetCriteriaSetLookupFunction
        implements Function<BaseExpirableStatementContainer<?>, CriteriaSet> {

    /** {@inheritDoc} */
    @Override @Nullable public CriteriaSet apply(@Nullable final BaseExpirableStatementContainer<?> metadataContainer) {

        // Anything other than a SignedKeysetContainer, including null, maps to null.
        if (metadataContainer instanceof SignedKeysetContainer keysetContainer) {
            // The subject's entity configuration comes from the identifier rather than the keyset,
            // so the set is built even when a failed fetch left the container without a keyset.
            final CriteriaSet result = new CriteriaSet(
                    new SubjectEntityStatementCriterion(keysetContainer.getIdentifier().getEntityConfiguration()));

            // Also include signed keyset as a criteria if non-null
            final SignedKeyset keyset = keysetContainer.getStatement();
            if (keyset != null) {
                result.add(new SubjectSignedKeysetCriterion(keyset));
            }

            return result;
        }

        return null;
    }

}
