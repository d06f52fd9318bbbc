/*
 * Resolves an entity's configuration by fetching it over HTTP, unless the caller already supplies
 * one. The constructor installs a strategy that turns a criteria set into the entity ID used as
 * request data. apply returns a supplied ProvidedEntityConfigurationContainer directly and
 * otherwise hands off to the superclass, whose protected hooks are overridden below.
 * initializeHttpRequest targets the entity's well-known federation path, and parseHttpResponse
 * checks the content type and the JWT type header before parsing. Every failure still yields an
 * EntityConfigurationContainer with a null statement, so an expiration is always attached.
 */
package net.shibboleth.oidfed.metadata.cache.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.Instant;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.cache.AbstractFederationEndpointResponseFetchingStrategy;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.logic.ConstraintViolationException;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;

/**
 * Default entity configuration fetching strategy that performs the fetch by
 * creating a {@link HttpGet} request to the entity's well-known federation endpoint
 * and handling the response.
 */
@ThreadSafeAfterInit
public class DefaultEntityConfigurationFetchingStrategy
        extends AbstractFederationEndpointResponseFetchingStrategy<String, EntityConfigurationContainer> {

    /** Type header value. */
    @Nonnull
    public static final JOSEObjectType JWT_TYPE_HEADER = new JOSEObjectType("entity-statement+jwt");

    /** HTTP response content type. */
    @Nonnull
    public static final String HTTP_RESPONSE_CONTENT_TYPE = "application/" + JWT_TYPE_HEADER.toString();

    /** Logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultEntityConfigurationFetchingStrategy.class);

    /** Constructor. */
    public DefaultEntityConfigurationFetchingStrategy() {
        super();

        // Derives the request key from the criteria: the SubjectEntityIDCriterion value becomes
        // the entity ID, and a missing criterion gives null.
        setCriteriaToRequestDataStrategy(criteria -> {
            final SubjectEntityIDCriterion criterion = criteria.get(SubjectEntityIDCriterion.class);

            if (criterion == null) {
                log.debug("No SubjectEntityIDCriterion, returning null");
                return null;
            }

            return criterion.getValue();
        });
    }

    /**
     * {@inheritDoc} An entity configuration handed in through a {@link ProvidedEntityConfigurationContainerCriterion}
     * is used instead of fetching one.
     */
    @Override @Nullable public EntityConfigurationContainer apply(@Nullable final CriteriaSet criteria) {
        // A null criteria set is allowed here; it simply skips the provided-container check and
        // goes to the superclass.
        final ProvidedEntityConfigurationContainerCriterion provided =
                criteria == null ? null : criteria.get(ProvidedEntityConfigurationContainerCriterion.class);
        if (provided != null) {
            // The component lifecycle check still runs on this path, even though nothing is
            // fetched.
            checkComponentActive();
            // The supplied container is returned as-is, with the expirations it was built with.
            return provided.getValue();
        }
        return super.apply(criteria);
    }

    /** {@inheritDoc} */
    @Override @Nullable protected ClassicHttpRequest initializeHttpRequest(
            @Nonnull CriteriaSet criteria, @Nonnull String entityId
    ) {
        // The GET is built from the raw entity ID first, so its parsed path can be reused to build
        // the well-known URI.
        HttpGet httpRequest = new HttpGet(entityId);

        try {
            final String path = httpRequest.getPath();
            // A trailing slash is added only when missing, so no double slash appears; for
            // example, path "/fed" becomes "/fed/" and then "/fed/.well-known/openid-federation",
            // while "/fed/" goes straight to the second form.
            final URI uri = new URIBuilder(httpRequest.getUri()).setPath((
                    path.endsWith("/")
                        ? path
                        : path.concat("/")).concat(".well-known/openid-federation")).build();

            httpRequest.setUri(uri);
        } catch (URISyntaxException e) {
            log.error("Could not create URI with the given parameters {}", entityId, e);
        }

        return httpRequest;
    }

    /** {@inheritDoc} */
    @Override @Nullable protected EntityConfigurationContainer parseHttpResponse(
            @Nonnull CriteriaSet criteria,
            @Nonnull String entityId,
            @Nullable ClassicHttpResponse response,
            @Nullable String contentType,
            @Nonnull Instant validExpiration,
            @Nonnull Instant invalidExpiration,
            @Nonnull Instant nullExpiration) throws ProtocolException, IOException {

        if (response != null) {
            final ContentType responseType = ContentType.parse(contentType);
            final ContentType desiredType = ContentType.create(HTTP_RESPONSE_CONTENT_TYPE);

            // isSameMimeType compares only the MIME type, so parameters such as "; charset=UTF-8"
            // on "application/entity-statement+jwt" still match.
            if (!desiredType.isSameMimeType(responseType)) {
                log.warn("Unexpected content type: {}", contentType);
                // A wrong content type counts as an invalid answer, so the entry has no statement
                // and the invalid expiration applies.
                return new EntityConfigurationContainer(entityId, null, validExpiration, invalidExpiration);
            }

            try {
                final String content = getContentAsString(criteria, entityId, response);

                log.trace("Attempting to parse signed JWT from content: {}", content);

                final SignedJWT jwt = SignedJWT.parse(content);

                // The JWT "typ" header must equal "entity-statement+jwt" exactly; a missing header
                // fails too.
                if (!JWT_TYPE_HEADER.equals(jwt.getHeader().getType())) {
                    log.warn("Unexpected JWT type header {}", jwt.getHeader().getType());
                    return new EntityConfigurationContainer(entityId, null, validExpiration, invalidExpiration);
                }

                // Parsing needs the inherited objectMapper to be set before this runs; the
                // assertion is only checked when assertions are enabled.
                assert objectMapper != null;

                final EntityConfiguration entityConfiguration = EntityConfigurationImpl.parse(jwt, objectMapper);
                // The entry expires at the earlier of the cache's valid expiration and the JWT
                // "exp" claim. For example, a valid expiration of now+3600s and an exp of now+600s
                // give now+600s. If there is no exp, the null is filtered out and the valid
                // expiration is used.
                final Instant expiration = Stream.of(
                        validExpiration,
                        entityConfiguration.getParsedPayload().getExpiration()
                ).filter(Objects::nonNull).min(Comparator.naturalOrder()).get();

                assert expiration != null;

                return new EntityConfigurationContainer(entityId, entityConfiguration, expiration, invalidExpiration);
            } catch (JsonProcessingException e) {
                log.warn("Could not deserialize entity statement payload from the response", e);
            } catch (ConstraintViolationException e) {
                log.warn("Parsed entity configuration claims did not pass syntax validation", e);
            } catch (ParseException e) {
                log.warn("Could not parse JWT from the response", e);
            }

            // Reached after any of the three caught parse or validation failures; the result is an
            // entry with no statement.
            return new EntityConfigurationContainer(entityId, null, validExpiration, invalidExpiration);
        } else {
            log.debug("Unable to fetch entity configuration for: {} (null response)", entityId);
            // Null response: invalid entries use the null-response expiration
            return new EntityConfigurationContainer(entityId, null, validExpiration, nullExpiration);
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable protected EntityConfigurationContainer handleException(
            @Nonnull CriteriaSet criteria,
            @Nonnull String entityId,
            @Nonnull Throwable throwable,
            @Nonnull Instant expiration) {
        // On an exception, both expirations are set to the same given instant, so the empty entry
        // lapses then whichever expiration is consulted.
        return new EntityConfigurationContainer(entityId, null, expiration, expiration);
    }

}
