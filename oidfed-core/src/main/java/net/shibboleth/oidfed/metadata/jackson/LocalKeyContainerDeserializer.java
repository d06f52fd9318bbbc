/*
 * Turns a JSON value into a LocalKeyContainer by reading the whole value as a tree, taking its
 * jwks member when present or else the value itself, and parsing that text as a JWK set. A parse
 * failure becomes a Jackson mapping error tied to the parser.
 */
package net.shibboleth.oidfed.metadata.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.text.ParseException;

import net.shibboleth.oidfed.metadata.cache.local.LocalKeyContainer;

/**
 * Reads a {@link LocalKeyContainer}: an object whose {@code jwks} member is a JWK set, or which is a JWK set itself.
 */
public class LocalKeyContainerDeserializer extends StdDeserializer<LocalKeyContainer> {

    /** Serial version UID. */
    private static final long serialVersionUID = 2650474331338916216L;

    /** Constructor. */
    public LocalKeyContainerDeserializer() {
        super(LocalKeyContainer.class);
    }

    /** {@inheritDoc} */
    @Override
    public LocalKeyContainer deserialize(final JsonParser parser, final DeserializationContext context)
            throws IOException {
        // Reading the value as a tree consumes all of it, and the node can then be turned back
        // into text for the JWK set parser.
        final JsonNode node = parser.readValueAsTree();
        final LocalKeyContainer container = new LocalKeyContainer();
        try {
            // For example, {"jwks":{"keys":[]}} parses the inner object, while {"keys":[]} has no
            // jwks member and is parsed whole.
            container.setJWKSet(JWKSet.parse((node.has("jwks") ? node.get("jwks") : node).toString()));
        } catch (final ParseException e) {
            throw JsonMappingException.from(parser, "Could not parse the local JWK set", e);
        }
        return container;
    }
}
