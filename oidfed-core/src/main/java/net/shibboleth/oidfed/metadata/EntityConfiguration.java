package net.shibboleth.oidfed.metadata;

import net.shibboleth.oidfed.metadata.payload.EntityConfigurationPayload;

/**
 * An entity statement that an entity issues about itself.
 */
public interface EntityConfiguration extends EntityStatement<EntityConfigurationPayload> {
}
