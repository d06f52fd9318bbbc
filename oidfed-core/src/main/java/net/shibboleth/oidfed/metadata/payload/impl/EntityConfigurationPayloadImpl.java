package net.shibboleth.oidfed.metadata.payload.impl;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.payload.EntityConfigurationPayload;
import net.shibboleth.oidfed.metadata.payload.claim.TrustMarkOwner;

/**
 * The claims of an entity configuration, bound from JSON.
 */
public class EntityConfigurationPayloadImpl extends EntityStatementPayloadImpl implements EntityConfigurationPayload {

    /** Entity IDs of the superiors. */
    @JsonProperty("authority_hints") @Nullable private List<String> authorityHints;

    /** Trust marks. */
    @JsonProperty("trust_marks") @Nullable private List<Map<String, String>> trustMarks;

    /** Trusted issuers by trust mark type. */
    @JsonProperty("trust_mark_issuers") @Nullable private Map<String, List<String>> trustMarkIssuers;

    /** Owners by trust mark type. */
    @JsonProperty("trust_mark_owners") @Nullable private Map<String, TrustMarkOwner> trustMarkOwners;

    /** {@inheritDoc} */
    @Override
    @Nullable public List<String> getAuthorityHints() {
        return authorityHints;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public List<Map<String, String>> getTrustMarks() {
        return trustMarks;
    }

    /**
     * Set the trust marks.
     *
     * @param marks the trust marks
     */
    public void setTrustMarks(@Nullable final List<Map<String, String>> marks) {
        trustMarks = marks;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public Map<String, List<String>> getTrustMarkIssuers() {
        return trustMarkIssuers;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public Map<String, TrustMarkOwner> getTrustMarkOwners() {
        return trustMarkOwners;
    }
}
