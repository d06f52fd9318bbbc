package net.shibboleth.oidfed.metadata.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.FunctionSupport;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.slf4j.Logger;

/**
 * Base of the strategies that fetch a container from a federation endpoint over HTTP. The criteria are turned into
 * request data, the subclass builds the request from it, and the answer is handed to the subclass with three
 * expirations: for a valid answer (from a {@link ResponseContainerExpirationCriterion} when given), for an invalid
 * answer, and for no answer (a status other than 200). Errors while fetching go to {@link #handleException}.
 *
 * @param <I> type of the request data
 * @param <T> type of the container
 */
@ThreadSafeAfterInit
public abstract class AbstractFederationEndpointResponseFetchingStrategy<I, T>
        extends AbstractIdentifiableInitializableComponent implements Function<CriteriaSet, T> {

    /** Lifetime of a valid answer when the criteria give no expiration. */
    @Nonnull private static final Duration VALID_LIFETIME = Duration.ofHours(1);

    /** Lifetime of an invalid answer. */
    @Nonnull private static final Duration INVALID_LIFETIME = Duration.ofMinutes(10);

    /** Lifetime of a missing answer. */
    @Nonnull private static final Duration NULL_LIFETIME = Duration.ofMinutes(1);

    /** Object mapper for the payloads. */
    @NonnullAfterInit protected ObjectMapper objectMapper;

    /** Logger. */
    @Nonnull private final Logger log =
            LoggerFactory.getLogger(AbstractFederationEndpointResponseFetchingStrategy.class);

    /** HTTP client. */
    @NonnullAfterInit private HttpClient httpClient;

    /** Turns the criteria into request data. */
    @NonnullAfterInit private Function<CriteriaSet, I> criteriaToRequestDataStrategy;

    /** Gives the client authentication to use at the endpoint, null for none. */
    @Nonnull private Function<CriteriaSet, ClientAuthentication> clientAuthenticationLookupStrategy =
            FunctionSupport.constant(null);

    /**
     * Set the HTTP client.
     *
     * @param client the client
     */
    public void setHttpClient(@Nonnull final HttpClient client) {
        checkSetterPreconditions();
        httpClient = Constraint.isNotNull(client, "HTTP client cannot be null");
    }

    /**
     * Set the object mapper.
     *
     * @param mapper the object mapper
     */
    public void setObjectMapper(@Nonnull final ObjectMapper mapper) {
        checkSetterPreconditions();
        objectMapper = Constraint.isNotNull(mapper, "Object mapper cannot be null");
    }

    /**
     * Set the strategy turning the criteria into request data.
     *
     * @param strategy the strategy
     */
    public void setCriteriaToRequestDataStrategy(@Nonnull final Function<CriteriaSet, I> strategy) {
        checkSetterPreconditions();
        criteriaToRequestDataStrategy = Constraint.isNotNull(strategy, "Request data strategy cannot be null");
    }

    /**
     * Set the strategy giving the client authentication to use at the endpoint.
     *
     * @param strategy the strategy, giving null for none
     */
    public void setClientAuthenticationLookupStrategy(
            @Nonnull final Function<CriteriaSet, ClientAuthentication> strategy) {
        checkSetterPreconditions();
        clientAuthenticationLookupStrategy =
                Constraint.isNotNull(strategy, "Client authentication lookup strategy cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        if (httpClient == null) {
            throw new ComponentInitializationException("HTTP client cannot be null");
        }
        if (objectMapper == null) {
            throw new ComponentInitializationException("Object mapper cannot be null");
        }
        if (criteriaToRequestDataStrategy == null) {
            throw new ComponentInitializationException("Request data strategy cannot be null");
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public T apply(@Nullable final CriteriaSet criteria) {
        checkComponentActive();
        final I requestData = criteria == null ? null : criteriaToRequestDataStrategy.apply(criteria);
        if (requestData == null) {
            return null;
        }
        final Instant now = Instant.now();
        final ResponseContainerExpirationCriterion expirationCriterion =
                criteria.get(ResponseContainerExpirationCriterion.class);
        final Instant validExpiration =
                expirationCriterion != null ? expirationCriterion.getExpirationInstant() : now.plus(VALID_LIFETIME);
        final Instant invalidExpiration = now.plus(INVALID_LIFETIME);
        final Instant nullExpiration = now.plus(NULL_LIFETIME);

        final ClassicHttpRequest request = initializeHttpRequest(criteria, requestData);
        if (request == null) {
            log.warn("No request could be built for {}", requestData);
            return null;
        }
        try {
            return httpClient.execute(request, response -> {
                if (response.getCode() != HttpStatus.SC_OK) {
                    log.warn("Request to {} answered with status {}", request.getRequestUri(), response.getCode());
                    return parseHttpResponse(criteria, requestData, null, null, validExpiration, invalidExpiration,
                            nullExpiration);
                }
                final Header contentType = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
                return parseHttpResponse(criteria, requestData, response,
                        contentType == null ? null : contentType.getValue(), validExpiration, invalidExpiration,
                        nullExpiration);
            });
        } catch (final IOException | RuntimeException e) {
            log.warn("Could not fetch {}", request.getRequestUri(), e);
            return handleException(criteria, requestData, e, nullExpiration);
        }
    }

    /**
     * Build the HTTP request.
     *
     * @param criteria the criteria
     * @param requestData the request data
     * @return the request, null when none can be built
     */
    @Nullable protected abstract ClassicHttpRequest initializeHttpRequest(@Nonnull CriteriaSet criteria,
            @Nonnull I requestData);

    /**
     * Turn the answer into a container.
     *
     * @param criteria the criteria
     * @param requestData the request data
     * @param response the answer, null when the endpoint gave none
     * @param contentType the answer's content type
     * @param validExpiration expiration of a valid answer
     * @param invalidExpiration expiration of an invalid answer
     * @param nullExpiration expiration of a missing answer
     * @return the container
     * @throws ProtocolException if the answer breaks the HTTP protocol
     * @throws IOException if the answer cannot be read
     */
    @Nullable protected abstract T parseHttpResponse(@Nonnull CriteriaSet criteria, @Nonnull I requestData,
            @Nullable ClassicHttpResponse response, @Nullable String contentType, @Nonnull Instant validExpiration,
            @Nonnull Instant invalidExpiration, @Nonnull Instant nullExpiration) throws ProtocolException, IOException;

    /**
     * Turn an error while fetching into a container.
     *
     * @param criteria the criteria
     * @param requestData the request data
     * @param throwable the error
     * @param expiration expiration of the container
     * @return the container
     */
    @Nullable protected abstract T handleException(@Nonnull CriteriaSet criteria, @Nonnull I requestData,
            @Nonnull Throwable throwable, @Nonnull Instant expiration);

    /**
     * Read the body of the answer as UTF-8 text.
     *
     * @param criteria the criteria
     * @param requestData the request data
     * @param response the answer
     * @return the body, empty when there is none
     * @throws ProtocolException if the body cannot be decoded
     * @throws IOException if the body cannot be read
     */
    @Nonnull protected String getContentAsString(@Nonnull final CriteriaSet criteria, @Nonnull final I requestData,
            @Nonnull final ClassicHttpResponse response) throws ProtocolException, IOException {
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }

    /**
     * Get the client authentication to apply to a form POST: it adds its headers to the request and its parameters
     * to the form.
     *
     * @param criteria the criteria
     * @return the client authentication, null when none is configured
     */
    @Nullable protected BiConsumer<HttpRequest, List<NameValuePair>> getClientAuthentication(
            @Nonnull final CriteriaSet criteria) {
        final ClientAuthentication clientAuthentication = clientAuthenticationLookupStrategy.apply(criteria);
        if (clientAuthentication == null) {
            return null;
        }
        return (request, parameters) -> {
            try {
                final HTTPRequest authenticated = new HTTPRequest(HTTPRequest.Method.POST, request.getUri());
                authenticated.setEntityContentType(ContentType.APPLICATION_URLENCODED);
                clientAuthentication.applyTo(authenticated);
                authenticated.getHeaderMap().forEach((name, values) -> {
                    if (!HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(name)) {
                        values.forEach(value -> request.addHeader(name, value));
                    }
                });
                authenticated.getBodyAsFormParameters().forEach(
                        (name, values) -> values.forEach(value -> parameters.add(new BasicNameValuePair(name, value))));
            } catch (final URISyntaxException | ParseException e) {
                log.error("Could not apply client authentication to {}", request.getRequestUri(), e);
            }
        };
    }
}
