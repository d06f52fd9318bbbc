package net.shibboleth.oidfed.metadata.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.SubordinateStatement;
import net.shibboleth.oidfed.metadata.TrustMark;
import net.shibboleth.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.oidfed.metadata.impl.SubordinateStatementImpl;
import net.shibboleth.oidfed.metadata.payload.EntityStatementPayload;
import net.shibboleth.oidfed.metadata.payload.TrustMarkPayload;
import net.shibboleth.shared.annotation.constraint.NonnullElements;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.logic.ConstraintViolationException;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.slf4j.Logger;

/**
 * Helper class to deal with the various aspects around serializing, parsing and verification of entity statements,
 * trust chains and trust marks.
 */
public class EntityStatementHelper {

    /** Class logger. */
    @Nonnull private static final Logger log = LoggerFactory.getLogger(EntityStatementHelper.class);

    /**
     * Given a trust chain, returns the serialized version, i.e., the concatenation of all the compact-serialized JSON
     * web tokens separated by {@code ,}.
     *
     * @param trustChain the trust chain to convert
     * @return the serialized trust chain or {@code null} if the {@code trustChain} input parameter was {@code null}
     */
    @Nullable public static String getSerializedTrustChain(@Nullable final List<EntityStatement<?>> trustChain) {
        // Entries are joined in list order with no trailing separator. An empty list gives an
        // empty string, and every entry must be non-null because each one is serialized.
        return trustChain == null ? null
                : String.join(",", trustChain.stream().map(es -> es.getJwt().serialize()).toList());
    }

    /**
     * Given an entity statement, returns the serialized version, i.e., the compact-serialized JSON web token.
     *
     * @param entityStatement the entity statement to convert
     * @return the serialized entity statement or {@code null} if the {@code entityStatement} input parameter was
     *         {@code null}
     */
    @Nullable public static String getSerializedEntityStatement(@Nullable final EntityStatement<?> entityStatement) {
        return entityStatement == null ? null : entityStatement.getJwt().serialize();
    }

    /**
     * Get a list of entities that are present in the given trust chain.
     *
     * @param trustChain the given trust chain
     * @return the entity ids present in the chain, may be an empty list but never {@code null}
     */
    @Nonnull public static List<String> getEntityIds(@Nonnull final List<EntityStatement<?>> trustChain) {
        // Starts at index 1, so the first statement's subject is never in the result, and null
        // entries are dropped. The list must hold at least one element, otherwise subList(1, 0)
        // throws.
        final List<String> result = trustChain.subList(1, trustChain.size())
                .stream()
                .filter(Objects::nonNull)
                .map(statement -> statement.getSubject())
                .toList();
        assert result != null;
        return result;
    }

    /**
     * Check if the given subject is already contained within the trust chain. Will search for a statement that has a
     * subject equal to the given subject.
     *
     * @param subject the subject to search for
     * @param trustChain the trust chain to check for
     * @return {@code true} if the subject already appears within the trust chain, {@code false} otherwise
     */
    public static boolean subjectAlreadyExists(@Nullable final String subject,
            @Nonnull final List<EntityStatement<?>> trustChain) {
        // A null subject never matches. Null statements are skipped, and a statement whose subject
        // is null never equals a non-null subject.
        return subject != null && trustChain.stream().filter(Objects::nonNull)
                .map(statement -> statement.getSubject()).anyMatch(id -> subject.equals(id));
    }

