package net.shibboleth.oidfed.metadata.cache.keyset;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;

/**
 * Immutable identifier of a signed keyset.
 *
 * <p>
 * The identifier is uniquely identified by the URI of the keyset and the serialized
 * {@link EntityConfiguration} of the subject.
 */
public class SignedKeysetCacheIdentifier implements Serializable {

    /** Serialization ID. */
    private static final long serialVersionUID = -4169816153785776493L;

    /** Subject entity configuration. */
    @Nonnull private final EntityConfiguration entityConfiguration;

    /** URI of the signed keyset. */
    @Nonnull @NotEmpty private final String uri;

    /**
     * Constructor.
     *
     * @param configuration The {@link EntityConfiguration} that requires the signed keyset.
     * @param keysetUri The URI pointing to the signed keyset.
     */
    public SignedKeysetCacheIdentifier(
            @Nonnull final EntityConfiguration configuration,
            @Nonnull @NotEmpty final String keysetUri) {
        // Both parts are required: a null configuration, or a null or empty URI, is rejected.
        entityConfiguration = Constraint.isNotNull(configuration, "Subject entity configuration cannot be empty");
        uri = Constraint.isNotEmpty(keysetUri, "Keyset URI cannot be empty");
    }

    /**
     * Return the URI of the signed keyset.
     *
     * @return The URI of the signed keyset.
     */
    @Nonnull @NotEmpty public String getUri() {
        return uri;
    }

    /**
     * Return the {@link EntityConfiguration} of the entity that requires the signed keyset.
     *
     * @return The {@link EntityConfiguration} of the entity that requires the signed keyset.
     */
    @Nonnull public EntityConfiguration getEntityConfiguration() {
        return entityConfiguration;
    }

    @Override
    public String toString() {
        // The entity configuration is rendered as its full compact serialized JWT.
        return MoreObjects.toStringHelper(this)
                .add("entityConfiguration", getEntityConfiguration().getJwt().serialize())
                .add("uri", getUri())
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, entityConfiguration);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SignedKeysetCacheIdentifier other = (SignedKeysetCacheIdentifier) obj;
        // Two identifiers are equal when their URIs match and their configurations serialize to
        // the same compact JWT. Separately parsed copies of one statement therefore compare equal.
        return uri.equals(other.uri) &&
                entityConfiguration.getJwt().serialize().equals(other.entityConfiguration.getJwt().serialize());
    }

}
