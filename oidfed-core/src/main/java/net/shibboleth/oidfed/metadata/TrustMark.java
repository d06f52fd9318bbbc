package net.shibboleth.oidfed.metadata;

import net.shibboleth.oidfed.metadata.payload.TrustMarkPayload;

/**
 * A trust mark: a signed JWT in which an issuer states that a subject meets its requirements.
 */
public interface TrustMark extends BaseJWTWrapper<TrustMarkPayload> {
}
