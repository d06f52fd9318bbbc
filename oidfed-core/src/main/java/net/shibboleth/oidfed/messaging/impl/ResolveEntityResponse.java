package net.shibboleth.oidfed.messaging.impl;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

/**
 * The success response of a resolve endpoint: a signed JWT of content type
 * {@code application/resolve-response+jwt}.
 */
public class ResolveEntityResponse extends AbstractSignedJWTResponse {

    /** Content type of the response. */
    @Nonnull public static final ContentType CONTENT_TYPE = new ContentType("application", "resolve-response+jwt");

    /**
     * Constructor.
     *
     * @param signedJwt the signed resolve answer
     */
    public ResolveEntityResponse(@Nonnull final SignedJWT signedJwt) {
        super(signedJwt);
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull protected ContentType getContentType() {
        return CONTENT_TYPE;
    }
}
