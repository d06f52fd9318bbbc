/* Stand-in for the other servers of a federation (anchors, intermediates, resolvers, trust mark issuers, relying
 * parties); not part of the plug-in. */
package standin.federation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/**
 * The entities of a federation, read from a description (format in {@link FederationServer}) and given one RSA key
 * each, and the statements they sign.
 */
final class Federation {

    /** JWS {@code typ} of entity configurations and subordinate statements. */
    private static final String ENTITY_STATEMENT = "entity-statement+jwt";

    /** Lifetime of every signed statement, in seconds. */
    private static final long LIFETIME_SECONDS = 24L * 60 * 60;

    /** Base URL; the entity ID of the entity named {@code x} is {@code base + "/x"}. */
    private final String base;

    /** The entities by name, in the order of the description. */
    private final Map<String, Entity> entities = new LinkedHashMap<>();

    /**
     * An entity of the description.
     *
     * @param hints names of its superiors, empty for an anchor
     * @param metadata its metadata by entity type, as given
     * @param resolver whether it has a resolve endpoint
     * @param marks the trust marks it holds
     * @param issuers trust mark type to the names of its issuers (anchors)
     * @param owners trust mark type to the name of its owner (anchors)
     * @param key its signing key
     */
    private record Entity(List<String> hints, Map<String, Object> metadata, boolean resolver, List<Mark> marks,
            Map<String, List<String>> issuers, Map<String, String> owners, RSAKey key) {
    }

    /**
     * A trust mark held by an entity.
     *
     * @param type the trust mark type
     * @param issuer the issuer's name
     * @param owner the owner's name, null if none
     */
    private record Mark(String type, String issuer, String owner) {
    }

    /**
     * Constructor: reads the description, makes one key per entity and checks that all names refer to entities.
     *
     * @param description the JSON description
     * @param baseUrl the base URL of the entity IDs
     * @throws ParseException if the description is malformed or names an unknown entity
     * @throws JOSEException if a key cannot be made
     */
    Federation(final String description, final String baseUrl) throws ParseException, JOSEException {
        base = baseUrl;
        final Map<String, Object> all = object(JSONObjectUtils.parse(description), "entities");
        for (final String name : all.keySet()) {
            final Map<String, Object> given = object(all, name);
            final Map<String, Object>[] givenMarks = JSONObjectUtils.getJSONObjectArray(given, "trust_marks");
            final List<Mark> marks = new ArrayList<>();
            for (final Map<String, Object> mark : givenMarks == null ? List.<Map<String, Object>>of()
                    : List.of(givenMarks)) {
                marks.add(new Mark(JSONObjectUtils.getString(mark, "type"), JSONObjectUtils.getString(mark, "issuer"),
                        JSONObjectUtils.getString(mark, "owner")));
            }
            final Map<String, Object> givenIssuers = object(given, "trust_mark_issuers");
            final Map<String, List<String>> issuers = new LinkedHashMap<>();
            for (final String type : givenIssuers.keySet()) {
                issuers.put(type, JSONObjectUtils.getStringList(givenIssuers, type));
            }
            final Map<String, Object> givenOwners = object(given, "trust_mark_owners");
            final Map<String, String> owners = new LinkedHashMap<>();
            for (final String type : givenOwners.keySet()) {
                owners.put(type, JSONObjectUtils.getString(givenOwners, type));
            }
            final List<String> hints = JSONObjectUtils.getStringList(given, "authority_hints");
            entities.put(name, new Entity(hints == null ? List.of() : hints, object(given, "metadata"),
                    Boolean.TRUE.equals(given.get("resolver")), marks, issuers, owners, new RSAKeyGenerator(2048)
                    .keyUse(KeyUse.SIGNATURE).algorithm(JWSAlgorithm.RS256).keyIDFromThumbprint(true).generate()));
        }
        for (final Entity entity : entities.values()) {
            final List<String> names = new ArrayList<>(entity.hints());
            for (final Mark mark : entity.marks()) {
                names.add(mark.issuer());
                names.add(mark.owner() == null ? mark.issuer() : mark.owner());
            }
            entity.issuers().values().forEach(names::addAll);
            names.addAll(entity.owners().values());
            for (final String name : names) {
                if (!entities.containsKey(name)) {
                    throw new ParseException("The description refers to an unknown entity: " + name, 0);
                }
            }
        }
    }

    /**
     * Gives the entity ID of a named entity.
     *
     * @param name the entity name
     * @return the entity ID
     */
    String entityId(final String name) {
        return base + "/" + name;
    }

    /**
     * Gives the name of the entity with a given ID.
     *
     * @param entityId the entity ID, may be null
     * @return the entity name, null if no entity has that ID
     */
    String nameOf(final String entityId) {
        final String prefix = base + "/";
        final String name = entityId != null && entityId.startsWith(prefix) ? entityId.substring(prefix.length()) : "";
        return entities.containsKey(name) ? name : null;
    }

