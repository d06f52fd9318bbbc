package net.shibboleth.oidfed.metadata.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.Instant;

/**
 * Reads a JWT time claim, a JSON number of seconds since the epoch, into an {@link Instant}.
 */
public class InstantDeserializer extends StdDeserializer<Instant> {

    /** Serial version UID. */
    private static final long serialVersionUID = -1297470127346377254L;

    /** Constructor. */
    public InstantDeserializer() {
        super(Instant.class);
    }

    /** {@inheritDoc} */
    @Override
    public Instant deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        if (!parser.currentToken().isNumeric()) {
            return (Instant) context.handleUnexpectedToken(Instant.class, parser);
        }
        return Instant.ofEpochSecond(parser.getLongValue());
    }
}
