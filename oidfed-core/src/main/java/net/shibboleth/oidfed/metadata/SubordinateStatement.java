package net.shibboleth.oidfed.metadata;

import net.shibboleth.oidfed.metadata.payload.SubordinateStatementPayload;

/**
 * An entity statement that a superior entity issues about one of its subordinates.
 */
public interface SubordinateStatement extends EntityStatement<SubordinateStatementPayload> {
}
