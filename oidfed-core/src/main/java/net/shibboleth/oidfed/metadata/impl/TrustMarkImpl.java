/*
 * Wraps a signed trust mark JWT. Its constructor adds two checks after the base wrapper's issuer
 * check: a non-empty subject and a non-empty trust mark type. The static parse method decodes the
 * claims JSON into the concrete payload class with Jackson and then runs these checks through the
 * constructor. Decoding errors and constraint failures surface as separate exception types.
 */
package net.shibboleth.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.TrustMark;
import net.shibboleth.oidfed.metadata.payload.TrustMarkPayload;
import net.shibboleth.oidfed.metadata.payload.impl.TrustMarkPayloadImpl;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class TrustMarkImpl extends AbstractJWTWrapperImpl<TrustMarkPayload> implements TrustMark {

    public TrustMarkImpl(@Nonnull final SignedJWT signedJwt, @Nonnull final TrustMarkPayload payload)
            throws ConstraintViolationException {
        super(signedJwt, payload);
        // Unlike the entity statement classes, this subject check is done here because the class
        // extends the base wrapper directly.
        Constraint.isNotEmpty(payload.getSubject(), "Subject cannot be empty in the payload");
        // This check runs last, so a payload missing several claims reports the issuer first, then
        // the subject, then the type.
        Constraint.isNotEmpty(payload.getTrustMarkType(), "Trust mark type cannot be empty in the payload");
    }

    @Nonnull
    public static TrustMarkImpl parse(@Nonnull final SignedJWT jwt, @Nonnull final ObjectMapper objectMapper)
            throws JsonProcessingException {
        final var objectType = objectMapper.constructType(TrustMarkPayloadImpl.class);
        final var result = objectMapper.<TrustMarkPayloadImpl>readValue(
                jwt.getPayload().toString(),
                objectType);
        assert result != null;
        return new TrustMarkImpl(jwt, result);
    }
}
