package net.shibboleth.oidfed.metadata;

import net.shibboleth.oidfed.metadata.payload.TrustMarkStatusPayload;

/**
 * The signed answer of a trust mark status endpoint.
 */
public interface TrustMarkStatus extends BaseJWTWrapper<TrustMarkStatusPayload> {
}
