package net.shibboleth.oidfed.metadata.cache.configuration;

import java.time.Instant;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.EntityConfiguration;

/**
 * Subclass of {@link EntityConfigurationContainer} to be use for providing the container directly.
 */
public class ProvidedEntityConfigurationContainer extends EntityConfigurationContainer {

    /** Serialization ID. */
    private static final long serialVersionUID = -6322735237721678470L;

    /**
     * Constructor.
     *
     * @param configuration cache entry value
     */
    public ProvidedEntityConfigurationContainer(@Nonnull final EntityConfiguration configuration) {
        // The entity ID comes from the configuration's subject. The same computed expiration
        // serves as both the valid and the invalid expiration.
        super(configuration.getSubject(), configuration,
                parseExpirationInstant(configuration), parseExpirationInstant(configuration));
    }

    /**
     * Determine the expiration of the configuration. If <code>exp</code> claim is not present, then configuration is
     * valid for 5 minutes.
     *
     * @param configuration the configuration
     * @return expiration instant
     */
    @Nonnull private static Instant parseExpirationInstant(@Nonnull final EntityConfiguration configuration) {
        // Without an exp claim, the entry lives 300 seconds from now. For example, an entry
        // created at T expires at T plus five minutes.
        final Instant expiration = Optional.ofNullable(configuration.getParsedPayload()
                        .getExpiration()).orElse(Instant.now().plusSeconds(300));

        assert expiration != null;

        return expiration;
    }

}
