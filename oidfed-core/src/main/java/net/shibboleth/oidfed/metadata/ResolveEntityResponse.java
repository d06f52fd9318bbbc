package net.shibboleth.oidfed.metadata;

import net.shibboleth.oidfed.metadata.payload.ResolveEntityResponsePayload;

/**
 * The signed answer of a resolve endpoint.
 */
public interface ResolveEntityResponse extends BaseJWTWrapper<ResolveEntityResponsePayload> {
}
