/*
 * Asks trusted remote resolver entities to resolve a trust chain for a relying-party entity ID,
 * and stores the first acceptable chain, its metadata and its trust marks in the
 * RelyingPartyTrustChainContext. doInitialize requires both caches, the object mapper and three
 * lookup strategies; doPreExecute resolves the entity ID and the trusted-entity list into fields
 * that doExecute then reads. For each trusted entity, doExecute marks it as attempted in the
 * context, gets its entity configuration from one cache and reads its resolve endpoint. It then
 * fetches the resolve response through a second cache and checks issuer, subject, pre-selected
 * chain IDs and trust anchor before populating the context. If no entity gives a usable chain, or
 * none are configured, the "CheckFallback" event is built.
 */
package net.shibboleth.oidfed.profile.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.profile.AbstractProfileAction;
import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.ResolveEntityResponse;
import net.shibboleth.oidfed.metadata.TrustMark;
import net.shibboleth.oidfed.metadata.cache.FederationEndpointEntityStatementCriterion;
import net.shibboleth.oidfed.metadata.cache.ResponseContainerExpirationCriterion;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityStatementCriterion;
import net.shibboleth.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.oidfed.metadata.cache.resolver.ResolveEntityCacheContainerIdentifier;
import net.shibboleth.oidfed.metadata.cache.resolver.ResolveEntityCacheIdentifierCriterion;
import net.shibboleth.oidfed.metadata.cache.resolver.ResolveEntityResponseContainer;
import net.shibboleth.oidfed.metadata.impl.TrustMarkImpl;
import net.shibboleth.oidfed.metadata.payload.ResolveEntityResponsePayload;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;
import net.shibboleth.oidfed.metadata.util.EntityStatementHelper;
import net.shibboleth.oidfed.profile.TrustedRemoteResolverEntity;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.oidfed.profile.navigate.DefaultTrustChainIDsLookupStrategy;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeExec;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.FunctionSupport;
import net.shibboleth.shared.logic.PredicateSupport;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.primitive.NonnullSupplier;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.InboundMessageContextLookup;
import org.slf4j.Logger;

/**
 * This class attempts to invoke resolve entity API of trusted entities.
 * 
 */
public class CallResolveEntityApi extends AbstractProfileAction {

    /** Class logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(CallResolveEntityApi.class);

    /** The strategy to create trust chain context. */
    @Nonnull private Function<ProfileRequestContext, RelyingPartyTrustChainContext> trustChainContextCreationStrategy;

    /** The cache for entity configurations. */
    @NonnullAfterInit private MetadataCache<EntityConfigurationContainer> entityConfigurationCache;

    /** The cache for resolve entity API trust chains. */
    @NonnullAfterInit private MetadataCache<ResolveEntityResponseContainer> resolveEntityTrustChainMetadataCache;

    /** The strategy to lookup entity ID. */
    @NonnullAfterInit private Function<ProfileRequestContext, String> entityIDLookupStrategy;

    /** The strategy to lookup the trust chain IDs resolved from configured trust anchors. */
    @NonnullAfterInit
    private Function<ProfileRequestContext, List<String>> preSelectedTrustChainIdsLookupStrategy;

    /** The strategy to lookup trust chain IDs for remotely resolved trust chain. */
    @Nonnull private Function<List<EntityStatement<?>>, List<String>> trustChainIDsLookupStrategy;

    /** The strategy to lookup the entity configuration. */
    @Nonnull private Function<ProfileRequestContext, EntityConfiguration> entityConfigurationLookupStrategy;

    /** The predicate to test whether the entity configuration is mandatory. */
    @Nonnull private Predicate<ProfileRequestContext> requireEntityConfigurationCondition;

    /** The strategy to lookup the list of trusted entities. */
    @NonnullAfterInit
    private Function<ProfileRequestContext, List<TrustedRemoteResolverEntity>> trustedEntitiesLookupStrategy;

    /** The strategy to lookup the types of requested entity. */
    @Nonnull private Function<ProfileRequestContext, List<String>> entityTypesLookupStrategy;

    /** Lookup strategy for lifetime of cached responses. */
    @Nonnull private Function<ProfileRequestContext, Duration> cachedResponseLifetimeLookupStrategy;