    /**
     * Tells whether the description has an entity of a given name.
     *
     * @param name the name
     * @return whether it has
     */
    boolean isKnown(final String name) {
        return entities.containsKey(name);
    }

    /**
     * Tells whether an entity is a resolver.
     *
     * @param name the entity name
     * @return whether it is
     */
    boolean isResolver(final String name) {
        return entities.get(name).resolver();
    }

    /**
     * Gives the local trust anchors: anchor entity ID to {@code {"jwks": <public JWK set>}}.
     *
     * @return the trust anchors
     */
    Map<String, Object> localTrustAnchors() {
        final Map<String, Object> anchors = new LinkedHashMap<>();
        entities.forEach((name, entity) -> {
            if (entity.hints().isEmpty()) {
                anchors.put(entityId(name), Map.of("jwks", publicJwks(name)));
            }
        });
        return anchors;
    }

    /**
     * Makes the entity configuration of an entity.
     *
     * @param name the entity name
     * @return the signed entity configuration
     * @throws JOSEException if signing fails
     */
    SignedJWT entityConfiguration(final String name) throws JOSEException {
        final Entity entity = entities.get(name);
        final JWTClaimsSet.Builder claims = claims(name, name).claim("jwks", publicJwks(name));
        if (!entity.hints().isEmpty()) {
            claims.claim("authority_hints", entity.hints().stream().map(this::entityId).toList());
        }
        final Map<String, Object> metadata = new LinkedHashMap<>(entity.metadata());
        @SuppressWarnings("unchecked")
        final Map<String, Object> given = (Map<String, Object>) metadata.getOrDefault("federation_entity", Map.of());
        final Map<String, Object> federationEntity = new LinkedHashMap<>(given);
        federationEntity.put("federation_fetch_endpoint", entityId(name) + "/fetch");
        if (entity.resolver()) {
            federationEntity.put("federation_resolve_endpoint", entityId(name) + "/resolve");
        }
        metadata.put("federation_entity", federationEntity);
        claims.claim("metadata", metadata);
        final List<Object> marks = new ArrayList<>();
        for (final Mark mark : entity.marks()) {
            final JWTClaimsSet.Builder markClaims = claims(mark.issuer(), name).claim("trust_mark_type", mark.type());
            if (mark.owner() != null) {
                markClaims.claim("delegation", sign(mark.owner(), "trust-mark-delegation+jwt",
                        claims(mark.owner(), mark.issuer()).claim("trust_mark_type", mark.type())).serialize());
            }
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("trust_mark_type", mark.type());
            entry.put("trust_mark", sign(mark.issuer(), "trust-mark+jwt", markClaims).serialize());
            marks.add(entry);
        }
        if (!marks.isEmpty()) {
            claims.claim("trust_marks", marks);
        }
        if (!entity.issuers().isEmpty()) {
            final Map<String, Object> issuers = new LinkedHashMap<>();
            entity.issuers().forEach((type, names) -> issuers.put(type, names.stream().map(this::entityId).toList()));
            claims.claim("trust_mark_issuers", issuers);
        }
        if (!entity.owners().isEmpty()) {
            final Map<String, Object> owners = new LinkedHashMap<>();
            entity.owners().forEach((type, owner) ->
                    owners.put(type, Map.of("sub", entityId(owner), "jwks", publicJwks(owner))));
            claims.claim("trust_mark_owners", owners);
        }
        return sign(name, ENTITY_STATEMENT, claims);
    }

    /**
     * Makes the subordinate statement a superior issues about one of its subordinates.
     *
     * @param issuer the superior's name
     * @param subject the subordinate's name, may be null
     * @return the signed statement, null if the subject is not a subordinate of the issuer
     * @throws JOSEException if signing fails
     */
    SignedJWT subordinateStatement(final String issuer, final String subject) throws JOSEException {
        if (subject == null || !entities.get(subject).hints().contains(issuer)) {
            return null;
        }
        return sign(issuer, ENTITY_STATEMENT, claims(issuer, subject).claim("jwks", publicJwks(subject)));
    }

    /**
     * Builds a trust chain from a subject up to one of some anchors, following authority hints depth-first.
     *
     * @param subject the subject's name
     * @param anchors the names of the acceptable anchors; names of entities that are no anchors are ignored
     * @return the subject's configuration, the subordinate statements up to the anchor's, and the anchor's
     *         configuration; null if no chain reaches an acceptable anchor
     * @throws JOSEException if signing fails
     */
    List<SignedJWT> trustChain(final String subject, final Set<String> anchors) throws JOSEException {
        final List<String> path = pathToAnchor(subject, anchors, new HashSet<>());
        if (path == null) {
            return null;
        }
        final List<SignedJWT> chain = new ArrayList<>(List.of(entityConfiguration(subject)));
        for (int i = 1; i < path.size(); i++) {
            chain.add(subordinateStatement(path.get(i), path.get(i - 1)));
        }
        if (path.size() > 1) {
            chain.add(entityConfiguration(path.get(path.size() - 1)));
        }
        return chain;
    }

