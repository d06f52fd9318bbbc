package net.shibboleth.oidfed.metadata.payload.claim.impl;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.payload.claim.Metadata;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.logic.Constraint;

/**
 * The {@code metadata} claim, bound from its JSON object of entity type to metadata parameters.
 */
public class MetadataImpl implements Metadata {

    /** Metadata parameters by entity type. */
    @Nonnull private final Map<String, Map<String, Object>> metadata;

    /**
     * Constructor.
     *
     * @param claims metadata parameters by entity type
     */
    @JsonCreator
    public MetadataImpl(@Nonnull final Map<String, Map<String, Object>> claims) {
        metadata = CollectionSupport.copyToMap(Constraint.isNotNull(claims, "Metadata cannot be null"));
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public Map<String, Object> getFederationEntityMetadata() {
        return metadata.get("federation_entity");
    }

    @Override
    public String toString() {
        return metadata.toString();
    }
}