    /** Object mapper. */
    @NonnullAfterInit private ObjectMapper objectMapper;

    /** Entity ID that is resolved. */
    @NonnullBeforeExec private String entityId;

    /** The trusted entities. */
    @NonnullBeforeExec private List<TrustedRemoteResolverEntity> trustedEntities;

    /** Constructor. */
    public CallResolveEntityApi() {
        // The default creation strategy goes to the inbound message context and gets its
        // RelyingPartyTrustChainContext child; the true flag makes the lookup create that child
        // when it is absent.
        final var tccs =
                new ChildContextLookup<>(RelyingPartyTrustChainContext.class, true).compose(
                        new InboundMessageContextLookup());
        // The composed function is assigned to a field declared non-null; the assertion records
        // that expectation and does nothing when assertions are disabled.
        assert tccs != null;
        trustChainContextCreationStrategy = tccs;
        // Defaults: chain IDs come from DefaultTrustChainIDsLookupStrategy, and no entity
        // configuration is looked up. An entity configuration is not required, the only requested
        // entity type is openid_relying_party, and cached responses live for five minutes.
        trustChainIDsLookupStrategy = new DefaultTrustChainIDsLookupStrategy();
        entityConfigurationLookupStrategy = FunctionSupport.constant(null);
        requireEntityConfigurationCondition = PredicateSupport.alwaysFalse();
        entityTypesLookupStrategy = FunctionSupport.constant(List.of("openid_relying_party"));
        cachedResponseLifetimeLookupStrategy = FunctionSupport.constant(Duration.ofMinutes(5));
    }

    /**
     * Set the {@link RelyingPartyTrustChainContext} creation strategy.
     * 
     * @param strategy strategy, never null
     */
    public void setTrustChainContextCreationStrategy(
            @Nonnull final Function<ProfileRequestContext, RelyingPartyTrustChainContext> strategy) {
        // checkSetterPreconditions rejects configuration changes once the component is initialized
        // or destroyed, so this setter and the ones like it must be called before initialize().
        checkSetterPreconditions();
        trustChainContextCreationStrategy = Constraint.isNotNull(strategy,
                "TrustChainContextCreationStrategy cannot be null");
    }

    /**
     * Set the entity configuration cache.
     * 
     * @param cache the cache to set
     */
    public void setEntityConfigurationCache(@Nonnull final MetadataCache<EntityConfigurationContainer> cache) {
        checkSetterPreconditions();
        entityConfigurationCache = Constraint.isNotNull(cache, "Entity Configuration cache cannot be null");
    }

    /**
     * Set the resolve entity trust chain cache.
     * 
     * @param cache the cache to set
     */
    public void setResolveEntityTrustChainMetadataCache(
            @Nonnull final MetadataCache<ResolveEntityResponseContainer> cache) {
        checkSetterPreconditions();
        resolveEntityTrustChainMetadataCache =
                Constraint.isNotNull(cache, "ResolveEntityTrustChainMetadataCache cannot be null");
    }

    /**
     * Set the lookup strategy to retrieve entity ID.
     * 
     * @param strategy strategy, must return non-null value
     */
    public void setEntityIDLookupStrategy(@Nonnull final Function<ProfileRequestContext, String> strategy) {
        checkSetterPreconditions();
        entityIDLookupStrategy = Constraint.isNotNull(strategy, "EntityIDLookupStrategy cannot be null");
    }

