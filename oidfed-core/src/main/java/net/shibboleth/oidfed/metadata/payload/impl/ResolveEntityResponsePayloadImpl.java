/*
 * Jackson binds a resolve endpoint's answer onto the annotated private fields, which have no
 * setters; issuer, subject and times come from BasePayloadImpl, and the getters hand back the
 * bound values as they stand.
 */
package net.shibboleth.oidfed.metadata.payload.impl;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.payload.ResolveEntityResponsePayload;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;

/**
 * The claims of a resolve endpoint's answer, bound from JSON.
 */
public class ResolveEntityResponsePayloadImpl extends BasePayloadImpl implements ResolveEntityResponsePayload {

    /** Resolved metadata. */
    @JsonProperty("metadata") @Nullable private Metadata metadata;

    /** Trust marks. */
    @JsonProperty("trust_marks") @Nullable private List<Map<String, String>> trustMarks;

    /** Trust chain. */
    @JsonProperty("trust_chain") @Nullable private List<String> trustChain;

    /** {@inheritDoc} */
    @Override
    @Nullable public Metadata getMetadata() {
        // Null when the answer carried no metadata claim.
        return metadata;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public List<Map<String, String>> getTrustMarks() {
        // The bound list itself, not a copy.
        return trustMarks;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public List<String> getTrustChain() {
        // Entries keep the order of the JSON array.
        return trustChain;
    }
}
