package net.shibboleth.oidfed.messaging.impl;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.SuccessResponse;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

import javax.annotation.Nonnull;

import net.shibboleth.shared.logic.Constraint;

/**
 * A success response whose body is a signed JWT.
 */
public abstract class AbstractSignedJWTResponse implements SuccessResponse {

    /** The signed JWT. */
    @Nonnull private final SignedJWT jwt;

    /**
     * Constructor.
     *
     * @param signedJwt the signed JWT
     */
    protected AbstractSignedJWTResponse(@Nonnull final SignedJWT signedJwt) {
        jwt = Constraint.isNotNull(signedJwt, "JWT cannot be null");
    }

    /**
     * Get the signed JWT.
     *
     * @return the JWT
     */
    @Nonnull public SignedJWT getJWT() {
        return jwt;
    }

    /**
     * Get the content type of the response.
     *
     * @return the content type
     */
    @Nonnull protected abstract ContentType getContentType();

    /** {@inheritDoc} */
    @Override
    public boolean indicatesSuccess() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public HTTPResponse toHTTPResponse() {
        final HTTPResponse response = new HTTPResponse(HTTPResponse.SC_OK);
        response.setEntityContentType(getContentType());
        response.setBody(jwt.serialize());
        return response;
    }
}