    /**
     * Set the lookup strategy to retrieve the IDs of trust chains resolved from the configured trust anchors.
     * 
     * @param strategy strategy, must return non-null value
     */
    public void setPreSelectedTrustChainIdsLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, List<String>> strategy) {
        checkSetterPreconditions();
        preSelectedTrustChainIdsLookupStrategy =
                Constraint.isNotNull(strategy, "PreSelectedTrustChainIdsLookupStrategy cannot be null");
    }

    /**
     * Set the strategy to retrieve trust chain IDs.
     * 
     * @param strategy strategy, must return non-null value
     */
    public void setTrustChainIDsLookupStrategy(
            @Nonnull final Function<List<EntityStatement<?>>, List<String>> strategy) {
        checkSetterPreconditions();
        trustChainIDsLookupStrategy = Constraint.isNotNull(strategy, "TrustChainIDsLookupStrategy cannot be null");
    }

    /**
     * Set the strategy to lookup entity configuration.
     * 
     * @param strategy strategy, must return non-null value
     */
    public void setEntityConfigurationLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, EntityConfiguration> strategy) {
        checkSetterPreconditions();
        entityConfigurationLookupStrategy =
                Constraint.isNotNull(strategy, "EntityConfigurationLookupStrategy cannot be null");
    }

    /**
     * Set the predicate to test whether the entity configuration is mandatory for resolve entity API calls.
     * 
     * @param predicate predicate, must return non-null value
     */
    public void setRequireEntityConfigurationCondition(@Nonnull final Predicate<ProfileRequestContext> predicate) {
        checkSetterPreconditions();
        requireEntityConfigurationCondition =
                Constraint.isNotNull(predicate, "RequireEntityConfigurationCondition cannot be null");
    }

    /**
     * Set the lookup strategy for the trusted entities.
     * 
     * @param strategy strategy, must return non-null value
     */
    public void setTrustedEntitiesLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, List<TrustedRemoteResolverEntity>> strategy) {
        checkSetterPreconditions();
        trustedEntitiesLookupStrategy =
                Constraint.isNotNull(strategy, "TrustedEntitiesLookupStrategy cannot be null");
    }

    /**
     * Set the lookup strategy for types of the requested entity.
     * 
     * @param strategy strategy, must return non-null value
     */
    public void setEntityTypesLookupStrategy(@Nonnull final Function<ProfileRequestContext, List<String>> strategy) {
        checkSetterPreconditions();
        entityTypesLookupStrategy =
                Constraint.isNotNull(strategy, "EntityTypesLookupStrategy cannot be null");
    }

    /**
     * Set the object mapper.
     * 
     * @param mapper class to set, must be not null
     */
    public void setObjectMapper(@Nonnull final ObjectMapper mapper) {
        checkSetterPreconditions();
        objectMapper = Constraint.isNotNull(mapper, "Object mapper cannot be null");
    }

    /**
     * Set the lookup strategy for cached successful response lifetime.
     * 
     * @param strategy strategy, never null
     */
    public void setCachedResponseLifetimeLookupStrategy(
            @Nullable final Function<ProfileRequestContext, Duration> strategy) {
        // A null strategy is rejected even though the parameter is annotated as nullable.
        cachedResponseLifetimeLookupStrategy = Constraint.isNotNull(strategy, "Lookup strategy cannot be null");
    }

    /** {@inheritDoc} */
    @Override protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();

        // These six members have no constructor default, so initialization fails unless each was
        // set; the other strategies fall back to the defaults assigned in the constructor.
        if (entityConfigurationCache == null) {
            throw new ComponentInitializationException("Entity Configuration cache cannot be null");
        }
        if (resolveEntityTrustChainMetadataCache == null) {
            throw new ComponentInitializationException("ResolveEntityTrustChainMetadataCache cannot be null");
        }
        if (entityIDLookupStrategy == null) {
            throw new ComponentInitializationException("EntityIDLookupStrategy cannot be null");
        }
        if (trustedEntitiesLookupStrategy == null) {
            throw new ComponentInitializationException("TrustedEntitiesLookupStrategy cannot be null");
        }
        if (objectMapper == null) {
            throw new ComponentInitializationException("ObjectMapper cannot be null");
        }
        if (preSelectedTrustChainIdsLookupStrategy == null) {
            throw new ComponentInitializationException("PreSelectedTrustChainIdsLookupStrategy cannot be null");
        }
    }

    /** {@inheritDoc} */
    @Override protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        if (!super.doPreExecute(profileRequestContext)) {
            return false;
        }

        // The looked-up ID is kept in a field because doExecute reads it after this method returns
        // true.
        entityId = entityIDLookupStrategy.apply(profileRequestContext);
        if (entityId == null) {
            log.error("{} Unable to obtain entity ID", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CTX);
            return false;
        }

        // The entity ID needs to be a valid URL
        try {
            // Only an entity ID that parses as a URL and also converts to a URI is resolved here.
            // For example, "client123" throws MalformedURLException because it has no protocol. A
            // URL string that contains a space passes new URL but fails toURI with
            // URISyntaxException. In both cases the method returns false without building an
            // event.
            new URL(entityId).toURI();
        } catch (final URISyntaxException | MalformedURLException e) {
            log.debug("{} The entity ID {} is not a valid URL, nothing to do", getLogPrefix(), entityId);
            return false;
        }

        // A null or empty list skips execution and raises "CheckFallback", the same event
        // doExecute builds when every trusted entity fails.
        trustedEntities = trustedEntitiesLookupStrategy.apply(profileRequestContext);
        if (trustedEntities == null || trustedEntities.isEmpty()) {
            log.warn("{} No trusted entities resolved for {} nothing to do", getLogPrefix(), entityId);
            ActionSupport.buildEvent(profileRequestContext, "CheckFallback");
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        log.debug("{} Resolving trust chain via resolve entity API for {}", getLogPrefix(), entityId);

        // A non-null local copy of the field is used in the lambdas and comparisons below.
        final String nonNullEntityId = entityId;
        assert nonNullEntityId != null;

        // These base criteria are shared by every trusted entity, and each entity's request copies
        // them into its own set further down.
        final CriteriaSet baseCriteriaSet = new CriteriaSet(new SubjectEntityIDCriterion(nonNullEntityId));
        final EntityConfiguration entityConfiguration =
                entityConfigurationLookupStrategy.apply(profileRequestContext);
        // The entity configuration is optional and only adds a criterion when it is found. When it
        // is missing and the condition says it is mandatory, "InvalidCredentials" is raised before
        // any trusted entity is contacted.
        if (entityConfiguration != null) {
            log.debug("{} Entity configuration resolved and included to the criteria set", getLogPrefix());
            baseCriteriaSet.add(new SubjectEntityStatementCriterion(entityConfiguration));
        } else if (requireEntityConfigurationCondition.test(profileRequestContext)) {
            log.error("{} Mandatory entity configuration could not be resolved", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, "InvalidCredentials");
            return;
        }

        // The expiration of cached responses is based on the configured lifetime.

        final Duration cachedLifetime = cachedResponseLifetimeLookupStrategy.apply(profileRequestContext);
        // A null lifetime stops execution with INVALID_PROFILE_CTX before any cache lookup is
        // made.
        if (cachedLifetime == null) {
            log.warn("{} Could not resolve lifetime for success responses", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CTX);
            return;
        }

        // The expiration is computed once, so both caches get the same instant for every trusted
        // entity; with the default lifetime it is the current time plus five minutes.
        final Instant expirationTime = Instant.now().plus(cachedLifetime);
        assert expirationTime != null;
        baseCriteriaSet.add(new ResponseContainerExpirationCriterion(expirationTime));

        // A null result is treated as an empty list, and an empty list turns off the pre-selected
        // chain check further down.
        final List<String> preSelectedChain =
                Optional.ofNullable(preSelectedTrustChainIdsLookupStrategy.apply(profileRequestContext)).orElse(
                        CollectionSupport.emptyList());

        // The returned context is dereferenced without a null check when the attempted entities
        // are read and written.
        final RelyingPartyTrustChainContext trustChainContext =
                trustChainContextCreationStrategy.apply(profileRequestContext);

        // Entities are tried in list order, and the first one that yields a valid chain ends the
        // method, so list order sets priority.
        for (var trustedEntity : trustedEntities) {
            if (trustedEntity == null) {
                log.warn("{} Ignoring null trusted entity entry", getLogPrefix());
                continue;
            }

            // Add trusted entity to the context before attempting it so that future calls will skip this.

            final List<TrustedRemoteResolverEntity> alreadyAttemptedEntities =
                    Optional.ofNullable(trustChainContext.getAttemptedTrustedRemoteResolverEntities())
                            .map(l -> new ArrayList<TrustedRemoteResolverEntity>(l))
                            .orElseGet(NonnullSupplier.of(new ArrayList<>()));

            // The attempted list is read from the context on every iteration and copied into a
            // mutable list. Membership uses the trusted entity's equals, so an entity attempted by
            // an earlier run of this action is skipped.
            if (alreadyAttemptedEntities.contains(trustedEntity)) {
                log.debug("{} Trusted entity {} has already been attempted", getLogPrefix(), trustedEntity);
                continue;
            }
            // The entity is recorded before any cache or remote access, so a failure further down
            // still counts as an attempt. The context receives a fresh copy rather than the
            // working list.
            alreadyAttemptedEntities.add(trustedEntity);
            trustChainContext.setAttemptedTrustedRemoteResolverEntities(
                    CollectionSupport.copyToList(alreadyAttemptedEntities));

            // Find the entity configuration of the trusted entity.

            final CriteriaSet criteria = new CriteriaSet(new SubjectEntityIDCriterion(trustedEntity.getEntityId()),
                    new ResponseContainerExpirationCriterion(expirationTime));

            // The trusted entity's configuration is fetched by its entity ID with the same
            // expiration criterion; an exception or an empty result moves on to the next entity.
            List<EntityConfigurationContainer> configurationCacheResult;
            try {
                configurationCacheResult = entityConfigurationCache.get(criteria);
            } catch (MetadataCacheException e) {
                log.warn("{} Could not resolve entity configuration for {}", getLogPrefix(), trustedEntity, e);
                continue;
            }
            if (configurationCacheResult.isEmpty()) {
                log.warn("{} Could not resolve entity configuration for {}", getLogPrefix(), trustedEntity);
                continue;
            }

            // Only the first container returned by the cache is used, and a container without a
            // statement is treated like a missing configuration.
            final EntityConfiguration configuration = configurationCacheResult.get(0).getStatement();
            if (configuration == null) {
                log.warn("{} Could not resolve entity configuration for {}", getLogPrefix(), trustedEntity);
                continue;
            }

            // Extract resolve entity API url

            final URI uri;
            try {
                // The endpoint is read from the "federation_resolve_endpoint" value of the
                // federation entity metadata. A missing federation entity section or key ends the
                // Optional chain as null. A non-String value throws ClassCastException, and a
                // malformed string makes URI.create throw IllegalArgumentException.
                uri = Optional.of(configuration.getParsedPayload().getMetadata())
                        .map(m -> m.getFederationEntityMetadata())
                        .map(m -> m.get("federation_resolve_endpoint"))
                        .map(u -> URI.create((String) u)).orElse(null);
            } catch (final ClassCastException | IllegalArgumentException e) {
                log.warn("{} Invalid federation resolve endpoint for {}", getLogPrefix(), trustedEntity, e);
                continue;
            }
            if (uri == null) {
                log.warn("{} Could not fetch federation resolve endpoint for {}", getLogPrefix(),
                        trustedEntity);
                continue;
            }

            // The endpoint's string form becomes part of the cache identifier, together with the
            // entity ID, the trusted entity's anchors and the entity types.
            final String uriValue = uri.toString();
            assert uriValue != null;

            // Try to resolve using the resolve API of the trusted entity, requesting for its
            // configured trust anchors and the looked up entity types.

            final ResolveEntityCacheContainerIdentifier entityRequest =
                    new ResolveEntityCacheContainerIdentifier(uriValue, nonNullEntityId,
                            CollectionSupport.copyToList(trustedEntity.getTrustAnchors()),
                            entityTypesLookupStrategy.apply(profileRequestContext));

            // A new set is built for each entity. It holds the base criteria (subject entity ID,
            // the optional subject entity configuration and the expiration), the request
            // identifier, and the trusted entity's own configuration as the endpoint's entity
            // statement.
            final CriteriaSet criteriaSet = new CriteriaSet();
            baseCriteriaSet.forEach(c -> criteriaSet.add(c));
            criteriaSet.add(new ResolveEntityCacheIdentifierCriterion(entityRequest));
            criteriaSet.add(new FederationEndpointEntityStatementCriterion(configuration));

            List<ResolveEntityResponseContainer> cacheResult;
            try {
                // A cache exception, an empty result or a container without a statement moves on
                // to the next trusted entity.
                cacheResult = resolveEntityTrustChainMetadataCache.get(criteriaSet);
            } catch (MetadataCacheException e) {
                log.warn("{} Could not resolve entity for {} from {}", getLogPrefix(), entityId,
                        trustedEntity, e);
                continue;
            }

            if (cacheResult.isEmpty()) {
                log.debug("{} No data resolved for {} from {}", getLogPrefix(), entityId, trustedEntity);
                continue;
            }
            // As with the configuration cache, only the first container is considered.
            final ResolveEntityResponse statement = cacheResult.get(0).getStatement();
            if (statement == null) {
                log.debug("{} The cached response from {} was not containing statement", getLogPrefix(),
                        trustedEntity);
                continue;
            }

            // The response must be issued by the trusted entity that was queried; a response from
            // any other issuer is skipped.
            if (!statement.getIssuer().equals(trustedEntity.getEntityId())) {
                log.warn("{} The resolve entity response issuer {} is not matching the expected trusted entity {}",
                        getLogPrefix(), statement.getIssuer(), trustedEntity.getEntityId());
                continue;
            }

            final ResolveEntityResponsePayload payload = statement.getParsedPayload();
            // The payload subject must equal the requested entity ID exactly, by case-sensitive
            // string equality.
            if (!nonNullEntityId.equals(payload.getSubject())) {
                log.warn("{} The resolve entity response subject {} is not matching the requested entity {}",
                        getLogPrefix(), payload.getSubject(), nonNullEntityId);
                continue;
            }

            // The trust chain and metadata are mandatory; trust marks are optional and may be
            // null.
            final List<String> rawTrustChain = payload.getTrustChain();
            final Metadata metadata = payload.getMetadata();
            final List<Map<String, String>> rawTrustMarks = payload.getTrustMarks();

            // Only a non-empty chain together with metadata is processed; any other combination is
            // logged and skipped in the else branch.
            if (rawTrustChain != null && !rawTrustChain.isEmpty() && metadata != null) {
                assert objectMapper != null;
                final List<EntityStatement<?>> chain =
                        EntityStatementHelper.deserializeTrustChain(rawTrustChain, objectMapper);
                // A null result from deserializeTrustChain means the raw chain could not be turned
                // into entity statements.
                if (chain == null) {
                    log.warn("{} Could not parse the trust chain into list of entity statements", getLogPrefix());
                    continue;
                }

                // Check this matches any preselected trust chain

                if (!preSelectedChain.isEmpty()
                        && !preSelectedChain.equals(trustChainIDsLookupStrategy.apply(chain))) {
                    // Reached when pre-selected IDs exist and do not equal the IDs derived from
                    // this chain. List.equals compares element by element in order, so
                    // pre-selected [A, B] against derived [B, A] is rejected.
                    log.debug("{} Ignored resolved trust chain that doesn't match with preselected chain",
                            getLogPrefix());
                    continue;
                }

                // Check subject match
                if (!nonNullEntityId.equals(chain.get(0).getSubject())) {
                    // The first statement of the chain is treated as the leaf, and its subject
                    // must be the requested entity.
                    log.warn("{} The trust chain subject {} is not matching the requested entity {}",
                            getLogPrefix(), chain.get(0).getSubject(), nonNullEntityId);
                    continue;
                }

                // Check anchor match
                if (!trustedEntity.getTrustAnchors().contains(chain.get(chain.size() - 1).getSubject())) {
                    // The last statement's subject is treated as the chain's anchor. It must be
                    // one of the anchors this trusted entity was asked about, the same list sent
                    // in the request identifier.
                    log.warn("{} The trust chain anchor {} is not among the requested anchors {}",
                            getLogPrefix(), chain.get(chain.size() - 1).getSubject(),
                            trustedEntity.getTrustAnchors());
                    continue;
                }

                // We blindly trusted the metadata from the trust chain

                final List<VerifiedTrustChain> policyCompliantChains = new ArrayList<>();
                // The response metadata is paired with the chain as returned, and the context's
                // policy-compliant list is replaced by this single-element list.
                policyCompliantChains.add(new VerifiedTrustChain(chain, metadata));
                trustChainContext.setPolicyCompliantTrustChains(policyCompliantChains);
                log.debug("{} Populated policy compliant trust chains with {}", getLogPrefix(),
                        policyCompliantChains);

                // Extract trust marks

                final List<TrustMark> trustMarks = rawTrustMarks == null ? null
                        : rawTrustMarks.stream()
                                .filter(Map.class::isInstance)
                                .map(m -> m.get("trust_mark"))
                                .map(this::parseTrustMark)
                                .filter(Objects::nonNull)
                                .toList();
                // trustMarks is null only when the response had no trust marks. Entries that are
                // not maps, have no "trust_mark" value, hold a non-string value or fail to parse
                // are dropped. A list where every entry was dropped is empty rather than null,
                // takes this branch and leaves the context unchanged.
                if (trustMarks != null) {
                    // Marks are grouped by each chain subject in chain order. A mark whose payload
                    // subject is not in the chain is dropped. For example, subjects [rp,
                    // intermediate, anchor] with marks about rp and some other entity give {rp:
                    // [mark]}.
                    final Map<String, List<TrustMark>> trustMarksByEntity = new HashMap<>();
                    for (String entity : chain.stream().map(s -> s.getSubject()).toList()) {
                        List<TrustMark> trustMarksForEntity = trustMarks.stream()
                                .filter(t -> entity.equals(t.getParsedPayload().getSubject()))
                                .collect(Collectors.toList());
                        if (!trustMarksForEntity.isEmpty()) {
                            trustMarksByEntity.put(entity, trustMarksForEntity);
                        }
                    }

                    // The context's trust marks are written only when at least one mark matched a
                    // chain subject; otherwise any values already in the context stay as they
                    // were.
                    if (!trustMarksByEntity.isEmpty()) {
                        trustChainContext.setVerifiedTrustMarks(trustMarksByEntity);

                        // From the same grouping, each entity is mapped to the trust mark types of
                        // its marks; the result is logged and stored alongside the full marks.
                        final Map<String, List<String>> trustMarkIds = trustMarksByEntity.entrySet()
                                .stream()
                                .collect(Collectors.toMap(
                                        Map.Entry::getKey,
                                        e -> e.getValue()
                                                .stream()
                                                .map(t -> t.getParsedPayload().getTrustMarkType())
                                                .collect(Collectors.toList())));

                        log.debug("{} The following trust marks are included: {}", getLogPrefix(),
                                trustMarkIds);
                        trustChainContext.setVerifiedTrustMarkIds(trustMarkIds);
                    }
                } else {
                    log.debug("{} No trust marks included in the response from {}", getLogPrefix(), trustedEntity);

                }

                // Success returns without building an event, so the remaining trusted entities are
                // not tried and "CheckFallback" is not raised.
                return;
            } else {
                log.warn("{} Could not parse mandatory parameters from the response from {}",
                        getLogPrefix(), trustedEntity);
                continue;
            }
        }

        // Reached when every trusted entity was null, already attempted, failed to resolve or
        // failed a check; the fallback event lets the flow try another route.
        log.debug("{} No previously not attempted policy-compliant trust chains resolved", getLogPrefix());
        ActionSupport.buildEvent(profileRequestContext, "CheckFallback");
    }

    /**
     * Parse trust mark.
     *
     * @param trustMark object to parse
     * @return parsed trust mark or null
     */
    private @Nullable TrustMark parseTrustMark(final @Nullable Object trustMark) {
        // Only String values are parsed: first as a signed JWT, then into a TrustMarkImpl with the
        // shared object mapper. Any other type, including null, returns null. Parse errors are
        // logged and also return null, and the caller filters these out.
        if (trustMark instanceof String s) {
            try {
                final SignedJWT jwt = SignedJWT.parse(s);
                assert jwt != null;
                assert objectMapper != null;
                return TrustMarkImpl.parse(jwt, objectMapper);
            } catch (final ParseException e) {
                log.error("{} Could not parse the trust mark into a JWT", getLogPrefix(), e);
                return null;
            } catch (final JsonProcessingException e) {
                log.error("{} Could not parse JWT payload into a trust mark", getLogPrefix(), e);
                return null;
            }
        } else {
            return null;
        }
    }

}