    /**
     * Makes a resolve response from a trust chain.
     *
     * @param resolver the resolver's name
     * @param chain the subject's trust chain, as made by {@link #trustChain(String, Set)}
     * @param entityTypes the entity types to keep in the metadata, all when empty
     * @return the signed resolve response
     * @throws ParseException if the chain cannot be read
     * @throws JOSEException if signing fails
     */
    SignedJWT resolveResponse(final String resolver, final List<SignedJWT> chain, final List<String> entityTypes)
            throws ParseException, JOSEException {
        final JWTClaimsSet configuration = chain.get(0).getJWTClaimsSet();
        Date expiry = configuration.getExpirationTime();
        for (final SignedJWT statement : chain) {
            final Date exp = statement.getJWTClaimsSet().getExpirationTime();
            expiry = exp.before(expiry) ? exp : expiry;
        }
        final Map<String, Object> metadata = new LinkedHashMap<>(configuration.getJSONObjectClaim("metadata"));
        if (!entityTypes.isEmpty()) {
            metadata.keySet().retainAll(entityTypes);
        }
        final JWTClaimsSet.Builder claims = claims(resolver, nameOf(configuration.getSubject()))
                .expirationTime(expiry).claim("metadata", metadata);
        if (configuration.getClaim("trust_marks") != null) {
            claims.claim("trust_marks", configuration.getClaim("trust_marks"));
        }
        claims.claim("trust_chain", chain.stream().map(SignedJWT::serialize).toList());
        return sign(resolver, "resolve-response+jwt", claims);
    }

    /**
     * Finds, depth-first, a path of names from an entity up to one of some anchors.
     *
     * @param name the entity to start from
     * @param anchors the names of the acceptable anchors
     * @param visited the names already tried
     * @return the path from the entity to the anchor, null if none
     */
    private List<String> pathToAnchor(final String name, final Set<String> anchors, final Set<String> visited) {
        final List<String> hints = entities.get(name).hints();
        if (!visited.add(name)) {
            return null;
        } else if (hints.isEmpty() && anchors.contains(name)) {
            return new ArrayList<>(List.of(name));
        }
        for (final String superior : hints) {
            final List<String> path = pathToAnchor(superior, anchors, visited);
            if (path != null) {
                path.add(0, name);
                return path;
            }
        }
        return null;
    }

    /**
     * Gives the public JWK set of an entity.
     *
     * @param name the entity name
     * @return the JWK set as a JSON object
     */
    private Map<String, Object> publicJwks(final String name) {
        return new JWKSet(entities.get(name).key().toPublicJWK()).toJSONObject(true);
    }

    /**
     * Starts the claims of a statement valid from now for {@link #LIFETIME_SECONDS}.
     *
     * @param issuer the issuer's name
     * @param subject the subject's name
     * @return the claims with {@code iss}, {@code sub}, {@code iat} and {@code exp}
     */
    private JWTClaimsSet.Builder claims(final String issuer, final String subject) {
        final long now = System.currentTimeMillis() / 1000;
        return new JWTClaimsSet.Builder().issuer(entityId(issuer)).subject(entityId(subject))
                .issueTime(new Date(now * 1000)).expirationTime(new Date((now + LIFETIME_SECONDS) * 1000));
    }

    /**
     * Signs claims with an entity's key (RS256, with the key's {@code kid}).
     *
     * @param signer the signing entity's name
     * @param type the JWS {@code typ}
     * @param claims the claims
     * @return the signed JWT
     * @throws JOSEException if signing fails
     */
    private SignedJWT sign(final String signer, final String type, final JWTClaimsSet.Builder claims)
            throws JOSEException {
        final RSAKey key = entities.get(signer).key();
        final SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(new JOSEObjectType(type)).keyID(key.getKeyID()).build(), claims.build());
        jwt.sign(new RSASSASigner(key));
        return jwt;
    }

    /**
     * Gives an object member of a JSON object.
     *
     * @param json the JSON object
     * @param member the member name
     * @return the member, empty if absent or null
     * @throws ParseException if the member is not an object
     */
    private static Map<String, Object> object(final Map<String, Object> json, final String member)
            throws ParseException {
        final Map<String, Object> value = JSONObjectUtils.getJSONObject(json, member);
        return value == null ? Map.of() : value;
    }
}
