package net.shibboleth.oidfed.metadata.cache.configuration;

import java.io.Serializable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.cache.BaseExpirableStatementContainer;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;

/**
 * Wrapper class for a cache entry holding an entity configuration.
 */
public class EntityConfigurationContainer extends BaseExpirableStatementContainer<EntityConfiguration>
        implements Serializable {

    /** Serialization ID. */
    private static final long serialVersionUID = 756269369356865370L;

    /** Entity ID. */
    @Nonnull @NotEmpty private final String entityId;

    /**
     *
     * Constructor.
     *
     * @param entity the entity ID for this configuration
     * @param configuration the entity configuration
     * @param validExpirationInstant the expiration {@link Instant} for a valid configuration
     * @param invalidExpirationInstant the expiration {@link Instant} for an invalid configuration
     *
     */
    public EntityConfigurationContainer(
            @Nonnull @NotEmpty final String entity, @Nullable final EntityConfiguration configuration,
            @Nonnull final Instant validExpirationInstant, @Nonnull final Instant invalidExpirationInstant) {
        // The superclass takes the valid expiration, then the statement, then the invalid
        // expiration, which differs from this constructor's parameter order.
        super(validExpirationInstant, configuration, invalidExpirationInstant);

        // The entity ID is held separately because the configuration is null whenever the fetch or
        // parse failed, yet the entry still needs its key.
        entityId = Constraint.isNotNull(entity, "Entity ID cannot be empty");
    }

    /**
     * Get the entity ID for this configuration.
     *
     * @return the entity ID for this configuration.
     */
    @Override
    @Nonnull @NotEmpty public String getEntityId() {
        return entityId;
    }

}
