package net.shibboleth.oidfed.metadata.payload;

/**
 * The claims of a subordinate statement.
 */
public interface SubordinateStatementPayload extends EntityStatementPayload {
}
