package net.shibboleth.oidfed.profile.impl;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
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
import net.shibboleth.oidc.jwt.claims.ClaimsValidator;
import net.shibboleth.oidc.jwt.claims.JWTValidationException;
import net.shibboleth.oidfed.metadata.BaseJWTWrapper;
import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.TrustMark;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityStatementCriterion;
import net.shibboleth.oidfed.metadata.cache.TrustMarkOwnersCriterion;
import net.shibboleth.oidfed.metadata.payload.TrustMarkPayload;
import net.shibboleth.oidfed.metadata.payload.claim.TrustMarkOwner;
import net.shibboleth.oidfed.profile.context.RelyingPartyTrustChainContext;
import net.shibboleth.oidfed.profile.context.VerifiedTrustChain;
import net.shibboleth.shared.annotation.constraint.Live;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeExec;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.PredicateSupport;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.primitive.NonnullSupplier;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.InboundMessageContextLookup;
import org.opensaml.security.trust.TrustEngine;
import org.slf4j.Logger;

/**
 * Resolve trust marks of a valid and verified trust chain
 *
 */
public class ResolveTrustMarks extends AbstractProfileAction {

    /** Class logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(ResolveTrustMarks.class);

    /** Strategy used to locate the {@link RelyingPartyTrustChainContext} to operate on. */
    @Nonnull private Function<ProfileRequestContext, RelyingPartyTrustChainContext> trustChainContextLookupStrategy;

    /** Strategy used to fetch the configuration of a trust mark issuer. */
    @NonnullAfterInit private Function<BaseJWTWrapper<?>, EntityConfiguration> trustMarkIssuerConfigurationFetchingStrategy;

    /** Strategy used to parse trust marks from metadata. */
    @NonnullAfterInit private Function<List<EntityStatement<?>>, Map<String, List<TrustMark>>> trustChainTrustMarksParsingStrategy;

    /** Strategy to lookup trusted trust mark issuers. */
    @NonnullAfterInit private Function<List<EntityStatement<?>>, Map<String, List<String>>> trustedTrustMarkIssuersLookupStrategy;

    /** Strategy to lookup trusted trust mark owners. */
    @NonnullAfterInit private Function<List<EntityStatement<?>>, Map<String, TrustMarkOwner>> trustedTrustMarkOwnersLookupStrategy;

    /** Condition to determine whether trust marks will be accepted from the known issuers or also from all trusted trust chains. */
    @Nonnull private Predicate<ProfileRequestContext> trustedTrustMarkIssuersOnlyCondition;

    /** Trust engine. */
    @NonnullAfterInit private TrustEngine<SignedJWT> trustEngine;

    /** Delegation trust engine. */
    @NonnullAfterInit private TrustEngine<SignedJWT> delegationTrustEngine;

    /** Strategy used to look up a {@link ClaimsValidator} to evaluate JWTs. */
    @NonnullAfterInit private Function<ProfileRequestContext, ClaimsValidator> trustMarkClaimsValidationLookupStrategy;

    /** Strategy used to look up a {@link ClaimsValidator} to evaluate delegation JWTs. */
    @NonnullAfterInit private Function<ProfileRequestContext, ClaimsValidator> delegatedTrustMarkClaimsValidationLookupStrategy;

    /** The trust chain context. */
    @NonnullBeforeExec private RelyingPartyTrustChainContext trustChainContext;

    /** The selected trust chain, that includes at least one trust anchor. */
    @NonnullBeforeExec private List<EntityStatement<?>> selectedTrustChain;

    /** Trust mark generic claims validator. */
    @NonnullBeforeExec private ClaimsValidator trustMarkClaimsValidator;

    /** Trust mark delegation claims validator. */
    @NonnullBeforeExec private ClaimsValidator delegatedTrustMarkClaimsValidator;

