/*
 * Wraps a signed subordinate statement. The static parse method decodes the JWT's claims into the
 * concrete payload class with Jackson and then passes through the entity statement constructor. So
 * parsing fails on malformed JSON, and construction fails when the issuer or subject is empty. The
 * result exposes the original JWT, the issuer, the subject and the typed payload.
 */
package net.shibboleth.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.SubordinateStatement;
import net.shibboleth.oidfed.metadata.payload.SubordinateStatementPayload;
import net.shibboleth.oidfed.metadata.payload.impl.SubordinateStatementPayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class SubordinateStatementImpl extends EntityStatementImpl<SubordinateStatementPayload>
        implements SubordinateStatement {

    public SubordinateStatementImpl(@Nonnull final SignedJWT signedJwt,
            @Nonnull final SubordinateStatementPayload payload)
            throws ConstraintViolationException {
        super(signedJwt, payload);
    }

    @Nonnull
    public static SubordinateStatementImpl parse(@Nonnull final SignedJWT jwt, @Nonnull final ObjectMapper objectMapper)
            throws JsonProcessingException {
        // Jackson binds the claims to the concrete implementation, which satisfies the payload
        // type the constructor takes.
        final var objectType = objectMapper.constructType(SubordinateStatementPayloadImpl.class);
        final var result = objectMapper.<SubordinateStatementPayloadImpl>readValue(
                jwt.getPayload().toString(),
                objectType);
        assert result != null;
        // The same JWT instance is kept alongside the payload decoded from it, so the two always
        // describe the same token.
        return new SubordinateStatementImpl(jwt, result);
    }
}
