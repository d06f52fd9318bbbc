package net.shibboleth.oidfed.metadata.cache.keyset;

import java.io.Serializable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.SignedKeyset;
import net.shibboleth.oidfed.metadata.cache.BaseExpirableStatementContainer;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;

/**
 * Wrapper class for a cache entry holding a signed keyset.
 */
public class SignedKeysetContainer
        extends BaseExpirableStatementContainer<SignedKeyset>
        implements Serializable {

    /** Serialization ID. */
    private static final long serialVersionUID = 756269369356865370L;

    /** The identifier for the signed keyset. */
    @Nonnull private final SignedKeysetCacheIdentifier identifier;

    /**
     * Constructor.
     *
     * @param id The identifier for the keyset.
     * @param keyset the signed keyset
     * @param validExpirationInstant the expiration {@link Instant} for a valid keyset
     * @param invalidExpirationInstant the expiration {@link Instant} for an invalid keyset
     */
    public SignedKeysetContainer(
            @Nonnull final SignedKeysetCacheIdentifier id,
            @Nullable final SignedKeyset keyset,
            @Nonnull final Instant validExpirationInstant,
            @Nonnull final Instant invalidExpirationInstant) {
        // The superclass takes the valid expiration, then the keyset, then the invalid expiration,
        // which differs from this constructor's parameter order.
        super(validExpirationInstant, keyset, invalidExpirationInstant);
        identifier = Constraint.isNotNull(id, "Signed keyset identifier cannot be null");
    }

    @Override
    @Nonnull @NotEmpty public String getEntityId() {
        // The entity ID is the subject of the identifier's entity configuration, so it is
        // available even when a failed fetch left the keyset null.
        return identifier.getEntityConfiguration().getSubject();
    }

    /**
     * Return the identifier for this container.
     *
     * @return the identifier for this container.
     */
    @Nonnull public SignedKeysetCacheIdentifier getIdentifier() {
        return identifier;
    }

}
