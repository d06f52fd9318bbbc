/*
 * Builds an entity configuration wrapper from a signed JWT. Jackson decodes the JWT's claims JSON
 * into the concrete payload class, and the result is handed to the entity statement constructor,
 * which checks the issuer and the subject. Malformed JSON fails with JsonProcessingException
 * before any wrapper exists. Missing claims fail afterwards with ConstraintViolationException.
 */
package net.shibboleth.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.payload.EntityConfigurationPayload;
import net.shibboleth.oidfed.metadata.payload.impl.EntityConfigurationPayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class EntityConfigurationImpl extends EntityStatementImpl<EntityConfigurationPayload>
        implements EntityConfiguration {

    public EntityConfigurationImpl(@Nonnull final SignedJWT signedJwt,
            @Nonnull final EntityConfigurationPayload payload)
            throws ConstraintViolationException {
        super(signedJwt, payload);
    }

    @Nonnull
    public static EntityConfigurationImpl parse(@Nonnull final SignedJWT jwt, @Nonnull final ObjectMapper objectMapper)
            throws JsonProcessingException {
        // Jackson targets the concrete payload implementation, and that result is then accepted as
        // the payload type the constructor expects.
        final var objectType = objectMapper.constructType(EntityConfigurationPayloadImpl.class);
        // Only the claims text is decoded here. Nothing in this method verifies the signature.
        final var result = objectMapper.<EntityConfigurationPayloadImpl>readValue(
                jwt.getPayload().toString(),
                objectType);
        assert result != null;
        return new EntityConfigurationImpl(jwt, result);
    }
}
