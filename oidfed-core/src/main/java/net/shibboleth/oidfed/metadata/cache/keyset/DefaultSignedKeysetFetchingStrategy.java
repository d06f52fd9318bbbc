/*
 * Fetches an entity's signed JWK set from a URI that the caller supplies. The constructor's
 * strategy builds a SignedKeysetCacheIdentifier from two criteria: the subject's entity
 * configuration and the keyset URI. That identifier is the request data for the superclass's fetch
 * hooks. initializeHttpRequest issues a plain GET to that URI, and parseHttpResponse checks the
 * content type and the "typ" header before parsing a SignedKeyset. Failures give a
 * SignedKeysetContainer with a null keyset rather than an exception.
 */
package net.shibboleth.oidfed.metadata.cache.keyset;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.SignedKeyset;
import net.shibboleth.oidfed.metadata.cache.AbstractFederationEndpointResponseFetchingStrategy;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityStatementCriterion;
import net.shibboleth.oidfed.metadata.impl.SignedKeysetImpl;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.logic.ConstraintViolationException;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.ProtocolException;
import org.slf4j.Logger;

/**
 * Default signed keyset fetching strategy
 * that performs the fetch by creating a {@link HttpGet}
 * request to the keyset URI and handling the response.
 */
@ThreadSafeAfterInit
public class DefaultSignedKeysetFetchingStrategy
        extends AbstractFederationEndpointResponseFetchingStrategy<SignedKeysetCacheIdentifier, SignedKeysetContainer> {

    /** Type header value. */
    @Nonnull
    public static final JOSEObjectType JWT_TYPE_HEADER = new JOSEObjectType("jwk-set+jwt");

    /** HTTP response content type. */
    @Nonnull
    public static final String HTTP_RESPONSE_CONTENT_TYPE = "application/" + JWT_TYPE_HEADER.toString();

    /** Logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultSignedKeysetFetchingStrategy.class);

    /** Constructor. */
    public DefaultSignedKeysetFetchingStrategy() {
        super();

        // Both criteria are required; if either is absent, or the subject statement is not an
        // entity configuration, the result is null.
        setCriteriaToRequestDataStrategy(criteria -> {
            final SubjectEntityStatementCriterion subjectCriterion =
                    criteria.get(SubjectEntityStatementCriterion.class);

            if (subjectCriterion == null) {
                log.debug("No SubjectEntityStatementCriterion, returning null");
                return null;
            }

            final SubjectSignedKeysetUriCriterion uriCriterion = criteria.get(SubjectSignedKeysetUriCriterion.class);

            if (uriCriterion == null) {
                log.debug("No SubjectSignedKeysetUriCriterion, returning null");
                return null;
            }

            final EntityStatement<?> statement = subjectCriterion.getValue();

            // Only an EntityConfiguration can key the cache, since the identifier's equality uses
            // that configuration's serialized JWT; any other statement type is refused.
            if (statement instanceof EntityConfiguration entityConfiguration) {

                return new SignedKeysetCacheIdentifier(entityConfiguration, uriCriterion.getValue());
            }

            log.debug("SubjectEntityStatementCriterion did not contain entity configuration, returning null");

            return null;
        });
    }

    /** {@inheritDoc} */
    @Override @Nullable protected ClassicHttpRequest initializeHttpRequest(
            @Nonnull CriteriaSet criteria, @Nonnull SignedKeysetCacheIdentifier identifier
    ) {
        try {
            // The keyset URI is used verbatim, with no well-known path appended as in the entity
            // configuration fetch.
            return new HttpGet(new URI(identifier.getUri()));
        } catch (URISyntaxException e) {
            log.error("Could not create URI for {} with the given parameters {}",
                    identifier.getEntityConfiguration().getSubject(), identifier.getUri(),
                    e);
            // No request is built when the URI cannot be parsed.
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable protected SignedKeysetContainer parseHttpResponse(
            @Nonnull CriteriaSet criteria,
            @Nonnull SignedKeysetCacheIdentifier identifier,
            @Nullable ClassicHttpResponse response,
            @Nullable String contentType,
            @Nonnull Instant validExpiration,
            @Nonnull Instant invalidExpiration,
            @Nonnull Instant nullExpiration) throws ProtocolException, IOException {
        if (response != null) {

            final ContentType responseType = ContentType.parse(contentType);
            final ContentType desiredType = ContentType.create(HTTP_RESPONSE_CONTENT_TYPE);

            // Only the MIME type "application/jwk-set+jwt" is compared, so parameters such as
            // charset do not cause a mismatch.
            if (!desiredType.isSameMimeType(responseType)) {
                log.warn("Unexpected content type: {}", contentType);
                return new SignedKeysetContainer(identifier, null, validExpiration, invalidExpiration);
            }

            try {
                final String content = getContentAsString(criteria, identifier, response);

                log.trace("Attempting to parse signed JWT from content: {}", content);

                final SignedJWT jwt = SignedJWT.parse(content);

                // The JWT "typ" header must be exactly "jwk-set+jwt"; any other value or a missing
                // header gives an empty entry.
                if (!JWT_TYPE_HEADER.equals(jwt.getHeader().getType())) {
                    log.warn("Unexpected JWT type header {}", jwt.getHeader().getType());
                    return new SignedKeysetContainer(identifier, null, validExpiration, invalidExpiration);
                }

                // The inherited objectMapper must be set before parsing; the assertion is only
                // checked when assertions are enabled.
                assert objectMapper != null;

                final SignedKeyset signedKeyset = SignedKeysetImpl.parse(jwt, objectMapper);

                // The cache's valid expiration is used unchanged here; no claim from the keyset
                // JWT shortens it.
                return new SignedKeysetContainer(identifier, signedKeyset, validExpiration, invalidExpiration);
            } catch (JsonProcessingException e) {
                log.warn("Could not deserialize signed keyset payload from the response", e);
            } catch (ConstraintViolationException e) {
                log.warn("Parsed signed keyset claims did not pass syntax validation", e);
            } catch (ParseException e) {
                log.warn("Could not parse JWT from the response", e);
            }

            // Reached after any caught JSON, validation or JWT parse failure; the entry keeps the
            // identifier but has no keyset.
            return new SignedKeysetContainer(identifier, null, validExpiration, invalidExpiration);
        } else {
            log.debug("Unable to fetch signed keyset for: {}, from {} (null response)",
                    identifier.getEntityConfiguration().getSubject(),
                    identifier.getUri());
            // Null response: invalid entries use the null-response expiration
            return new SignedKeysetContainer(identifier, null, validExpiration, nullExpiration);
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable protected SignedKeysetContainer handleException(
            @Nonnull CriteriaSet criteria,
            @Nonnull SignedKeysetCacheIdentifier identifier,
            @Nonnull Throwable throwable,
            @Nonnull Instant expiration) {
        // Both expirations are set to the one given instant, so the empty entry lapses then
        // whichever expiration is consulted.
        return new SignedKeysetContainer(identifier, null, expiration, expiration);
    }

}