    /**
     * Given a list of JWTs from which the first element is an entity configuration, the last element is another entity
     * configuration and all the others are subordinate statements, this function creates an {@link EntityStatement}
     * object for every one of them.
     * <p>
     * <b>Note:</b> May return {@code null} in case the given {@code chain} did not have the expected contents (e.g.: it
     * is expected to start and finish with an entity configuration).
     * </p>
     * 
     * 
     * @param chain list of strings containing trust chain information
     * @param objectMapper the object mapper to use
     * @return the entity statements of the trust chain, in the same order in which they appeared in the list of JWTs
     */
    @Nullable public static List<EntityStatement<?>> deserializeTrustChain(
            @Nonnull @NonnullElements final List<String> chain, @Nonnull final ObjectMapper objectMapper) {
        if (chain.size() < 3) { // minimum length needed: entity configuration, subordinate statement, entity
                                // configuration
            log.warn("Invalid trust chain: shorter than three items");
            return null;
        }
        final List<EntityStatement<?>> result = new ArrayList<>();
        // Every entry is parsed before any position check. A single unparsable entry discards the
        // whole chain rather than returning the part already parsed.
        for (final String entry : chain) {
            try {
                assert entry != null;
                result.add(parseEntityStatement(entry, objectMapper));
            } catch (final ConstraintViolationException e) {
                log.warn("Could not deserialize the given trust chain", e);
                return null;
            }
        }
        // parseEntityStatement yields an entity configuration exactly when sub equals iss. These
        // type checks therefore require a self-issued first and last entry, and non-self-issued
        // entries in between.
        if (!(result.get(0) instanceof EntityConfiguration)) {
            log.warn("Trust chain does not begin with an entity configuration");
            return null;
        }
        // Covers indexes 1 to size-2. With the minimum of three entries, only index 1 is checked.
        for (int i = 1; i < result.size() - 1; i++) {
            if (!(result.get(i) instanceof SubordinateStatement)) {
                log.warn("Trust chain entry {} is not a subordinate statement", i);
                return null;
            }
        }
        if (!(result.get(result.size() - 1) instanceof EntityConfiguration)) {
            log.warn("Trust chain does not end with an entity configuration");
            return null;
        }
        // Correct types alone do not link the chain. This also requires each entry's issuer to be
        // the next entry's subject.
        if (!verifyTrustChainIssuerLinks(result)) {
            log.warn("The trust chain identity link validation failed, ignoring trust chain anchored by {}",
                    result.get(result.size() - 1).getSubject());
            return null;
        }
        return result;
    }

    /**
     * Given a JSON web token as a string, this function creates an {@link EntityStatement} object out of it. Depending
     * on whether it has "sub" and "iss" claims that are equal or not, it will choose whether to use an
     * {@link SubordinateStatementImpl} or an {@link EntityConfigurationImpl} to parse it. This function may fail in
     * case the content isn't of one of these types.
     *
     * @param serializedJwt the serialized JSON web token
     * @param objectMapper the object mapper to use
     * @return the deserialized entity statement
     * @throws ConstraintViolationException if the given JSON web token could not be parsed into an
     *             {@link EntityStatement}
     */
    @Nonnull public static EntityStatement<?> parseEntityStatement(@Nonnull final String serializedJwt,
            @Nonnull final ObjectMapper objectMapper) throws ConstraintViolationException {
        // Both parsing the compact form and reading the claims can throw ParseException. Both stay
        // in one try, and either failure reaches the caller as a ConstraintViolationException.
        final SignedJWT jwt;
        final JWTClaimsSet claimsSet;
        try {
            jwt = SignedJWT.parse(serializedJwt);
            assert jwt != null;
            claimsSet = jwt.getJWTClaimsSet();
        } catch (final ParseException e) {
            log.warn("Could not construct a JWT from the entity statement", e);
            throw new ConstraintViolationException(e.getMessage());
        }
        assert objectMapper != null;
        final String subject = claimsSet.getSubject();
        // Both sub and iss are required because the choice of statement type below compares them.
        if (subject == null) {
            throw new ConstraintViolationException("Subject is null");
        }
        final String issuer = claimsSet.getIssuer();
        if (issuer == null) {
            throw new ConstraintViolationException("Issuer is null");
        }
        try {
            // A self-issued statement (sub equals iss) is parsed as an entity configuration. Any
            // other pair is parsed as a subordinate statement.
            if (subject.equals(issuer)) {
                return EntityConfigurationImpl.parse(jwt, objectMapper);
            }
            return SubordinateStatementImpl.parse(jwt, objectMapper);
        } catch (final JsonProcessingException e) {
            // Logged at debug, while the JWT failure above is logged at warn. In both cases the
            // new exception carries only the message, not the cause.
            log.debug("Could not parse the entity statement " + subject + ", issued by " + issuer, e);
            throw new ConstraintViolationException(e.getMessage());
        }
    }

    /**
     * Parses the expiration date of the given trust chain. The expiration of the whole trust chain is given by the
     * earliest expiration in the chain. The returned value is never {@code null}, {@link Instant#now()} is
     * returned if no expiration appears in the whole trust chain.
     *
     * @param trustChain the trust chain to check
     * @return the expiration of the given trust chain or {@link Instant#now()} if no expiration appears in the chain
     */
    @Nonnull public static Instant parseTrustChainExpiration(@Nonnull final List<EntityStatement<?>> trustChain) {
        // Null expirations are ignored. Example: expirations 10:00, null and 09:30 give 09:30. If
        // every expiration is null, the current time is returned.
        final Instant result = trustChain.stream()
                .map(statement -> statement.getParsedPayload().getExpiration())
                .filter(Objects::nonNull)
                .min(Comparator.naturalOrder())
                .orElse(Instant.now());
        assert result != null;
        return result;
    }

