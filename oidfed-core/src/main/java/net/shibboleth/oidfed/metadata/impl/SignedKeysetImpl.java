/*
 * Wraps a signed keyset JWT. The static parse method decodes the JWT's claims text into the
 * concrete keyset payload class with Jackson and then builds the wrapper. Only the base wrapper's
 * checks apply, namely a non-null JWT and payload and a non-empty issuer. JSON errors propagate as
 * JsonProcessingException.
 */
package net.shibboleth.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.SignedKeyset;
import net.shibboleth.oidfed.metadata.payload.SignedKeysetPayload;
import net.shibboleth.oidfed.metadata.payload.impl.SignedKeysetPayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class SignedKeysetImpl extends AbstractJWTWrapperImpl<SignedKeysetPayload> implements SignedKeyset {

    public SignedKeysetImpl(@Nonnull final SignedJWT signedJwt,
            @Nonnull final SignedKeysetPayload payload) throws ConstraintViolationException {
        super(signedJwt, payload);
    }

    @Nonnull
    public static SignedKeysetImpl parse(@Nonnull final SignedJWT jwt, @Nonnull final ObjectMapper objectMapper)
            throws JsonProcessingException {
        // The JWT payload is turned back into a JSON string so Jackson can bind it to the concrete
        // payload type.
        final var objectType = objectMapper.constructType(SignedKeysetPayloadImpl.class);
        final var result = objectMapper.<SignedKeysetPayloadImpl>readValue(
                jwt.getPayload().toString(),
                objectType);
        assert result != null;
        return new SignedKeysetImpl(jwt, result);
    }
}
