/*
 * Pairs a signed JWT with its already-decoded payload object and exposes both, along with the
 * payload's issuer. The protected constructor rejects a null JWT or payload and a payload whose
 * issuer is empty, so every instance keeps those guarantees for its whole life. Both fields are
 * final. Subclasses call this constructor first and then add their own payload checks.
 */
package net.shibboleth.oidfed.metadata.impl;

import com.google.common.base.MoreObjects;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.BaseJWTWrapper;
import net.shibboleth.oidfed.metadata.BasePayload;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.ConstraintViolationException;

public abstract class AbstractJWTWrapperImpl<T extends BasePayload> implements BaseJWTWrapper<T> {
    @Nonnull private final SignedJWT jwt;
    @Nonnull private final T parsedPayload;

    protected AbstractJWTWrapperImpl(@Nonnull final SignedJWT signedJwt,
            @Nonnull final T payload)
            throws ConstraintViolationException {
        jwt = Constraint.isNotNull(signedJwt, "JWT cannot be null");
        parsedPayload = Constraint.isNotNull(payload, "Entity statement payload cannot be null");
        // This check runs after both null checks. It throws ConstraintViolationException before
        // any subclass check can run, which lets getIssuer rely on a non-empty value.
        Constraint.isNotEmpty(parsedPayload.getIssuer(), "Issuer cannot be empty in the payload");
    }

    @Override
    @Nonnull
    public SignedJWT getJwt() {
        return jwt;
    }

    @Override
    @Nonnull @NotEmpty
    public String getIssuer() {
        final var issuer = parsedPayload.getIssuer();
        // This holds because the constructor already rejected an empty issuer from this same
        // payload.
        assert issuer != null;
        return issuer;
    }

    @Override
    @Nonnull
    public T getParsedPayload() {
        return parsedPayload;
    }

    @Override
    public String toString() {
        // The JWT is shown in its serialized compact form rather than as an object reference.
        return MoreObjects.toStringHelper(this)
                .add("jwt", jwt.serialize())
                .add("parsedPayload", parsedPayload)
                .toString();
    }
}
