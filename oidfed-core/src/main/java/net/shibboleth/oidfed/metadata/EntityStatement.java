package net.shibboleth.oidfed.metadata;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.payload.EntityStatementPayload;
import net.shibboleth.shared.annotation.constraint.NotEmpty;

/**
 * An entity statement: a signed JWT in which an issuer makes claims about a subject.
 *
 * @param <T> type of the payload
 */
public interface EntityStatement<T extends EntityStatementPayload> extends BaseJWTWrapper<T> {

    /**
     * Get the subject of the statement.
     *
     * @return the subject
     */
    @Nonnull @NotEmpty String getSubject();
}