    /**
     * Verifies the integrity of the a trust chain (list of entity statements) by validating the identity links between
     * statements. More specifically, verifies whether: (a) The list contains at least three elements, and that (b) the
     * first element is an entity configuration (i.e., a self-issued JSON web token, where {@code sub=iss}) and (c)
     * the {@code iss} of element {@code i} equals the {@code sub} of element {@code i+1} and (d) the trust anchor (i.e.,
     * the last element) {@code sub} and {@code iss} are equal.
     *
     * @param trustChain the trust chain to check
     * @return {@code true} if the check succeeded, {@code false} otherwise
     */
    public static boolean verifyTrustChainIssuerLinks(@Nonnull final List<EntityStatement<?>> trustChain) {
        // The method is public, so it checks the minimum length and the self-issued ends itself
        // instead of relying on deserializeTrustChain.
        if (trustChain.size() < 3) {
            return false;
        }
        final EntityStatement<?> leaf = trustChain.get(0);
        if (!leaf.getSubject().equals(leaf.getIssuer())) {
            return false;
        }
        // Example of a passing chain: [iss=A sub=A, iss=B sub=A, iss=B sub=B]. Entry 0's iss A
        // matches entry 1's sub A, and entry 1's iss B matches entry 2's sub B.
        for (int i = 0; i < trustChain.size() - 1; i++) {
            if (!trustChain.get(i).getIssuer().equals(trustChain.get(i + 1).getSubject())) {
                return false;
            }
        }
        final EntityStatement<?> anchor = trustChain.get(trustChain.size() - 1);
        if (!anchor.getSubject().equals(anchor.getIssuer())) {
            return false;
        }
        return true;
    }

    /**
     * Parses and returns the IDs of all trust marks for every entity in the given map, together with their
     * expiration date. The trust mark IDs are returned as strings containing the trust mark type.
     *
     * @param trustMarks map of trust marks to parse, indexed per owner
     * @param maximumLifetime the maximum lifetime for all the trust marks contained within the map. It is used
     *            to compute the maximum expiration from now. If trust marks with longer expirations are found, then
     *            they will be truncated
     * @return a list of pairs that contain the trust mark type and its expiration for every entity from which
     *         trust marks were given or {@code null} if the {@code trustMarks} input parameter was {@code null} or
     *         empty
     */
    @Nullable public static Map<String, List<Pair<String, Instant>>> parseExpirableTrustMarkIds(
            @Nullable final Map<String, List<TrustMark>> trustMarks, @Nonnull final Duration maximumLifetime) {
        if (trustMarks == null || trustMarks.isEmpty()) {
            log.debug("No trust marks given, returning null");
            return null;
        }
        final Map<String, List<Pair<String, Instant>>> result = new HashMap<>();
        // Computed once before the loop, so every mark shares the same cap. Example: at 12:00 with
        // a one-hour lifetime the cap is 13:00. A mark expiring at 14:00, or with no expiration,
        // gets 13:00, and one expiring at 12:30 keeps 12:30. A lifetime that reaches past
        // Instant.MAX makes plus throw.
        final Instant maximumExpiration = Instant.now().plus(maximumLifetime);
        for (final String entity : trustMarks.keySet()) {
            final List<Pair<String, Instant>> pairs = new ArrayList<>();
            final List<TrustMark> entityTrustMarks = trustMarks.get(entity);
            // An entity with a null list is left out of the result entirely. An entity whose marks
            // are all skipped still maps to an empty list.
            if (entityTrustMarks == null) {
                log.warn("Null trust marks found for entity {}, ignoring it from the result", entity);
                continue;
            }
            for (final TrustMark trustMark : entityTrustMarks) {
                // A mark without a type is dropped alone, and the entity's other marks are kept.
                // Duplicate types are not merged, so one type can appear twice in an entity's
                // list.
                final String trustMarkType = trustMark.getParsedPayload().getTrustMarkType();
                if (trustMarkType == null) {
                    log.warn("Null trust mark type found for entity {}, ignoring it from the result", entity);
                    continue;
                }
                final Instant trustMarkExpiration = trustMark.getParsedPayload().getExpiration();
                final Instant expiration = trustMarkExpiration == null ? maximumExpiration
                        : trustMarkExpiration.isBefore(maximumExpiration) ? trustMarkExpiration : maximumExpiration;
                pairs.add(new Pair<>(trustMarkType, expiration));
            }
            result.put(entity, pairs);
        }
        return result;
    }

}
