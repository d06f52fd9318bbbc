/*
 * Accepts a map of trust anchor key containers only if none of its JWK sets holds non-public key
 * material; apart from its logger the predicate keeps no state.
 */
package net.shibboleth.oidfed.metadata.cache.local;

import com.nimbusds.jose.jwk.JWKSet;

import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.shared.primitive.LoggerFactory;

import org.slf4j.Logger;

@ThreadSafe
public class DefaultLocalTrustAnchorsValidator implements Predicate<Map<String, LocalKeyContainer>> {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(DefaultLocalTrustAnchorsValidator.class);

    @Override public boolean test(@Nullable final Map<String, LocalKeyContainer> keyContainers) {
        // A null map is rejected, while an empty map passes because the loop finds nothing to
        // refuse.
        if (keyContainers == null) {
            return false;
        }
        for (final String anchor: keyContainers.keySet()) {
            final var container = keyContainers.get(anchor);
            // Null containers and containers without a JWK set are skipped; the first set holding
            // a non-public key fails the whole map.
            if (container != null) {
                final JWKSet jwkSet = container.getJWKSet();
                if (jwkSet == null || !jwkSet.containsNonPublicKeys()) {
                    continue;
                } else {
                    log.warn("Not accepting keyset for {} as it contains non-public keys", anchor);
                    return false;
                }
            }
        }
        return true;
    }

}
