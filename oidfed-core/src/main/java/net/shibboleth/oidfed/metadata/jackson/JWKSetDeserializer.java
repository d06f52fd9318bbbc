package net.shibboleth.oidfed.metadata.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.text.ParseException;

/**
 * Reads a JSON JWK set, an object with a {@code keys} array, into a {@link JWKSet}.
 */
public class JWKSetDeserializer extends StdDeserializer<JWKSet> {

    /** Serial version UID. */
    private static final long serialVersionUID = 8061187408426375473L;

    /** Constructor. */
    public JWKSetDeserializer() {
        super(JWKSet.class);
    }

    /** {@inheritDoc} */
    @Override
    public JWKSet deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        final String json = parser.readValueAsTree().toString();
        try {
            return JWKSet.parse(json);
        } catch (final ParseException e) {
            throw JsonMappingException.from(parser, "Could not parse the JWK set", e);
        }
    }
}
