package net.shibboleth.oidfed.metadata.payload;

import net.shibboleth.oidfed.metadata.BasePayload;

/**
 * The claims of a trust mark status answer.
 */
public interface TrustMarkStatusPayload extends BasePayload {
}
