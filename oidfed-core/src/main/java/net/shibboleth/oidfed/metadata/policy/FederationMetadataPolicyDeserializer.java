package net.shibboleth.oidfed.metadata.policy;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import net.shibboleth.oidc.metadata.policy.MetadataPolicy;

/**
 * Reads the policy of one metadata parameter, an object of operator name to operator value, into a
 * {@link MetadataPolicy}. For the parameters whose value is a space-separated string (such as {@code scope}),
 * string operator values are split into lists of their words.
 */
public class FederationMetadataPolicyDeserializer extends StdDeserializer<MetadataPolicy> {

    /** Serial version UID. */
    private static final long serialVersionUID = -2873839526473826313L;

    /** Names of the parameters whose value is a space-separated string. */
    @Nonnull private final Set<String> spaceSeparatedParameters;

    /**
     * Constructor.
     *
     * @param parameters names of the parameters whose value is a space-separated string
     */
    public FederationMetadataPolicyDeserializer(@Nonnull final String... parameters) {
        super(MetadataPolicy.class);
        spaceSeparatedParameters = Set.of(parameters);
    }

    /** {@inheritDoc} */
    @Override
    public MetadataPolicy deserialize(final JsonParser parser, final DeserializationContext context)
            throws IOException {
        final boolean split = spaceSeparatedParameters.contains(parser.currentName());
        final Map<String, Object> operators = new LinkedHashMap<>();
        final Map<?, ?> raw = parser.readValueAs(Map.class);
        raw.forEach((operator, value) -> operators.put(String.valueOf(operator),
                split && value instanceof String s ? List.copyOf(Arrays.asList(s.trim().split("\\s+"))) : value));
        return new MetadataPolicy(operators);
    }
}