    /** Constructor. */
    public ResolveTrustMarks() {
        // node must be relying party
        final Function<ProfileRequestContext, RelyingPartyTrustChainContext> tcls = new ChildContextLookup<>(
                RelyingPartyTrustChainContext.class).compose(new InboundMessageContextLookup());
        assert tcls != null;
        trustChainContextLookupStrategy = tcls;

        // By default, trust marks are accepted only for types listed under trusted issuers or
        // trusted owners.
        trustedTrustMarkIssuersOnlyCondition = PredicateSupport.alwaysTrue();
    }

    /**
     * Set the lookup strategy for trust chain context.
     *
     * @param strategy The trustChainLookupStrategy to set.
     */
    public void setTrustChainContextLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, RelyingPartyTrustChainContext> strategy) {
        // Every setter may only be called before initialization, which checkSetterPreconditions
        // enforces.
        checkSetterPreconditions();
        trustChainContextLookupStrategy = Constraint.isNotNull(strategy, "TrustChainContextLookupStrategy cannot be null");
    }

    /**
     * Set the strategy to parse trust marks from the metadata contained in the trust chain.
     *
     * @param strategy The trustChainTrustMarksParsingStrategy to set.
     */
    public void setTrustChainTrustMarksParsingStrategy(
            @Nonnull final Function<List<EntityStatement<?>>, Map<String, List<TrustMark>>> strategy) {
        checkSetterPreconditions();
        trustChainTrustMarksParsingStrategy = Constraint.isNotNull(strategy, "TrustChainTrustMarksParsingStrategy cannot be null");
    }

    /**
     * Set the strategy to lookup the trusted trust mark issuers.
     *
     * @param strategy The trustedTrustMarkIssuersLookupStrategy to set.
     */
    public void setTrustedTrustMarkIssuersLookupStrategy(
            @Nonnull final Function<List<EntityStatement<?>>, Map<String, List<String>>> strategy) {
        checkSetterPreconditions();
        trustedTrustMarkIssuersLookupStrategy = Constraint.isNotNull(strategy,
                "trustedTrustMarkIssuersLookupStrategy cannot be null");
    }

    /**
     * Set the strategy to lookup trusted trust mark owners.
     *
     * @param strategy The trustedTrustMarkOwnersLookupStrategy to set.
     */
    public void setTrustedTrustMarkOwnersLookupStrategy(
            @Nonnull final Function<List<EntityStatement<?>>, Map<String, TrustMarkOwner>> strategy) {
        checkSetterPreconditions();
        trustedTrustMarkOwnersLookupStrategy = Constraint.isNotNull(strategy,
                "trustedTrustMarkOwnersLookupStrategy cannot be null");
    }

    /**
     * Set the condition determining whether trust marks will be accepted only from the known issuers or from all trusted trust chains.
     *
     * @param condition condition determining whether the trust marks will be accepted only from the known issuers or from all trusted trust chains.
     */
    public void setTrustedTrustMarkIssuersOnlyCondition(@Nonnull final Predicate<ProfileRequestContext> condition) {
        checkSetterPreconditions();
        trustedTrustMarkIssuersOnlyCondition = Constraint.isNotNull(condition, "TrustedTrustMarkIssuersOnlyCondition cannot be null");
    }

    /**
     * Set the strategy to locate the configuration of a given trust mark issuer.
     *
     * @param strategy The trustMarkIssuerConfigurationFetchingStrategy to set.
     */
    public void setTrustMarkIssuerConfigurationFetchingStrategy(
            @Nonnull final Function<BaseJWTWrapper<?>, EntityConfiguration> strategy) {
        checkSetterPreconditions();
        trustMarkIssuerConfigurationFetchingStrategy = Constraint.isNotNull(strategy, "TrustMarkIssuerConfigurationFetchingStrategy cannot be null");
    }

    /**
     * Set the {@link TrustEngine} used to verify trust mark signatures.
     *
     * @param engine The trustEngine to set.
     */
    public void setTrustEngine(@Nonnull final TrustEngine<SignedJWT> engine) {
        checkSetterPreconditions();
        trustEngine = Constraint.isNotNull(engine, "Trust Engine cannot be null");
    }

    /**
     * Set the {@link TrustEngine} used to verify delegation trust mark signatures.
     *
     * @param engine The trustEngine to set.
     */
    public void setDelegationTrustEngine(@Nonnull final TrustEngine<SignedJWT> engine) {
        checkSetterPreconditions();
        delegationTrustEngine = Constraint.isNotNull(engine, "Delegation Trust Engine cannot be null");
    }

    /**
     * Set the strategy used to locate the {@link ClaimsValidator} to evaluate JWTs.
     *
     * @param strategy strategy used to locate the {@link ClaimsValidator} to evaluate JWTs.
     */
    public void setTrustMarkClaimsValidationLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, ClaimsValidator> strategy) {
        checkSetterPreconditions();
        trustMarkClaimsValidationLookupStrategy =
                Constraint.isNotNull(strategy, "TrustMarkClaimsValidationLookupStrategy cannot be null");
    }

    /**
     * Set the strategy used to locate the {@link ClaimsValidator} to evaluate delegation JWTs.
     *
     * @param strategy strategy used to locate the {@link ClaimsValidator} to evaluate delegation JWTs.
     */
    public void setDelegatedTrustMarkClaimsValidationLookupStrategy(
            @Nonnull final Function<ProfileRequestContext, ClaimsValidator> strategy) {
        checkSetterPreconditions();
        delegatedTrustMarkClaimsValidationLookupStrategy =
                Constraint.isNotNull(strategy, "DelegatedTrustMarkClaimsValidationLookupStrategy cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();

        // These strategies and engines have no defaults and must be set before initialization. The
        // trust chain context lookup and the issuers-only condition already have values from the
        // constructor.
        if (null == trustMarkIssuerConfigurationFetchingStrategy) {
            throw new ComponentInitializationException("TrustMarkIssuerConfigurationFetchingStrategy cannot be null");
        }

        if (null == trustEngine) {
            throw new ComponentInitializationException("Trust Engine cannot be null");
        }

        if (null == delegationTrustEngine) {
            throw new ComponentInitializationException("Delegation Trust Engine cannot be null");
        }

        if (null == trustChainTrustMarksParsingStrategy) {
            throw new ComponentInitializationException("Trust marks parsing strategy cannot be null");
        }

        if (null == trustedTrustMarkIssuersLookupStrategy) {
            throw new ComponentInitializationException("Trusted trust mark issuers lookup strategy cannot be null");
        }

        if (null == trustedTrustMarkOwnersLookupStrategy) {
            throw new ComponentInitializationException("Trusted trust mark owners lookup strategy cannot be null");
        }

        if (null == trustMarkClaimsValidationLookupStrategy) {
            throw new ComponentInitializationException("TrustMarkClaimsValidationLookupStrategy cannot be null");
        }

        if (null == delegatedTrustMarkClaimsValidationLookupStrategy) {
            throw new ComponentInitializationException("DelegatedTrustMarkClaimsValidationLookupStrategy cannot be null");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        if (!super.doPreExecute(profileRequestContext)) {
            return false;
        }

        trustChainContext = trustChainContextLookupStrategy.apply(profileRequestContext);

        // Without policy-compliant chains there is nothing to take trust marks from. The action
        // stops with INVALID_MSG_CTX and doExecute does not run.
        if (null == trustChainContext || null == trustChainContext.getPolicyCompliantTrustChains()) {
            log.error("{} Unable to locate policy-compliant trust chains", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_MSG_CTX);
            return false;
        }

        // The selected chain is the only one whose statements are searched for trust marks and
        // trusted issuer or owner lists.
        VerifiedTrustChain selectedChain = trustChainContext.getSelectedTrustChain();
        if (selectedChain == null) {
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_MSG_CTX);
            log.error("{} No selected trust chain could be resolved", getLogPrefix());
            return false;
        }
        selectedTrustChain = selectedChain.getTrustChain();

        // Both validators are resolved per request. A missing one ends the action with
        // INVALID_PROFILE_CTX, because otherwise every mark would silently fail validateClaims.
        trustMarkClaimsValidator = trustMarkClaimsValidationLookupStrategy.apply(profileRequestContext);
        if (null == trustMarkClaimsValidator) {
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CTX);
            log.error("{} Unable to locate trust mark claims validator", getLogPrefix());
            return false;
        }

        delegatedTrustMarkClaimsValidator = delegatedTrustMarkClaimsValidationLookupStrategy.apply(profileRequestContext);
        if (null == delegatedTrustMarkClaimsValidator) {
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CTX);
            log.error("{} Unable to locate delegated trust mark claims validator", getLogPrefix());
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        // check if only trusted trust mark issuers should be accepted or if trust marks issued by other
        // authorities can also be accepted as long as the trust chain is valid
        boolean onlyTrustedIssuers = this.trustedTrustMarkIssuersOnlyCondition.test(profileRequestContext);

        // init empty maps (if nothing has been overwritten later, we keep them empty)
        trustChainContext.setVerifiedTrustMarks(CollectionSupport.emptyMap());
        // Both results are reset before any early return, so the context never keeps results from
        // an earlier run. If no marks pass, these empty maps are the final output.
        trustChainContext.setVerifiedTrustMarkIds(CollectionSupport.emptyMap());

        // parse trust marks and run basic claims validation
        Map<String, List<TrustMark>> chainTrustMarks = Optional.ofNullable(trustChainTrustMarksParsingStrategy.apply(selectedTrustChain))
                .orElseGet(NonnullSupplier.of(CollectionSupport.emptyMap()));
        // Marks that fail the type or claims check are dropped, but each subject key is kept even
        // when its list ends up empty. Such an empty list stops the chain walk below.
        chainTrustMarks = chainTrustMarks.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().stream()
                                .filter(trustMark -> validateClaims(trustMarkClaimsValidator, trustMark.getJwt(), profileRequestContext,
                                        "trust-mark+jwt"))
                                .toList())
                );

        // This is reached when the parsing strategy returned null or no subjects. The context then
        // keeps the empty maps set above.
        if (chainTrustMarks == null || chainTrustMarks.isEmpty()) {
            log.debug("{} No valid trust marks found from the selected trust chain", getLogPrefix());
            return;
        }

        // extract trusted trust mark issuers
        final Map<String, List<String>> trustedIssuers = Optional.ofNullable(trustedTrustMarkIssuersLookupStrategy.apply(selectedTrustChain))
                .orElseGet(NonnullSupplier.of(CollectionSupport.emptyMap()));
        assert trustedIssuers != null;
        log.debug("{} Trusted trust mark issuers {}", getLogPrefix(), trustedIssuers);

        // extract trusted trust mark owners
        final Map<String, TrustMarkOwner> trustedOwners = Optional.ofNullable(trustedTrustMarkOwnersLookupStrategy.apply(selectedTrustChain))
                .orElseGet(NonnullSupplier.of(CollectionSupport.emptyMap()));
        assert trustedOwners != null;
        log.debug("{} Trusted trust mark owners {}", getLogPrefix(), trustedOwners);

        final Map<String, List<TrustMark>> verifiedTrustMarks = new HashMap<>();

        // iterate the trust chain and check every statement separately
        for (final EntityStatement<?> statement : selectedTrustChain) {

            // get trust marks
            final List<TrustMark> trustMarks = chainTrustMarks.get(statement.getSubject());

            // The chain is walked in order, and the walk continues only while each statement's
            // subject has at least one mark that passed claims validation. The first subject with
            // no entry or an empty list ends the walk, so later statements are never checked even
            // if they carry marks. Within a subject, the issuer policy check runs before
            // verifyTrustMark, so configurations are fetched and signatures checked only for marks
            // that pass policy.
            if (trustMarks != null && !trustMarks.isEmpty()) {
                // filter out the untrusted trust marks
                final List<TrustMark> verified = trustMarks.stream()
                        .filter(entry -> checkTrustedIssuer(entry, trustedIssuers, trustedOwners, onlyTrustedIssuers))
                        .filter(entry -> verifyTrustMark(entry, trustedOwners, profileRequestContext, trustChainContext.getVerifiedTrustMarkIssuers()))
                        .filter(Objects::nonNull).collect(Collectors.toList());

                // The subject is recorded even if none of its marks survive. An empty list means
                // marks were present but none verified. An absent key means the walk stopped
                // before or at that subject.
                verifiedTrustMarks.put(statement.getSubject(), verified);
                continue;
            }

            // stop at the first statement without trust marks
            break;
        }

        // set result into the context
        trustChainContext.setVerifiedTrustMarks(verifiedTrustMarks);
        // This map has the same keys as the verified map, with each mark replaced by its trust
        // mark type. For example, subject S with two verified marks of types T1 and T2 yields S
        // mapped to [T1, T2]. An empty list stays empty.
        Map<String, List<String>> verifiedTrustMarkIds = verifiedTrustMarks.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                entry -> entry.getValue().stream().map(trustMark -> trustMark.getParsedPayload().getTrustMarkType()).collect(Collectors.toList())
        ));
        log.debug("{} The following trust marks are validated: {}", getLogPrefix(), verifiedTrustMarkIds);
        trustChainContext.setVerifiedTrustMarkIds(verifiedTrustMarkIds);
    }

    /**
     * Validate the claims of the trust mark.
     *
     * @param claimsValidator claims validator to use
     * @param jwt JWT to validate
     * @param profileRequestContext profile request context to help evaluating the policy
     * @param expectedType expected JWT type
     *
     * @return if the validation succeeded
     */
    protected boolean validateClaims(@Nullable final ClaimsValidator claimsValidator, @Nullable final SignedJWT jwt,
            @Nonnull final ProfileRequestContext profileRequestContext, @Nonnull final String expectedType) {
        // check jwt
        if (null == claimsValidator || null == jwt) {
            // Without a validator or a JWT there is nothing to check, so the mark counts as
            // invalid.
            return false;
        }

        // check main type
        String actualType = Optional.ofNullable(jwt.getHeader().getType()).map(JOSEObjectType::getType).orElse(null);
        // The match is exact and case-sensitive. A missing typ header gives null, which fails
        // here.
        if (!expectedType.equals(actualType)) {
            log.debug("{} Type {} is not matching the expected type {}", getLogPrefix(), actualType, expectedType);
            return false;
        }

        try {
            final JWTClaimsSet claimsSet = jwt.getJWTClaimsSet();
            assert claimsSet != null;
            claimsValidator.validate(claimsSet, profileRequestContext);
            return true;
        } catch (JWTValidationException | ParseException e) {
            log.debug("{} Claims validation failed", getLogPrefix(), e);
            return false;
        }
    }

    /**
     * Check if the trust mark includes a trusted issuer.
     *
     * @param trustMark JWT of the whole trust mark
     * @param trustedIssuers map of trusted trust mark issuers
     * @param trustedOwners map of trusted trust marks owners
     * @param onlyTrustedIssuers If accepted issuer not included in the list of trusted issuers, return false
     *
     * @return true if the trust mark includes a trusted issuer
     */
    protected boolean checkTrustedIssuer(@Nullable final TrustMark trustMark,
            @Nonnull final Map<String, List<String>> trustedIssuers,
            @Nonnull final Map<String, TrustMarkOwner> trustedOwners,
            final boolean onlyTrustedIssuers) {
        if (trustMark == null) {
            return false;
        }

        // check trust mark ID included in the claims payload
        final String id = StringSupport.trimOrNull(trustMark.getParsedPayload().getTrustMarkType());
        // A type that is null or only whitespace is rejected before any map lookup.
        if (id == null) {
            return false;
        }

        // check if we have a trusted issuer for this trust mark
        if (trustedIssuers.containsKey(id)) {
            // get claims issuer value
            final String issuer = trustMark.getIssuer();

            // check trusted issuers where:
            // trust mark type --> list of allowed issuers
            List<String> validIssuers = trustedIssuers.get(id);
            // A null list rejects the issuer, and an empty list accepts any issuer for this trust
            // mark type. A non-empty list must contain the exact issuer value. For example, type T
            // mapped to [] accepts a mark from any issuer, while T mapped to [A] rejects a mark
            // issued by B.
            if (validIssuers == null || (!validIssuers.isEmpty() && !validIssuers.contains(issuer))) {
                log.debug("{} Issuer {} is not valid trust mark issuer", getLogPrefix(), issuer);
                return false;
            }
        } else {
            // A type listed only under trusted owners must carry a delegation claim here. The
            // delegation itself is checked later in verifyTrustMark, after the signature check. A
            // mark without a delegation is rejected before its issuer configuration is fetched.
            if (trustedOwners.containsKey(id)) {
                log.debug("{} Trust mark ID {} is included in trusted owners", getLogPrefix(), id);

                // should be delegated;
                if (null == trustMark.getParsedPayload().getDelegation()) {
                    log.debug("{} Trust mark ID {} does not contain a delegation claim", getLogPrefix(), id);
                    return false;
                }
            } else {
                log.debug("{} Trust mark ID {} is not included in the trusted issuers, accepting {}",
                        getLogPrefix(), id, !onlyTrustedIssuers);
                // A type listed neither under trusted issuers nor under trusted owners is accepted
                // only when the issuers-only condition is false. The constructor default makes
                // that condition always true, so such marks are rejected unless it is overridden.
                return !onlyTrustedIssuers;
            }
        }

        return true;
    }

    /**
     * Resolve and verify the Trust Mark.
     *
     * @param trustMark JWT to resolve and verify
     * @param trustedTrustMarkOwners trusted trust marks owners
     * @param profileRequestContext profile request context
     * @param trustedTrustMarkIssuers trusted entity statements fetched for the trust marks
     *
     * @return true if the trust mark is verified
     */
    protected boolean verifyTrustMark(@Nullable final TrustMark trustMark,
            @Nonnull final Map<String, TrustMarkOwner> trustedTrustMarkOwners,
            @Nonnull final ProfileRequestContext profileRequestContext,
            @Nonnull @Live final Map<String, EntityStatement<?>> trustedTrustMarkIssuers) {
        if (null == trustMark) {
            return false;
        }

        // get claims issuer value
        final String issuer = trustMark.getIssuer();
        assert issuer != null;

        // fetch the entity configuration of the issuer
        final EntityStatement<?> trustMarkIssuer = trustMarkIssuerConfigurationFetchingStrategy.apply(trustMark);
        // The fetched issuer is put into the live context map before its signature check runs. The
        // map can therefore hold issuers whose trust marks were then rejected. A later mark whose
        // issuer has the same subject replaces the earlier entry.
        if (null == trustMarkIssuer) {
            return false;
        }

        // prepare criteria set including the other entity's metadata
        final CriteriaSet criteria = new CriteriaSet(
                new SubjectEntityStatementCriterion(trustMarkIssuer)
        );

        // add into a list of fetched issuers to be added into a context
        trustedTrustMarkIssuers.put(trustMarkIssuer.getSubject(), trustMarkIssuer);

        // do validation with trust engine
        log.trace("{} Validating entity statement {}", getLogPrefix(), trustMarkIssuer.getJwt().serialize());
        try {
            if (trustEngine.validate(trustMark.getJwt(), criteria)) {
                // checkTrustedIssuer has already rejected marks with a null or blank type, so the
                // type is present here.
                String id = trustMark.getParsedPayload().getTrustMarkType();
                assert id != null;

                log.debug("{} Successfully validated trust mark {} issued by {}", getLogPrefix(), id, issuer);

                // Delegation is checked whenever the type appears under trusted owners, even if it
                // is also listed under trusted issuers. Such a mark needs both a valid signature
                // and a valid delegation.
                if (trustedTrustMarkOwners.containsKey(id)) {
                    return validateDelegatedTrustMark(trustMark.getParsedPayload(), id, trustedTrustMarkOwners, profileRequestContext);
                }

                return true;
            }
        } catch (org.opensaml.security.SecurityException e) {
            log.debug("{} Security exception while validating trust mark signature for {}", getLogPrefix(), issuer, e);
        }

        // This is reached when the signature did not verify or the trust engine threw.
        return false;
    }

    /**
     * Validate the delegation.
     *
     * @param trustMarkClaims trust mark claims
     * @param id trust mark ID
     * @param trustedOwners trusted owners
     * @param profileRequestContext profile request context
     *
     * @return true only if the delegation is valid
     */
    protected boolean validateDelegatedTrustMark(@Nonnull final TrustMarkPayload trustMarkClaims,
            @Nonnull final String id, @Nonnull final Map<String, TrustMarkOwner> trustedOwners,
            @Nonnull final ProfileRequestContext profileRequestContext) {
        log.debug("{} Validating delegated trust mark {}", getLogPrefix(), id);

        try {
            // parse signed JWT
            final String delegation = trustMarkClaims.getDelegation();
            if (delegation == null) {
                log.debug("{} No delegation included in the claims, rejecting the trust mark {}", getLogPrefix(), id);
                return false;
            }
            // A malformed delegation string throws ParseException, which is caught below and
            // treated as a rejection.
            final SignedJWT delegationJwt = SignedJWT.parse(delegation);

            // prepare criteria set including the other entity's metadata
            final CriteriaSet delegationCriteria = new CriteriaSet(
                    new TrustMarkOwnersCriterion(trustedOwners),
                    new SubjectEntityIDCriterion(id)
            );

            // check main type
            if (!validateClaims(delegatedTrustMarkClaimsValidator, delegationJwt, profileRequestContext, "trust-mark-delegation+jwt")) {
                return false;
            }

            // get subject and issuer
            assert delegationJwt != null;
            final String subject = delegationJwt.getJWTClaimsSet().getSubject();
            // The delegation must name this trust mark's issuer as its subject. This ties the
            // delegation to the entity whose signature was just verified.
            if (subject == null || !subject.equals(trustMarkClaims.getIssuer())) {
                log.debug("{} The subject of the delegation {} does not match with the trust mark issuer {}", getLogPrefix(), subject, trustMarkClaims.getIssuer());
                return false;
            }

            final String issuer = delegationJwt.getJWTClaimsSet().getIssuer();
            // The owner comes from the trusted owners entry for this type. With no entry it is
            // null, and the delegation is rejected.
            final String owner = Optional.ofNullable(trustedOwners.get(id)).map(TrustMarkOwner::getSub).orElse(null);
            if (issuer == null || !issuer.equals(owner)) {
                log.debug("{} The issuer of the delegation {} does not match with the trusted owner {}", getLogPrefix(), issuer, owner);
                return false;
            }

            // getStringClaim throws ParseException if the claim is present but not a string. A
            // missing claim gives null, which never equals the id.
            final String  delegationType = delegationJwt.getJWTClaimsSet().getStringClaim("trust_mark_type");
            if (!id.equals(delegationType)) {
                log.debug("{} The trust mark type of the delegation {} is not expected {}", getLogPrefix(), delegationType, id);
                return false;
            }

            // do validation with delegation trust engine
            if (delegationTrustEngine.validate(delegationJwt, delegationCriteria)) {
                log.debug("{} Successfully validated delegated {} signature issued by {}", getLogPrefix(), id, issuer);
                return true;
            }
        } catch (org.opensaml.security.SecurityException e) {
            log.debug("{} Security exception while validating trust mark signature for {}", getLogPrefix(), trustMarkClaims.getIssuer(), e);
        } catch (ParseException e) {
            log.debug("{} Parsing exception while processing delegated trust mark from {}", getLogPrefix(), trustMarkClaims.getIssuer(), e);
        }

        // This is reached when the delegation signature fails to verify or an exception was caught
        // above.
        return false;
    }
}
