package net.shibboleth.oidfed.metadata.payload.impl;

import net.shibboleth.oidfed.metadata.payload.TrustMarkStatusPayload;

/**
 * The claims of a trust mark status answer, bound from JSON.
 */
public class TrustMarkStatusPayloadImpl extends BasePayloadImpl implements TrustMarkStatusPayload {
}
