/*
 * Fetches a resolve-entity response from a federation endpoint and wraps the outcome in a
 * container keyed by the request identifier. The constructor installs the step that takes that
 * identifier from the criteria. Three overrides serve the inherited fetching flow: one builds a
 * GET or POST request, one checks the content type and JWT type header before parsing the
 * statement, and one handles a thrown exception. Every path through the parsing and exception
 * overrides returns a container, so a failure is represented by a null statement with the
 * expiration chosen for its case.
 */
package net.shibboleth.oidfed.metadata.cache.resolver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.ResolveEntityResponse;
import net.shibboleth.oidfed.metadata.cache.AbstractFederationEndpointResponseFetchingStrategy;
import net.shibboleth.oidfed.metadata.impl.ResolveEntityResponseImpl;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.logic.ConstraintViolationException;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;

@ThreadSafeAfterInit
public class DefaultResolveEntityTrustChainFetchingStrategy extends
        AbstractFederationEndpointResponseFetchingStrategy<ResolveEntityCacheContainerIdentifier, ResolveEntityResponseContainer> {

    /**
     * Required value of the returned JWT's typ header; the HTTP content type below is derived from
     * it as application/resolve-response+jwt.
     */
    @Nonnull
    public static final JOSEObjectType JWT_TYPE_HEADER = new JOSEObjectType("resolve-response+jwt");

    /**
     * The content type of the {@link ClassicHttpResponse}.
     */
    @Nonnull
    public static final String HTTP_RESPONSE_CONTENT_TYPE = "application/" + JWT_TYPE_HEADER.toString();

    /** Logger. */
    @Nonnull
    private Logger log = LoggerFactory.getLogger(DefaultResolveEntityTrustChainFetchingStrategy.class);

    /**
     * Only sets how request data is derived: the cache identifier is read from its criterion, and
     * a missing criterion gives null.
     */
    public DefaultResolveEntityTrustChainFetchingStrategy() {

        setCriteriaToRequestDataStrategy(criteria -> {

            final ResolveEntityCacheIdentifierCriterion criterion =
                    criteria.get(ResolveEntityCacheIdentifierCriterion.class);
            if (criterion == null) {
                log.debug("No identifier criterion given, returning null");
                return null;
            }

            return criterion.getIdentifier();
        });
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    protected ClassicHttpRequest initializeHttpRequest(@Nonnull final CriteriaSet criteria,
            @Nonnull final ResolveEntityCacheContainerIdentifier identifier) {

        // Parameters are one sub, then one trust_anchor per anchor in list order and one
        // entity_type per type. For example, subject S with anchors A1 and A2 and no types gives
        // sub=S&trust_anchor=A1&trust_anchor=A2.
        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("sub", identifier.getSubject()));
        identifier.getTrustAnchors().forEach(anchor -> nvps.add(new BasicNameValuePair("trust_anchor", anchor)));
        identifier.getEntityTypes().forEach(type -> nvps.add(new BasicNameValuePair("entity_type", type)));

        // Client authentication picks the method. Without it, a plain GET carries the parameters
        // in the query; with it, a POST carries them in a form body.
        final BiConsumer<HttpRequest, List<NameValuePair>> clientAuthentication = getClientAuthentication(criteria);
        if (clientAuthentication == null) {
            final HttpGet httpRequest = new HttpGet(identifier.getEndpoint());
            try {
                // URIBuilder appends the parameters to any query the endpoint URI already has
                // rather than replacing it.
                final URI uri = new URIBuilder(httpRequest.getUri()).addParameters(nvps).build();
                httpRequest.setUri(uri);
            }
            catch (final URISyntaxException e) {
                // On a bad URI the error is only logged, and the GET still goes to the bare
                // endpoint without the parameters.
                log.error("Could not create URI with the given parameters {}", identifier, e);
            }

            return httpRequest;
        }
        else {
            final HttpPost httpRequest = new HttpPost(identifier.getEndpoint());
            // Called before the form entity is built from nvps, so anything it adds to that list
            // or to the request ends up in what is sent.
            clientAuthentication.accept(httpRequest, nvps);
            final UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8);
            httpRequest.setEntity(urlEncodedFormEntity);

            // Declares the form encoding as UTF-8, matching the charset used to encode the entity
            // body.
            httpRequest.setHeader("Content-Type",
                    ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8));

            return httpRequest;
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    protected ResolveEntityResponseContainer parseHttpResponse(@Nonnull final CriteriaSet criteria,
            @Nonnull final ResolveEntityCacheContainerIdentifier identifier,
            @Nullable final ClassicHttpResponse response, @Nullable final String contentType,
            @Nonnull final Instant validExpiration, @Nonnull final Instant invalidExpiration,
            @Nonnull final Instant nullExpiration) throws ProtocolException, IOException {

        if (response != null) {
            // Only the MIME type is compared, so extra parameters such as a charset on the
            // response's content type do not cause a mismatch.
            if (!ContentType.create(HTTP_RESPONSE_CONTENT_TYPE).isSameMimeType(ContentType.parse(contentType))) {
                log.warn("Unexpected content type: {}", contentType);
                // A wrong content type counts as an invalid response: the statement is null and
                // the invalid expiration applies.
                return new ResolveEntityResponseContainer(identifier, null, validExpiration, invalidExpiration);
            }
            try {
                final SignedJWT jwt = SignedJWT.parse(getContentAsString(criteria, identifier, response));

                // The typ header must equal resolve-response+jwt exactly; a JWT with another type
                // or none is rejected before its claims are read.
                if (!JWT_TYPE_HEADER.equals(jwt.getHeader().getType())) {
                    log.warn("Unexpected JWT type header {}", jwt.getHeader().getType());
                    return new ResolveEntityResponseContainer(identifier, null, validExpiration, invalidExpiration);
                }

                assert objectMapper != null;
                // Claims that fail syntax checks surface as the ConstraintViolationException
                // caught below.
                final ResolveEntityResponse resolveEntity = ResolveEntityResponseImpl.parse(jwt, objectMapper);

                return new ResolveEntityResponseContainer(identifier, resolveEntity, validExpiration,
                        invalidExpiration);
            }
            catch (final JsonProcessingException e) {
                log.warn("Could not deserialize entity statement payload from the response", e);
            }
            catch (final ConstraintViolationException e) {
                log.warn("Parsed entity configuration claims did not pass syntax validation", e);
            }
            catch (final ParseException e) {
                log.warn("Could not parse JWT from the response", e);
            }
            // Reached after any of the three parse failures, which are logged and then treated
            // like a wrong content type.
            return new ResolveEntityResponseContainer(identifier, null, validExpiration, invalidExpiration);
        }
        else {
            log.debug("Unable to fetch resolve entity response: {} (null response)", identifier.getEndpoint());
            // A null response counts as a failed fetch rather than an invalid one, so it gets the
            // null expiration instead of the invalid expiration.
            return new ResolveEntityResponseContainer(identifier, null, validExpiration, nullExpiration);
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    protected ResolveEntityResponseContainer handleException(@Nonnull final CriteriaSet criteria,
            @Nonnull final ResolveEntityCacheContainerIdentifier identifier, @Nonnull final Throwable exception,
            @Nonnull final Instant expiration) {
        // On an exception, the single given expiration serves as both the valid and the invalid
        // instant, and the statement is null.
        return new ResolveEntityResponseContainer(identifier, null, expiration, expiration);
    }
}
