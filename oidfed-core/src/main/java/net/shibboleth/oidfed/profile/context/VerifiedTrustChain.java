package net.shibboleth.oidfed.profile.context;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;
import net.shibboleth.oidfed.metadata.util.EntityStatementHelper;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.logic.Constraint;

/**
 * A trust chain that was checked, from the subject's entity configuration to the trust anchor's, with the metadata
 * of the subject that results from it.
 */
public class VerifiedTrustChain {

    /** The trust chain. */
    @Nonnull private final List<EntityStatement<?>> trustChain;

    /** The subject's metadata. */
    @Nullable private final Metadata metadata;

    /**
     * Constructor.
     *
     * @param chain the trust chain
     * @param subjectMetadata the subject's metadata
     */
    public VerifiedTrustChain(@Nonnull final List<EntityStatement<?>> chain,
            @Nullable final Metadata subjectMetadata) {
        trustChain = CollectionSupport.copyToList(Constraint.isNotEmpty(chain, "Trust chain cannot be empty"));
        metadata = subjectMetadata;
    }

    /**
     * Get the trust chain.
     *
     * @return the trust chain
     */
    @Nonnull public List<EntityStatement<?>> getTrustChain() {
        return trustChain;
    }

    /**
     * Get the subject's metadata.
     *
     * @return the metadata
     */
    @Nullable public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "VerifiedTrustChain [subject=" + trustChain.get(0).getSubject() + ", entities="
                + EntityStatementHelper.getEntityIds(trustChain) + "]";
    }
}
