package net.shibboleth.oidfed.metadata.cache.local;

import com.nimbusds.oauth2.sdk.Response;

import java.io.Serializable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.logic.Constraint;

/**
 * Serializable holder pairing a response with the instant its cache entry expires. The expiration
 * time strategy reads both.
 */
public class NimbusResponseContainer implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 656269369356865370L;

    /** The response message. */
    @Nullable private final Response response;

    /** The Instant when the container expires. */
    @Nonnull private final Instant expiration;

    /**
     * Constructor.
     * 
     * @param responseMessage the response message
     * @param expirationInstant expiration instant
     */
    public NimbusResponseContainer(@Nullable final Response responseMessage,
            @Nonnull final Instant expirationInstant) {
        // A null response is allowed, but a null expiration fails at construction.
        response = responseMessage;
        expiration = Constraint.isNotNull(expirationInstant, "Expiration instant cannot be null");
    }

    /**
     * Get the response message.
     *
     * @return the response
     */
    @Nullable public Response getResponse() {
        return response;
    }

    /**
     * Get the expiration instant.
     *
     * @return the instant.
     */
    @Nonnull public Instant getExpirationInstant() {
        return expiration;
    }

}
