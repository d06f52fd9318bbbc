package net.shibboleth.oidfed.messaging.impl;

import com.google.common.base.MoreObjects;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;

/**
 * A request to a resolve endpoint: the subject to resolve, the trust anchors to resolve it to (in order of
 * preference) and the entity types asked for, with the client authentication it came with.
 *
 * <p>
 * Two requests are equal when their endpoint, subject and trust anchors (in order) are equal, they ask for the same
 * set of entity types (or both for none), and their client authentication has the same method and client ID or
 * both have none. The secret of a client authentication is never compared.
 * </p>
 */
public class ResolveEntityRequest {

    /** Resolve endpoint. */
    @Nonnull private final URI endpoint;

    /** Subject to resolve. */
    @Nonnull @NotEmpty private final String subject;

    /** Trust anchors. */
    @Nonnull private final List<String> trustAnchors;

    /** Entity types asked for. */
    @Nullable private final List<String> entityTypes;

    /** Client authentication. */
    @Nullable private final ClientAuthentication clientAuthentication;

    /**
     * Constructor.
     *
     * @param uri the resolve endpoint
     * @param sub the subject to resolve
     * @param anchors the trust anchors
     * @param types the entity types asked for
     * @param authentication the client authentication
     */
    public ResolveEntityRequest(@Nonnull final URI uri, @Nonnull @NotEmpty final String sub,
            @Nonnull final List<String> anchors, @Nullable final List<String> types,
            @Nullable final ClientAuthentication authentication) {
        endpoint = Constraint.isNotNull(uri, "Endpoint cannot be null");
        subject = Constraint.isNotEmpty(sub, "Subject cannot be empty");
        trustAnchors = List.copyOf(Constraint.isNotNull(anchors, "Trust anchors cannot be null"));
        entityTypes = types == null ? null : List.copyOf(types);
        clientAuthentication = authentication;
    }

    /**
     * Get the resolve endpoint.
     *
     * @return the endpoint
     */
    @Nonnull public URI getEndpointURI() {
        return endpoint;
    }

    /**
     * Get the subject to resolve.
     *
     * @return the subject
     */
    @Nonnull @NotEmpty public String getSubject() {
        return subject;
    }

    /**
     * Get the trust anchors.
     *
     * @return the trust anchors
     */
    @Nonnull public List<String> getTrustAnchors() {
        return trustAnchors;
    }

    /**
     * Get the entity types asked for.
     *
     * @return the entity types, null when none were asked for
     */
    @Nullable public List<String> getEntityTypes() {
        return entityTypes;
    }

    /**
     * Get the client authentication.
     *
     * @return the client authentication, null when there was none
     */
    @Nullable public ClientAuthentication getClientAuthentication() {
        return clientAuthentication;
    }

    /**
     * The parts of the request that equality compares.
     *
     * @return the parts
     */
    @Nonnull private List<Object> identity() {
        return Arrays.asList(endpoint, subject, trustAnchors, entityTypes == null ? null : new HashSet<>(entityTypes),
                clientAuthentication == null ? null : clientAuthentication.getMethod(),
                clientAuthentication == null ? null : clientAuthentication.getClientID());
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ResolveEntityRequest other && identity().equals(other.identity());
    }

    @Override
    public int hashCode() {
        return identity().hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("endpoint", endpoint)
                .add("subject", subject)
                .add("trustAnchors", trustAnchors)
                .add("entityTypes", entityTypes)
                .add("clientID", clientAuthentication == null ? null : clientAuthentication.getClientID())
                .toString();
    }
}
