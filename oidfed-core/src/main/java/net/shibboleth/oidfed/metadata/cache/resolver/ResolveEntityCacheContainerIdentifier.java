package net.shibboleth.oidfed.metadata.cache.resolver;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.logic.Constraint;

/**
 * Identifier of Resolve Entity responses for resolver cache. The Resolve Entity response is uniquely identified by
 * its endpoint, subject, trust anchors and entity types.
 */
public class ResolveEntityCacheContainerIdentifier implements Serializable {

    /**
     * Serial UID.
     */
    private static final long serialVersionUID = -4143516153785776493L;

    /**
     * Resolve Entity endpoint URI.
     */
    @Nonnull
    @NotEmpty
    private final String endpoint;

    /**
     * Subject (entityID) of the Resolve Entity Statement.
     */
    @Nonnull
    @NotEmpty
    private final String subject;

    /**
     * Trust Anchors.
     */
    @Nonnull
    @NotEmpty
    private final List<String> trustAnchors;

    /**
     * Entity Types.
     */
    @Nonnull
    private final Set<String> entityTypes;

    /**
     * Constructor.
     * 
     * @param uri the Resolve Entity endpoint full URI
     * @param sub the Resolve Entity subject (entityID)
     * @param anchors the trust anchors
     * @param types the entity types sought
     */
    public ResolveEntityCacheContainerIdentifier(@Nonnull final String uri, @Nonnull @NotEmpty final String sub,
            @Nonnull @NotEmpty final List<String> anchors, @Nullable final Collection<String> types) {

        // isNotEmpty rejects both null and empty strings, despite the wording of the message.
        endpoint = Constraint.isNotEmpty(uri, "Endpoint URI cannot be null");
        subject = Constraint.isNotEmpty(sub, "Subject cannot be empty");
        Constraint.isNotEmpty(anchors, "Trust anchors cannot be empty");
        // Anchors are held as a list, so equality depends on their order and duplicates. Entity
        // types are a set, so theirs do not.
        trustAnchors = CollectionSupport.copyToList(anchors);

        // A null types argument becomes an empty set. That makes null and empty types produce
        // equal identifiers and the same cache key.
        entityTypes = types == null
                ? CollectionSupport.emptySet()
                : CollectionSupport.copyToSet(types);
    }

    /**
     * Get the subject.
     *
     * @return the subject.
     */
    @Nonnull
    @NotEmpty
    public String getSubject() {
        return subject;
    }

    /**
     * Get the trust anchors.
     *
     * @return the trust anchors
     */
    @Nonnull
    @NotEmpty
    public List<String> getTrustAnchors() {
        return trustAnchors;
    }

    /**
     * Get the entity types.
     *
     * @return the entity types
     */
    @Nonnull
    public Set<String> getEntityTypes() {
        return entityTypes;
    }

    /**
     * Get endpoint.
     * 
     * @return endpoint
     */
    @Nonnull
    @NotEmpty
    public String getEndpoint() {
        return endpoint;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
                .add("subject", getSubject())
                .add("trustAnchors", getTrustAnchors())
                .add("entityTypes", getEntityTypes())
                .add("endpoint", getEndpoint())
                .toString();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Entity Types, Subject, Trust Anchors, and Endpoint uniquely identify a Resolve Entity Request
        return Objects.hash(endpoint, subject, trustAnchors, entityTypes);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requiring the exact class keeps equals symmetric, since a subclass instance never equals
        // this one.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final ResolveEntityCacheContainerIdentifier other = (ResolveEntityCacheContainerIdentifier) obj;

        // Endpoint URI, Subject, Trust Anchors, and Entity Types uniquely identify a Resolve Entity Response
        return this.endpoint.equals(other.endpoint)
                && this.subject.equals(other.subject)
                && this.trustAnchors.equals(other.trustAnchors)
                && this.entityTypes.equals(other.entityTypes);
    }
}
