/*
 * Works out when a cached Nimbus response container should expire. It takes the earliest of now
 * plus the maximum cache duration, the container's own expiration instant, and the exp claim when
 * the response is a signed JWT response. A null context yields null.
 */
package net.shibboleth.oidfed.metadata.cache.local;

import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.oidc.metadata.cache.ExpirationTimeContext;
import net.shibboleth.oidfed.messaging.impl.AbstractSignedJWTResponse;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.slf4j.Logger;

/**
 * Computes the expiration instant of a {@link NimbusResponseContainer} as the earliest of the maximum cache duration,
 * the container's expiration instant and, for signed JWT responses, the JWT expiration time.
 */
@ThreadSafe
public class DefaultNimbusResponseContainerExpirationTimeStrategy
        implements Function<ExpirationTimeContext<NimbusResponseContainer>, Instant> {

    /** Logger. */
    @Nonnull
    private final Logger log = LoggerFactory.getLogger(DefaultNimbusResponseContainerExpirationTimeStrategy.class);

    /** {@inheritDoc} */
    @Override
    @Nullable
    public Instant apply(
            @Nullable final ExpirationTimeContext<NimbusResponseContainer> context) {
        if (context == null) {
            return null;
        }

        // Upper bound from cache policy, e.g. now 10:00 plus a one-hour maximum gives 11:00; with
        // no container this is the whole answer.
        Instant contextExpiration = context.getNow().plus(context.getMaxCacheDuration());

        final NimbusResponseContainer container = context.getMetadata();
        if (container == null) {
            return contextExpiration;
        }

        final List<Instant> expirations = new ArrayList<>(List.of(contextExpiration, container.getExpirationInstant()));

        if (container.getResponse() instanceof AbstractSignedJWTResponse response) {
            try {
                // A JWT without an exp claim adds nothing, so the result falls back to the other
                // two instants.
                Optional.ofNullable(response.getJWT().getJWTClaimsSet().getExpirationTime())
                        .map(date -> date.toInstant()).ifPresent(instant -> {
                            expirations.add(instant);
                        });
            }
            catch (final ParseException e) {
                // An unparsable claims set is only logged; the JWT expiry is left out rather than
                // failing the whole computation.
                log.error("Could not parse JWT claims set of {} for fetching its expiration instant", response, e);
            }
        }

        // Earliest wins: with 11:00, a container expiry of 10:30 and a JWT exp of 10:15, the
        // result is 10:15.
        return Collections.min(expirations);
    }

}
