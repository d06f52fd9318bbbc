package net.shibboleth.oidfed.metadata.payload;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.BasePayload;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;

/**
 * The claims of a resolve endpoint's answer.
 */
public interface ResolveEntityResponsePayload extends BasePayload {

    /**
     * Get the resolved metadata of the subject ({@code metadata}).
     *
     * @return the metadata
     */
    @Nullable Metadata getMetadata();

    /**
     * Get the subject's trust marks ({@code trust_marks}).
     *
     * @return the trust marks
     */
    @Nullable List<Map<String, String>> getTrustMarks();

    /**
     * Get the trust chain, as compact serialized JWTs from the subject to the trust anchor ({@code trust_chain}).
     *
     * @return the trust chain
     */
    @Nullable List<String> getTrustChain();
}
