/*
 * Merges two fixed key/value pairs into the "custom_entity_type" entry of a metadata map keyed by
 * entity type. If the entry already exists, the pairs go into its inner map. Otherwise a new inner
 * map holding them is inserted. A null map raises ConstraintViolationException, and the request
 * context is never read.
 */
package net.shibboleth.oidfed.flow.support;

import java.util.Map;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.profile.EntityConfigurationMetadataDecorator;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.logic.ConstraintViolationException;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Test decorator that adds fixed values under a custom entity type.
 */
public class CustomEntityConfigurationMetadataDecorator extends AbstractIdentifiableInitializableComponent
        implements EntityConfigurationMetadataDecorator {

    public static final String CUSTOM_ENTITY_TYPE = "custom_entity_type";

    @Override
    public void accept(
            @Nullable final Map<String, Map<String, Object>> metadata,
            @Nullable final ProfileRequestContext profileRequestContext) {
        if (metadata == null) {
            throw new ConstraintViolationException("Metadata cannot be null");
        }
        if (metadata.containsKey(CUSTOM_ENTITY_TYPE)) {
            // putAll writes into the caller's existing inner map, replacing any earlier values
            // under key1 or key2, so that map must accept writes.
            metadata.get(CUSTOM_ENTITY_TYPE).putAll(Map.of("key1", "value1", "key2", "value2"));
        } else {
            // Map.of produces an unmodifiable inner map holding exactly key1 and key2.
            metadata.put(CUSTOM_ENTITY_TYPE, Map.of("key1", "value1", "key2", "value2"));
        }
    }
}
