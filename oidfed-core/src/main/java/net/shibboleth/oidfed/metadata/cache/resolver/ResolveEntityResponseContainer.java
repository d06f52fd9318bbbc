package net.shibboleth.oidfed.metadata.cache.resolver;

import java.io.Serializable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.ResolveEntityResponse;
import net.shibboleth.oidfed.metadata.cache.BaseExpirableStatementContainer;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;

/**
 * Container for a single {@link ResolveEntityResponse}.
 */
public class ResolveEntityResponseContainer extends BaseExpirableStatementContainer<ResolveEntityResponse>
        implements Serializable {

    /**
     * Serial UID.
     */
    private static final long serialVersionUID = 756269564456865370L;

    /** Identifier. */
    @Nonnull
    private final ResolveEntityCacheContainerIdentifier identifier;

    /**
     * Constructor.
     * 
     * @param id identifier of the stored statement
     * @param resolveEntity the backed up statement
     * @param validExpirationInstant instant when this entity statement expires
     * @param invalidExpirationInstant the next instant where this entity statement should be fetched again when the
     *            content has an invalid value (when resolveEntity is null)
     */
    public ResolveEntityResponseContainer(@Nonnull final ResolveEntityCacheContainerIdentifier id,
            @Nullable final ResolveEntityResponse resolveEntity, @Nonnull final Instant validExpirationInstant,
            @Nonnull final Instant invalidExpirationInstant) {

        // The superclass takes the valid instant first and the statement second, which is a
        // different order from this constructor's parameters.
        super(validExpirationInstant, resolveEntity, invalidExpirationInstant);

        // The identifier is checked only after the superclass constructor has run.
        identifier = Constraint.isNotNull(id, "Identifier cannot be null");
    }

    /**
     * Get the identifier.
     *
     * @return the identifier
     */
    @Nonnull
    @NotEmpty
    public ResolveEntityCacheContainerIdentifier getIdentifier() {
        return identifier;
    }
    
    /** {@inheritDoc} */
    @Override
    @Nonnull
    @NotEmpty
    public String getEntityId() {
        // The entity ID is the request subject rather than a value from the response. It is
        // therefore still available when the response is null.
        return identifier.getSubject();
    }
}
