package net.shibboleth.oidfed.metadata.payload.impl;

import net.shibboleth.oidfed.metadata.payload.SubordinateStatementPayload;

/**
 * The claims of a subordinate statement, bound from JSON.
 */
public class SubordinateStatementPayloadImpl extends EntityStatementPayloadImpl
        implements SubordinateStatementPayload {
}
