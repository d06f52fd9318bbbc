package net.shibboleth.oidfed.profile.navigate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.TrustMark;
import net.shibboleth.oidfed.metadata.impl.TrustMarkImpl;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.ConstraintViolationException;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.slf4j.Logger;

/**
 * Parses the trust marks that the entity configurations of a trust chain carry, keyed by the subject of each
 * configuration. A trust mark is kept only when its subject is the configuration's subject and its type is the
 * {@code trust_mark_type} listed beside it. Signatures are not checked here.
 */
@ThreadSafeAfterInit
public class DefaultTrustChainTrustMarksParsingStrategy extends AbstractIdentifiableInitializableComponent
        implements Function<List<EntityStatement<?>>, Map<String, List<TrustMark>>> {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(DefaultTrustChainTrustMarksParsingStrategy.class);

    /** Object mapper. */
    @NonnullAfterInit private ObjectMapper objectMapper;

    /**
     * Set the object mapper.
     *
     * @param mapper the object mapper
     */
    public void setObjectMapper(@Nonnull final ObjectMapper mapper) {
        checkSetterPreconditions();
        objectMapper = Constraint.isNotNull(mapper, "Object mapper cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        if (objectMapper == null) {
            throw new ComponentInitializationException("Object mapper cannot be null");
        }
    }

    /**
     * Parse the trust marks of the trust chain.
     *
     * @param trustChain the trust chain
     * @return the trust marks by subject, null when the chain is shorter than three statements
     */
    @Override
    @Nullable public Map<String, List<TrustMark>> apply(@Nullable final List<EntityStatement<?>> trustChain) {
        checkComponentActive();
        if (trustChain == null || trustChain.size() < 3) {
            log.debug("No trust chain of at least three statements given, returning null");
            return null;
        }
        final Map<String, List<TrustMark>> result = new HashMap<>();
        for (final EntityStatement<?> statement : trustChain) {
            if (statement instanceof EntityConfiguration configuration
                    && configuration.getParsedPayload().getTrustMarks() != null) {
                final String subject = configuration.getSubject();
                final List<TrustMark> trustMarks = configuration.getParsedPayload().getTrustMarks().stream()
                        .map(entry -> parseTrustMark(subject, entry))
                        .filter(Objects::nonNull)
                        .toList();
                if (!trustMarks.isEmpty()) {
                    result.put(subject, trustMarks);
                }
            }
        }
        return result;
    }

    /**
     * Parse one entry of the {@code trust_marks} claim.
     *
     * @param subject the subject of the configuration carrying it
     * @param entry the entry
     * @return the trust mark, null when it cannot be parsed or does not match the subject and type
     */
    @Nullable private TrustMark parseTrustMark(@Nonnull final String subject,
            @Nullable final Map<String, String> entry) {
        if (entry == null || entry.get("trust_mark") == null) {
            return null;
        }
        final TrustMark trustMark;
        try {
            trustMark = TrustMarkImpl.parse(SignedJWT.parse(entry.get("trust_mark")), objectMapper);
        } catch (final ParseException | JsonProcessingException | ConstraintViolationException e) {
            log.warn("Could not parse a trust mark of {}", subject, e);
            return null;
        }
        if (!subject.equals(trustMark.getParsedPayload().getSubject())) {
            log.warn("Ignoring a trust mark of {} issued for {}", subject, trustMark.getParsedPayload().getSubject());
            return null;
        }
        if (!Objects.equals(entry.get("trust_mark_type"), trustMark.getParsedPayload().getTrustMarkType())) {
            log.warn("Ignoring a trust mark of {} whose type does not match its listed type", subject);
            return null;
        }
        return trustMark;
    }
}
