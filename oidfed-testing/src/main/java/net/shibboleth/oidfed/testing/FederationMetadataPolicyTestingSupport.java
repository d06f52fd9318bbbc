package net.shibboleth.oidfed.testing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.testng.Assert;

/**
 * Shared loader for the metadata policy test vectors kept on the test classpath.
 */
public class FederationMetadataPolicyTestingSupport {

    /**
     * Reads the metadata policy test vectors from a JSON file on the classpath.
     * @return java objects (maps and lists)
     * @throws IOException if the file cannot be read or parsed
     */
    public static List<Map<String,Object>> loadPolicyTestVectors() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();

        final Resource file =
                new ClassPathResource("/net/shibboleth/oidfed/testing/metadata-policy-test-vectors-2025-02-13.json");

        final Charset utf8 = Charset.forName("UTF-8");
        assert utf8 != null;
        final List<Map<String,Object>> policies;
        try {
            // The anonymous TypeReference keeps the generic list-of-maps type at runtime, so
            // nested JSON comes back as plain maps and lists.
            policies = objectMapper
                    .readValue(file.getContentAsString(utf8),
                            new TypeReference<List<Map<String, Object>>>() {
                            });
        } catch (JsonProcessingException e) {
            // Rewrapped only to add a message; JsonProcessingException is already an IOException.
            throw new IOException("Could not parse JSON from the input", e);
        }
        // A file holding just JSON null parses to null; this fails the test rather than handing
        // null on.
        Assert.assertNotNull(policies);
        return policies;
    }
}
