package net.shibboleth.oidfed.metadata.payload;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.payload.claim.TrustMarkOwner;

/**
 * The claims of an entity configuration.
 */
public interface EntityConfigurationPayload extends EntityStatementPayload {

    /**
     * Get the entity IDs of the entity's superiors ({@code authority_hints}).
     *
     * @return the entity IDs
     */
    @Nullable List<String> getAuthorityHints();

    /**
     * Get the entity's trust marks ({@code trust_marks}): each entry holds the {@code trust_mark_type} and the
     * signed {@code trust_mark}.
     *
     * @return the trust marks
     */
    @Nullable List<Map<String, String>> getTrustMarks();

    /**
     * Get the issuers a trust anchor trusts for each trust mark type ({@code trust_mark_issuers}).
     *
     * @return the issuers by trust mark type
     */
    @Nullable Map<String, List<String>> getTrustMarkIssuers();

    /**
     * Get the owner a trust anchor recognizes for each trust mark type ({@code trust_mark_owners}).
     *
     * @return the owners by trust mark type
     */
    @Nullable Map<String, TrustMarkOwner> getTrustMarkOwners();
}
