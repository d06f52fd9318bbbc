package net.shibboleth.oidfed.metadata.payload.impl;

import net.shibboleth.oidfed.metadata.payload.SignedKeysetPayload;

/**
 * The claims of a signed JWK set, bound from JSON.
 */
public class SignedKeysetPayloadImpl extends BasePayloadImpl implements SignedKeysetPayload {
}
