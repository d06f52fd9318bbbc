package net.shibboleth.oidfed.metadata.cache.local;

import com.nimbusds.oauth2.sdk.Response;

import java.io.Serializable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.messaging.impl.ResolveEntityRequest;
import net.shibboleth.shared.logic.Constraint;

/**
 * Container for a single {@link Response}, its corresponding {@link ResolveEntityRequest}, and the instant where this
 * response expires.
 */
public class ResolveEntityNimbusResponseContainer extends NimbusResponseContainer implements Serializable {

    /** Serial UID. */
    private static final long serialVersionUID = 756269369356865370L;

    /** @serial */
    @Nonnull
    private final ResolveEntityRequest request;

    /**
     * Constructor.
     * 
     * @param responseMessage response to keep
     * @param requestMessage the Resolve Entity request
     * @param expirationInstant instant when this context expires
     */
    public ResolveEntityNimbusResponseContainer(@Nullable final Response responseMessage,
            @Nonnull final ResolveEntityRequest requestMessage, @Nonnull final Instant expirationInstant) {

        // The response may be null here. Only the request is checked by this class.
        super(responseMessage, expirationInstant);

        // The request is checked after the superclass constructor has run, so the superclass's own
        // checks fail first.
        request = Constraint.isNotNull(requestMessage, "Request message cannot be null");
    }

    /**
     * Get the resolve Entity request.
     *
     * @return the request
     */
    public ResolveEntityRequest getRequest() {
        return request;
    }
}
