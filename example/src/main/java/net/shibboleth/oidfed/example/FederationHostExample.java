package net.shibboleth.oidfed.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

import net.shibboleth.idp.profile.AbstractProfileAction;
import net.shibboleth.oidc.jwt.claims.impl.TimeClaimsValidator;
import net.shibboleth.oidc.metadata.cache.InMemoryMetadataCache;
import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.oidfed.messaging.impl.ResolveEntityRequest;
import net.shibboleth.oidfed.metadata.cache.StatementKeysTrustEngine;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.configuration.DefaultEntityConfigurationFetchingStrategy;
import net.shibboleth.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.oidfed.metadata.cache.local.DefaultEntityStatementSignatureValidationFilterStrategy;
import net.shibboleth.oidfed.metadata.cache.local.DefaultLocalTrustAnchorsValidator;
import net.shibboleth.oidfed.metadata.cache.local.LocalKeyContainer;
import net.shibboleth.oidfed.metadata.cache.resolver.DefaultResolveEntityTrustChainFetchingStrategy;
import net.shibboleth.oidfed.metadata.cache.resolver.ResolveEntityCacheIdentifierCriterion;
import net.shibboleth.oidfed.metadata.jackson.InstantDeserializer;
import net.shibboleth.oidfed.metadata.jackson.JWKSetDeserializer;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;
import net.shibboleth.oidfed.metadata.payload.claim.impl.MetadataImpl;
import net.shibboleth.oidfed.metadata.policy.FederationMetadataPolicyDeserializer;
import net.shibboleth.oidfed.profile.TrustedRemoteResolverEntity;
import net.shibboleth.oidfed.profile.config.impl.AbstractOIDFederationRegistrationProfileConfiguration;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.impl.CallResolveEntityApi;
import net.shibboleth.oidfed.profile.impl.RelyingPartyCachedMessageContext;
import net.shibboleth.oidfed.profile.impl.ResolveTrustMarks;
import net.shibboleth.oidfed.profile.impl.SelectTrustChain;
import net.shibboleth.oidfed.profile.impl.ValidateResolveEntityProfileConfiguration;
import net.shibboleth.oidfed.profile.impl.ValidateResolveEntityRequest;
import net.shibboleth.oidfed.profile.navigate.DefaultTrustChainTrustMarksParsingStrategy;
import net.shibboleth.oidfed.profile.navigate.DefaultTrustMarkIssuerConfigurationFetchingStrategy;
import net.shibboleth.oidfed.profile.navigate.DefaultTrustedTrustMarkIssuersLookupStrategy;
import net.shibboleth.oidfed.profile.navigate.DefaultTrustedTrustMarkOwnersLookupStrategy;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.FunctionSupport;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.EventContext;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Plays the identity provider that loads the plug-in: creates the plug-in's classes the way the host wires them,
 * runs the registration actions in flow order on one request, then checks a resolve request for the same subject,
 * and prints each action's event and what it produced. Like a flow, the registration actions stop at the first
 * event other than {@code proceed}.
 *
 * <p>Usage: {@code FederationHostExample <base URL> <relying party> <resolver> <trust anchor>
 * <local trust anchors file> [mandatory trust mark type ...]}. The entity ID of an entity named {@code x} is
 * {@code <base URL>/x}, as the federation server stand-in in {@code stubs/} serves them.</p>
 */
public final class FederationHostExample {

    /**
     * An action and what to print of its result when it proceeds.
     *
     * @param action the action
     * @param result what it produced
     */
    private record Step(@Nonnull AbstractProfileAction action,
            @Nonnull Function<ProfileRequestContext, String> result) {
    }

    /** Constructor. */
    private FederationHostExample() {
    }

    /**
     * Runs the example.
     *
     * @param args base URL, relying party, resolver, trust anchor, local trust anchors file, mandatory trust marks
     * @throws Exception if a component cannot be initialized
     */
    public static void main(@Nonnull final String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("Usage: FederationHostExample <base URL> <relying party> <resolver> <trust anchor> "
                    + "<local trust anchors file> [mandatory trust mark type ...]");
            System.exit(2);
        }
        final String relyingParty = args[0] + "/" + args[1];
        final String resolver = args[0] + "/" + args[2];
        final String anchor = args[0] + "/" + args[3];
        final ObjectMapper mapper = objectMapper();
        final HttpClient httpClient = HttpClients.createDefault();
        final InMemoryMetadataCache<EntityConfigurationContainer> configurationCache =
                configurationCache(mapper, httpClient);

        final ProfileRequestContext registration = request(null);
        final AbstractOIDFederationRegistrationProfileConfiguration profileConfiguration =
                new AbstractOIDFederationRegistrationProfileConfiguration("registration");
        profileConfiguration.setMandatoryTrustMarks(List.of(args).subList(5, args.length));
        registration.getSubcontext(RelyingPartyContext.class, true).setProfileConfig(profileConfiguration);

