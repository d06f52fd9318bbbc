/*
 * Extends the JWT wrapper with the subject claim shared by entity statement payloads. A second
 * constructor check means every instance has both a non-empty issuer and a non-empty subject.
 * Concrete subclasses fix the payload type and provide their own parsing.
 */
package net.shibboleth.oidfed.metadata.impl;

import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.payload.EntityStatementPayload;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.ConstraintViolationException;

public abstract class EntityStatementImpl<T extends EntityStatementPayload>
        extends AbstractJWTWrapperImpl<T>
        implements EntityStatement<T> {

    public EntityStatementImpl(@Nonnull final SignedJWT signedJwt,
            @Nonnull final T payload)
            throws ConstraintViolationException {
        super(signedJwt, payload);
        // This runs after the superclass checks, so a payload lacking both claims is reported for
        // the missing issuer first.
        Constraint.isNotEmpty(payload.getSubject(), "Subject cannot be empty in the payload");
    }

    @Override
    @Nonnull @NotEmpty
    public String getSubject() {
        final var subject = getParsedPayload().getSubject();
        assert subject != null;
        return subject;
    }
}
