package net.shibboleth.oidfed.profile;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.logic.Constraint;

/**
 * A remote entity whose resolve endpoint is trusted to resolve trust chains to the given trust anchors.
 */
public class TrustedRemoteResolverEntity {

    /** Entity ID of the resolver. */
    @Nonnull @NotEmpty private final String entityId;

    /** Trust anchors to resolve to. */
    @Nonnull private final List<String> trustAnchors;

    /**
     * Constructor.
     *
     * @param id entity ID of the resolver
     * @param anchors trust anchors to resolve to
     */
    public TrustedRemoteResolverEntity(@Nonnull @NotEmpty final String id, @Nonnull final List<String> anchors) {
        entityId = Constraint.isNotEmpty(id, "Entity ID cannot be empty");
        trustAnchors = CollectionSupport.copyToList(Constraint.isNotEmpty(anchors, "Trust anchors cannot be empty"));
    }

    /**
     * Get the entity ID of the resolver.
     *
     * @return the entity ID
     */
    @Nonnull @NotEmpty public String getEntityId() {
        return entityId;
    }

    /**
     * Get the trust anchors to resolve to.
     *
     * @return the trust anchors
     */
    @Nonnull public List<String> getTrustAnchors() {
        return trustAnchors;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof TrustedRemoteResolverEntity other && entityId.equals(other.entityId)
                && trustAnchors.equals(other.trustAnchors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, trustAnchors);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("entityId", entityId).add("trustAnchors", trustAnchors).toString();
    }
}
