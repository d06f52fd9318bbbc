/*
 * Wraps a signed resolve-entity response JWT. Its static parse method turns the JWT's claims JSON
 * into the concrete payload class with Jackson and passes the JWT and the payload to the base
 * wrapper. The base wrapper requires only a non-empty issuer. No subject or other claim is checked
 * here, so any response carrying an issuer is accepted.
 */
package net.shibboleth.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.ResolveEntityResponse;
import net.shibboleth.oidfed.metadata.payload.ResolveEntityResponsePayload;
import net.shibboleth.oidfed.metadata.payload.impl.ResolveEntityResponsePayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class ResolveEntityResponseImpl extends AbstractJWTWrapperImpl<ResolveEntityResponsePayload>
        implements ResolveEntityResponse {

    public ResolveEntityResponseImpl(@Nonnull final SignedJWT signedJwt,
            @Nonnull final ResolveEntityResponsePayload payload) throws ConstraintViolationException {
        super(signedJwt, payload);
    }

    @Nonnull
    public static ResolveEntityResponseImpl parse(@Nonnull final SignedJWT jwt,
            @Nonnull final ObjectMapper objectMapper) throws JsonProcessingException {
        // The concrete implementation class is what Jackson instantiates, and it is passed on as
        // the payload interface type.
        final var objectType = objectMapper.constructType(ResolveEntityResponsePayloadImpl.class);
        final var result = objectMapper.<ResolveEntityResponsePayloadImpl>readValue(
                jwt.getPayload().toString(),
                objectType);
        assert result != null;
        // Construction can still throw ConstraintViolationException if the decoded payload has no
        // issuer.
        return new ResolveEntityResponseImpl(jwt, result);
    }
}