        final List<Step> flow = List.of(
                new Step(callResolveEntityApi(mapper, httpClient, configurationCache, relyingParty, resolver, anchor),
                        prc -> "policy-compliant trust chains " + trustChains(prc).getPolicyCompliantTrustChains()),
                new Step(initialize(new SelectTrustChain()), prc -> "selected "
                        + trustChains(prc).getSelectedTrustChain() + ", relying party ID " + trustChains(prc).getSubcontext(RelyingPartyContext.class)
                                .getRelyingPartyId()),
                new Step(resolveTrustMarks(mapper, configurationCache),
                        prc -> "verified trust marks " + trustChains(prc).getVerifiedTrustMarkIds()),
                new Step(validateProfileConfiguration(relyingParty),
                        prc -> "metadata expiration " + trustChains(prc).getSelectedMetadataExpiration()));
        for (final Step step : flow) {
            if (!run(step, registration)) {
                break;
            }
        }

        run(new Step(validateResolveEntityRequest(mapper, Path.of(args[4])), prc -> "validated trust anchors "
                + prc.getInboundMessageContext().getSubcontext(RelyingPartyCachedMessageContext.class)
                        .getValidatedRequest().getTrustAnchors()),
                request(new ResolveEntityRequest(URI.create("https://op.example.org/resolve"), relyingParty,
                        List.of(anchor), List.of("openid_relying_party"), null)));
    }

    /**
     * Runs an action and prints its event, and what it produced when it proceeded.
     *
     * @param step the action
     * @param request the request
     * @return whether it proceeded
     */
    private static boolean run(@Nonnull final Step step, @Nonnull final ProfileRequestContext request) {
        step.action().execute(request);
        final EventContext event = request.getSubcontext(EventContext.class);
        final String name = step.action().getClass().getSimpleName();
        if (event != null) {
            System.out.println(name + ": " + event.getEvent());
            return false;
        }
        System.out.println(name + ": " + EventIds.PROCEED_EVENT_ID + ", " + step.result().apply(request));
        return true;
    }

    /**
     * A new request with an inbound message.
     *
     * @param message the inbound message
     * @return the request
     */
    @Nonnull private static ProfileRequestContext request(final Object message) {
        final ProfileRequestContext request = new ProfileRequestContext();
        request.setInboundMessageContext(new MessageContext());
        request.getInboundMessageContext().setMessage(message);
        return request;
    }

    /**
     * The trust chain context of a request.
     *
     * @param request the request
     * @return the context
     */
    @Nonnull private static RelyingPartyTrustChainContext trustChains(@Nonnull final ProfileRequestContext request) {
        return request.getInboundMessageContext().getSubcontext(RelyingPartyTrustChainContext.class);
    }

    /**
     * Initializes a component.
     *
     * @param <T> type of the action
     * @param action the action
     * @return the action
     * @throws ComponentInitializationException if a collaborator is missing
     */
    @Nonnull private static <T extends AbstractProfileAction> T initialize(@Nonnull final T action)
            throws ComponentInitializationException {
        action.initialize();
        return action;
    }

    /**
     * The object mapper for federation payloads.
     *
     * @return the mapper
     */
    @Nonnull private static ObjectMapper objectMapper() {
        final SimpleModule module = new SimpleModule();
        module.addDeserializer(Instant.class, new InstantDeserializer());
        module.addDeserializer(JWKSet.class, new JWKSetDeserializer());
        module.addDeserializer(MetadataPolicy.class, new FederationMetadataPolicyDeserializer("scope"));
        final SimpleAbstractTypeResolver types = new SimpleAbstractTypeResolver();
        types.addMapping(Metadata.class, MetadataImpl.class);
        module.setAbstractTypes(types);
        return new ObjectMapper().registerModule(module);
    }

    /**
     * The entity configuration cache: fetches over HTTP and drops configurations whose self-signature fails.
     *
     * @param mapper the object mapper
     * @param httpClient the HTTP client
     * @return the cache
     * @throws ComponentInitializationException if a collaborator is missing
     */
    @Nonnull private static InMemoryMetadataCache<EntityConfigurationContainer> configurationCache(
            @Nonnull final ObjectMapper mapper, @Nonnull final HttpClient httpClient)
            throws ComponentInitializationException {
        final DefaultEntityConfigurationFetchingStrategy fetching = new DefaultEntityConfigurationFetchingStrategy();
        fetching.setHttpClient(httpClient);
        fetching.setObjectMapper(mapper);
        fetching.initialize();
        final DefaultEntityStatementSignatureValidationFilterStrategy signatureFilter =
                new DefaultEntityStatementSignatureValidationFilterStrategy();
        signatureFilter.setTrustEngine(new StatementKeysTrustEngine());
        signatureFilter.initialize();
        final InMemoryMetadataCache<EntityConfigurationContainer> cache = new InMemoryMetadataCache<>(fetching,
                criteria -> criteria.get(SubjectEntityIDCriterion.class).getValue());
        cache.setFilter((container, context) -> container.getStatement() != null
                && signatureFilter.apply(container.getStatement(), context) == null ? null : container);
        return cache;
    }

    /**
     * The action resolving the relying party's trust chain through the trusted resolver.
     *
     * @param mapper the object mapper
     * @param httpClient the HTTP client
     * @param configurationCache the entity configuration cache
     * @param relyingParty the relying party
     * @param resolver the trusted resolver
     * @param anchor the trust anchor asked for
     * @return the action
     * @throws ComponentInitializationException if a collaborator is missing
     */
    @Nonnull private static CallResolveEntityApi callResolveEntityApi(@Nonnull final ObjectMapper mapper,
            @Nonnull final HttpClient httpClient,
            @Nonnull final InMemoryMetadataCache<EntityConfigurationContainer> configurationCache,
            @Nonnull final String relyingParty, @Nonnull final String resolver, @Nonnull final String anchor)
            throws ComponentInitializationException {
        final DefaultResolveEntityTrustChainFetchingStrategy fetching =
                new DefaultResolveEntityTrustChainFetchingStrategy();
        fetching.setHttpClient(httpClient);
        fetching.setObjectMapper(mapper);
        fetching.initialize();
        final CallResolveEntityApi action = new CallResolveEntityApi();
        action.setEntityConfigurationCache(configurationCache);
        action.setResolveEntityTrustChainMetadataCache(new InMemoryMetadataCache<>(fetching,
                criteria -> criteria.get(ResolveEntityCacheIdentifierCriterion.class).getIdentifier()));
        action.setEntityIDLookupStrategy(FunctionSupport.constant(relyingParty));
        action.setTrustedEntitiesLookupStrategy(
                FunctionSupport.constant(List.of(new TrustedRemoteResolverEntity(resolver, List.of(anchor)))));
        action.setPreSelectedTrustChainIdsLookupStrategy(FunctionSupport.constant(null));
        action.setObjectMapper(mapper);
        return initialize(action);
    }

    /**
     * The action verifying the trust marks of the selected chain.
     *
     * @param mapper the object mapper
     * @param configurationCache the entity configuration cache, for the trust mark issuers
     * @return the action
     * @throws ComponentInitializationException if a collaborator is missing
     */
    @Nonnull private static ResolveTrustMarks resolveTrustMarks(@Nonnull final ObjectMapper mapper,
            @Nonnull final InMemoryMetadataCache<EntityConfigurationContainer> configurationCache)
            throws ComponentInitializationException {
        final DefaultTrustChainTrustMarksParsingStrategy parsing = new DefaultTrustChainTrustMarksParsingStrategy();
        parsing.setObjectMapper(mapper);
        parsing.initialize();
        final DefaultTrustMarkIssuerConfigurationFetchingStrategy issuers =
                new DefaultTrustMarkIssuerConfigurationFetchingStrategy();
        issuers.setEntityConfigurationCache(configurationCache);
        issuers.initialize();
        final ResolveTrustMarks action = new ResolveTrustMarks();
        action.setTrustChainTrustMarksParsingStrategy(parsing);
        action.setTrustMarkIssuerConfigurationFetchingStrategy(issuers);
        action.setTrustedTrustMarkIssuersLookupStrategy(new DefaultTrustedTrustMarkIssuersLookupStrategy());
        action.setTrustedTrustMarkOwnersLookupStrategy(new DefaultTrustedTrustMarkOwnersLookupStrategy());
        action.setTrustEngine(new StatementKeysTrustEngine());
        action.setDelegationTrustEngine(new StatementKeysTrustEngine());
        action.setTrustMarkClaimsValidationLookupStrategy(FunctionSupport.constant(new TimeClaimsValidator()));
        action.setDelegatedTrustMarkClaimsValidationLookupStrategy(FunctionSupport.constant(new TimeClaimsValidator()));
        return initialize(action);
    }

    /**
     * The action enforcing the registration profile configuration.
     *
     * @param relyingParty the relying party
     * @return the action
     * @throws ComponentInitializationException if a collaborator is missing
     */
    @Nonnull private static ValidateResolveEntityProfileConfiguration validateProfileConfiguration(
            @Nonnull final String relyingParty) throws ComponentInitializationException {
        final ValidateResolveEntityProfileConfiguration action = new ValidateResolveEntityProfileConfiguration();
        action.setSubjectEntityIdLookupStrategy(FunctionSupport.constant(relyingParty));
        return initialize(action);
    }

    /**
     * The action checking a resolve request against the local trust anchors read from a file.
     *
     * @param mapper the object mapper
     * @param localTrustAnchors the local trust anchors file
     * @return the action
     * @throws ComponentInitializationException if a collaborator is missing
     */
    @Nonnull private static ValidateResolveEntityRequest validateResolveEntityRequest(
            @Nonnull final ObjectMapper mapper, @Nonnull final Path localTrustAnchors)
            throws ComponentInitializationException {
        final ValidateResolveEntityRequest action = new ValidateResolveEntityRequest();
        action.setLocalTrustAnchorsCache(new InMemoryMetadataCache<Map<String, LocalKeyContainer>>(criteria -> {
            try {
                final Map<String, LocalKeyContainer> anchors =
                        mapper.readValue(localTrustAnchors.toFile(), new TypeReference<>() { });
                return new DefaultLocalTrustAnchorsValidator().test(anchors) ? anchors : null;
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }, criteria -> localTrustAnchors));
        return initialize(action);
    }
}
