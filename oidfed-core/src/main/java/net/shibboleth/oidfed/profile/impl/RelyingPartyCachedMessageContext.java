package net.shibboleth.oidfed.profile.impl;

import javax.annotation.Nullable;

import net.shibboleth.oidfed.messaging.impl.ResolveEntityRequest;

import org.opensaml.messaging.context.BaseContext;

/**
 * Holds the resolve request of a relying party once it was validated, as the key of the cached response.
 */
public class RelyingPartyCachedMessageContext extends BaseContext {

    /** The validated request. */
    @Nullable private ResolveEntityRequest validatedRequest;

    /**
     * Get the validated request.
     *
     * @return the request
     */
    @Nullable public ResolveEntityRequest getValidatedRequest() {
        return validatedRequest;
    }

    /**
     * Set the validated request.
     *
     * @param request the request
     */
    public void setValidatedRequest(@Nullable final ResolveEntityRequest request) {
        validatedRequest = request;
    }
}
