/*
 * Wraps a signed trust mark status JWT. The static parse method decodes the JWT's claims text into
 * the concrete status payload class with Jackson and then builds the wrapper through the base
 * constructor. That constructor enforces only a non-null JWT and payload and a non-empty issuer,
 * and no status-specific claims are checked here.
 */
package net.shibboleth.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.TrustMarkStatus;
import net.shibboleth.oidfed.metadata.payload.TrustMarkStatusPayload;
import net.shibboleth.oidfed.metadata.payload.impl.TrustMarkStatusPayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class TrustMarkStatusImpl extends AbstractJWTWrapperImpl<TrustMarkStatusPayload>
        implements TrustMarkStatus {

    public TrustMarkStatusImpl(@Nonnull final SignedJWT signedJwt,
            @Nonnull final TrustMarkStatusPayload payload) throws ConstraintViolationException {
        super(signedJwt, payload);
    }

    @Nonnull
    public static TrustMarkStatusImpl parse(@Nonnull final SignedJWT jwt, @Nonnull final ObjectMapper objectMapper)
            throws JsonProcessingException {
        // Jackson builds the concrete status payload implementation, which is then passed as the
        // payload type.
        final var objectType = objectMapper.constructType(TrustMarkStatusPayloadImpl.class);
        final var result = objectMapper.<TrustMarkStatusPayloadImpl>readValue(
                jwt.getPayload().toString(),
                objectType);
        assert result != null;
        return new TrustMarkStatusImpl(jwt, result);
    }
}
