package net.shibboleth.oidfed.metadata.payload;

import net.shibboleth.oidfed.metadata.BasePayload;

/**
 * The claims of a signed JWK set.
 */
public interface SignedKeysetPayload extends BasePayload {
}
