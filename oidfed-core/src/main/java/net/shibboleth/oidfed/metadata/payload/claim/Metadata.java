package net.shibboleth.oidfed.metadata.payload.claim;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The {@code metadata} claim: metadata of an entity by entity type.
 */
public interface Metadata {

    /**
     * Get the metadata of the {@code federation_entity} type.
     *
     * @return the metadata, null when there is none
     */
    @Nullable Map<String, Object> getFederationEntityMetadata();
}
