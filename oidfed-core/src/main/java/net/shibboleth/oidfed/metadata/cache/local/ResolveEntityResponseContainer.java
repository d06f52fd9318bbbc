package net.shibboleth.oidfed.metadata.cache.local;

import com.nimbusds.oauth2.sdk.Response;

import java.io.Serializable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.messaging.impl.ResolveEntityRequest;
import net.shibboleth.shared.logic.Constraint;

/**
 * Extends the response container with the request that produced the response. It has its own
 * serial version UID.
 */
public class ResolveEntityResponseContainer extends NimbusResponseContainer implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 756269369356865370L;

    /** The request message. */
    @Nonnull private final ResolveEntityRequest request;

    /**
     * Constructor.
     *
     * @param responseMessage the response message
     * @param requestMessage the request message
     * @param expirationInstant the expiration instant
     */
    public ResolveEntityResponseContainer(@Nullable final Response responseMessage,
            @Nonnull final ResolveEntityRequest requestMessage, @Nonnull final Instant expirationInstant) {
        // The superclass checks the expiration first, so a null expiration fails before the
        // request is checked.
        super(responseMessage, expirationInstant);
        request = Constraint.isNotNull(requestMessage, "Request message cannot be null");
    }

    /**
     * Get request.
     *
     * @return the request
     */
    public ResolveEntityRequest getRequest() {
        // Never null, because the constructor rejects a null request.
        return request;
    }

}
