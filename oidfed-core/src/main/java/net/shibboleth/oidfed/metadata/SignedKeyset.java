package net.shibboleth.oidfed.metadata;

import net.shibboleth.oidfed.metadata.payload.SignedKeysetPayload;

/**
 * A signed JWK set of an entity.
 */
public interface SignedKeyset extends BaseJWTWrapper<SignedKeysetPayload> {
}
