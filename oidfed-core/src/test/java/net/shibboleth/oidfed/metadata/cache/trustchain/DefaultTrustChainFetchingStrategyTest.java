/*
 * Tests the trust-chain fetching strategy by wiring it to Mockito mocks of its three caches and
 * four criteria-driven settings, then checking the TrustChainsContainer that apply returns for a
 * CriteriaSet. Each test stubs the two lifetimes, the chain-length limit and the authority-hint
 * limit. It then queues entity configurations, subordinate statements and local trust anchor maps
 * as consecutive mock returns, so the queued order must match the order in which the strategy asks
 * for them. Chains are compared by the sequence of entity ids each one holds, starting at the
 * leaf. Depending on missing settings, failing fetches, limits, loops and pre-selected chains, the
 * tests expect null, an empty container, or one or two chains.
 */
package net.shibboleth.oidfed.metadata.cache.trustchain;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.SubordinateStatement;
import net.shibboleth.oidfed.metadata.cache.PreSelectedTrustChainCriterion;
import net.shibboleth.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.oidfed.metadata.cache.local.LocalKeyContainer;
import net.shibboleth.oidfed.metadata.cache.subordinate.SubordinateStatementCacheIdentifier;
import net.shibboleth.oidfed.metadata.cache.subordinate.SubordinateStatementContainer;
import net.shibboleth.oidfed.metadata.payload.EntityConfigurationPayload;
import net.shibboleth.oidfed.metadata.payload.SubordinateStatementPayload;
import net.shibboleth.oidfed.metadata.util.EntityStatementHelper;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.resolver.Criterion;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * setup runs before each test method and builds a new strategy with new mocks, so stubbed
 * sequences and their positions never carry over from one test to the next.
 */
public class DefaultTrustChainFetchingStrategyTest {

    // Class Under Test
    DefaultTrustChainFetchingStrategy strategy;

    // Collaborators set on the class under test
    Function<CriteriaSet, String> criteriaToSubjectEntityIdStrategy;
    /**
     * Most tests stub get with a sequence of single-element lists, one per entity the strategy
     * should resolve, and end the sequence with an empty list so that any further lookup finds
     * nothing.
     */
    MetadataCache<EntityConfigurationContainer> entityConfigurationCache;
    /**
     * Holds subordinate statement containers built by ssContainer for a subject and issuer pair;
     * an empty list at a position in the stubbed sequence makes that request yield no statement.
     */
    MetadataCache<SubordinateStatementContainer> subordinateStatementCache;
    /**
     * get returns maps keyed by entity id; the tests that stub it expect a chain to stop at an
     * entity named as a key in the returned map, and, where its own hint resolves, a second chain
     * to continue past it.
     */
    MetadataCache<Map<String,LocalKeyContainer>> localTrustAnchorsCache;
    /**
     * A null return here leads to a null result in noValidLifetimeCriteria_returnsNull; every
     * other test returns five minutes.
     */
    Function<CriteriaSet, Duration> criteriaToValidContainerLifetimeStrategy;
    /**
     * A null return here leads to a null result in noInvalidLifetimeCriteria_returnsNull; every
     * other test returns five minutes.
     */
    Function<CriteriaSet, Duration> criteriaToInvalidContainerLifetimeStrategy;
    /**
     * Most tests use 4 and the two-hint tests use 5. With 3, the maxlnght3 test no longer expects
     * the three-entity chain that the same setup yields with 4.
     */
    Function<CriteriaSet, Integer> criteriaToMaximumChainLengthStrategy;
    /**
     * A limit of 2 lets a leaf with two hints produce chains. A limit of 1 with the same two hints
     * gives an empty container.
     */
    Function<CriteriaSet, Integer> criteriaToMaximumAuthorityHintsStrategy;

    /**
     * Each collaborator gets a fresh mock built from the raw Function or MetadataCache class and
     * is assigned to a generic field. Methods left unstubbed keep Mockito's default answer, so
     * criteriaToSubjectEntityIdStrategy, which no test here stubs, answers null for every
     * CriteriaSet.
     */
    public void initMocks() {
        criteriaToSubjectEntityIdStrategy = Mockito.mock(Function.class);
        entityConfigurationCache = Mockito.mock(MetadataCache.class);
        subordinateStatementCache = Mockito.mock(MetadataCache.class);
        localTrustAnchorsCache = Mockito.mock(MetadataCache.class);
        criteriaToValidContainerLifetimeStrategy = Mockito.mock(Function.class);
        criteriaToInvalidContainerLifetimeStrategy = Mockito.mock(Function.class);
        criteriaToMaximumChainLengthStrategy = Mockito.mock(Function.class);
        criteriaToMaximumAuthorityHintsStrategy = Mockito.mock(Function.class);
    }

    /**
     * Every setter and the id are applied before initialize is called. A
     * ComponentInitializationException fails the test at once through Assert.fail, with the
     * exception attached as the cause.
     */
    @BeforeMethod
    public void setup() {
        initMocks();
        strategy = new DefaultTrustChainFetchingStrategy();
        strategy.setCriteriaToSubjectEntityIdStrategy(criteriaToSubjectEntityIdStrategy);
        strategy.setEntityConfigurationCache(entityConfigurationCache);
        strategy.setSubordinateStatementCache(subordinateStatementCache);
        strategy.setLocalTrustAnchorsCache(localTrustAnchorsCache);
        strategy.setCriteriaToValidContainerLifetimeStrategy(criteriaToValidContainerLifetimeStrategy);
        strategy.setCriteriaToInvalidContainerLifetimeStrategy(criteriaToInvalidContainerLifetimeStrategy);
        strategy.setCriteriaToMaximumChainLengthStrategy(criteriaToMaximumChainLengthStrategy);
        strategy.setCriteriaToMaximumAuthorityHintsStrategy(criteriaToMaximumAuthorityHintsStrategy);

        strategy.setId("mockFunction");
        try {
            strategy.initialize();
        } catch (ComponentInitializationException e) {
            Assert.fail("Could not initialize the function", e);
        }
    }

    // if input is null, result is null
    @Test
    public void nullCriteria_returnsNull() {
        // Nothing is stubbed. A null CriteriaSet is expected to give null, not an empty container.
        Assert.assertEquals(strategy.apply(null), null);
    }

    // with no valid lifetime criteria, result is null
    @Test
    public void noValidLifetimeCriteria_returnsNull() {
        // Mockito.any() matches every argument, including the empty CriteriaSet passed below. Only
        // the valid lifetime is null; the invalid lifetime, chain length and hint limit all have
        // values, and the expected result is null.
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(null);
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        Assert.assertEquals(strategy.apply(new CriteriaSet()), null);
    }

    // with no invalid lifetime criteria, result is null
    @Test
    public void noInvalidLifetimeCriteria_returnsNull() {
        // The mirror of the previous test: the valid lifetime is set and the invalid lifetime
        // returns null, and the result is again expected to be null.
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(null);
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        Assert.assertEquals(strategy.apply(new CriteriaSet()), null);
    }

    // if the EntityConfiguration cannot be resolved, result is null
    @Test
    public void noEntityConfigurationResolved_returnsNull() throws MetadataCacheException {
        // All four settings have values, but the entity configuration cache returns an empty list
        // on every call. The leaf therefore never resolves, and null is expected rather than an
        // empty container.
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(CollectionSupport.emptyList());
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        Assert.assertEquals(strategy.apply(new CriteriaSet()), null);
    }

    // if a MetadataCacheException is thrown in the EntityConfiguration resolution, result is null
    @Test
    public void entityConfigurationException_returnsNull() throws MetadataCacheException {
        // thenThrow with the exception class makes every get call throw a new
        // MetadataCacheException. The test expects apply to return null instead of letting the
        // exception escape, which would fail the test.
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenThrow(MetadataCacheException.class);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        Assert.assertEquals(strategy.apply(new CriteriaSet()), null);
    }

    // if Container does not contain authority information, result is null
    @Test
    public void entityConfigurationNoHints_returnsNull() throws MetadataCacheException {
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        // The leaf's configuration resolves but lists no authority hints. Unlike the
        // unresolvable-hint case that follows, this gives null rather than an empty container.
        EntityConfigurationContainer ecContainer = ecContainer("mockEntityId", CollectionSupport.emptyList());
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(CollectionSupport.listOf(ecContainer));
        Assert.assertEquals(strategy.apply(new CriteriaSet()), null);
    }

    // if fetching an authority EntityConfiguration fails, return empty chains
    @Test
    public void entityConfigurationOneUnresolvableHint_returnsEmptyContainer() throws MetadataCacheException {
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        // The leaf names one hint, but this single stubbed value is returned on every call and the
        // subordinate statement cache keeps its default answer. The hint never yields a usable
        // authority, and the expected result is a non-null container with no chains.
        EntityConfigurationContainer ecContainer = ecContainer("mockEntityId", CollectionSupport.listOf("https://federation.local/immediate"));
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(CollectionSupport.listOf(ecContainer));
        assertEmptyResult(strategy.apply(new CriteriaSet()));
    }

    // if fetching an authority EntityConfiguration succeeds, the container holds one chain
    @Test
    public void entityConfigurationOneResolvableHint_returnsContainerWithOneChain() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String anchor = "https://federation.local/immediate";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        // The leaf lists two hints. Only the first, immediate, resolves, because the queued
        // sequence below runs out after the second call.
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("https://federation.local/immediate", "https://federation.local/other"));
        EntityConfigurationContainer authorityContainer = ecContainer(
                "https://federation.local/immediate", 
                CollectionSupport.emptyList());
        // Consecutive returns: the first get yields the leaf, the second yields immediate, and the
        // third and every later call get an empty list, so other finds nothing.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(authorityContainer),
                CollectionSupport.emptyList());

        // Only the first statement request succeeds, with leaf as subject and immediate as issuer;
        // later requests get an empty list. Because immediate lists no hints, the expected single
        // chain is [leaf, immediate].
        SubordinateStatementContainer ssContainer = ssContainer("https://federation.local/leaf", "https://federation.local/immediate");
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer),
                CollectionSupport.emptyList());
        
        TrustChainsContainer result = strategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        // A Java assert runs only when assertions are enabled at run time. The TestNG check above
        // already fails on null, so the calls below only ever see a non-null result.
        assert result != null;
        Assert.assertEquals(result.getTrustChains().size(), 1);
        // getEntityIds maps the chain to its entity ids, which are compared as an ordered list
        // from the leaf up to the last authority.
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)), List.of(leaf, anchor));
    }

    // if the hint of a local trust anchor cannot be resolved, only the chain to the local trust anchor is returned
    @Test
    public void entityConfigurationOneResolvableLocalAuthorityWithBrokenHint_returnsContainerWithOneChain() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String immediate = "https://federation.local/immediate";
        final String anchor = "https://federation.local/anchor";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        // The leaf hints at immediate and other, and immediate in turn hints at anchor.
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("https://federation.local/immediate", "https://federation.local/other"));
        EntityConfigurationContainer immediateContainer = ecContainer(
                "https://federation.local/immediate",
                CollectionSupport.listOf("https://federation.local/anchor"));
        // The leaf and immediate resolve, and every later lookup, including anchor and other,
        // returns an empty list.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(immediateContainer),
                CollectionSupport.emptyList());

        // Only the statement with leaf as subject and immediate as issuer is available. Any later
        // statement request returns an empty list.
        SubordinateStatementContainer ssContainer = ssContainer("https://federation.local/leaf", "https://federation.local/immediate");
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer),
                CollectionSupport.emptyList());

        // This single stubbed map is returned on every call, so every lookup reports immediate as
        // a local trust anchor.
        Mockito.when(localTrustAnchorsCache.get(Mockito.any())).thenReturn(
            CollectionSupport.listOf(CollectionSupport.singletonMap("https://federation.local/immediate", Mockito.mock(LocalKeyContainer.class))));
        
        TrustChainsContainer result = strategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertEquals(result.getTrustChains().size(), 1);
        // One chain is expected, ending at the local trust anchor immediate, even though the
        // anchor it hints at cannot be fetched. No chain through other is expected.
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)), List.of(leaf, immediate));
    }

    // if the hint of a local trust anchor can be resolved, chains to both the local trust anchor and its authority are returned
    @Test
    public void entityConfigurationOneResolvableLocalAuthorityWithWorkingHint_returnsContainerWithTwoChains() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String immediate = "https://federation.local/immediate";
        final String anchor = "https://federation.local/anchor";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        // Unlike the previous test, the leaf has just one hint, and anchor is queued so that it
        // resolves.
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("https://federation.local/immediate"));
        EntityConfigurationContainer immediateContainer = ecContainer(
                "https://federation.local/immediate",
                CollectionSupport.listOf("https://federation.local/anchor"));
        EntityConfigurationContainer authorityContainer = ecContainer(
                "https://federation.local/anchor",
                CollectionSupport.emptyList());
        // Lookups resolve leaf, immediate and anchor in that order, and every later lookup gets an
        // empty list.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(immediateContainer),
                CollectionSupport.listOf(authorityContainer),
                CollectionSupport.emptyList());

        SubordinateStatementContainer ssContainer1 = ssContainer("https://federation.local/leaf", "https://federation.local/immediate");
        SubordinateStatementContainer ssContainer2 = ssContainer("https://federation.local/immediate", "https://federation.local/anchor");
        // There are two statements: immediate as issuer over leaf, then anchor as issuer over
        // immediate. Every request after those gets an empty list.
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer1),
                CollectionSupport.listOf(ssContainer2),
                CollectionSupport.emptyList());

        // The first lookup reports immediate as a local trust anchor, and every later lookup
        // returns an empty list.
        Mockito.when(localTrustAnchorsCache.get(Mockito.any())).thenReturn(
            CollectionSupport.listOf(CollectionSupport.singletonMap("https://federation.local/immediate", Mockito.mock(LocalKeyContainer.class))),
            CollectionSupport.emptyList());
        
            
        TrustChainsContainer result = strategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        assert result != null;
        // Two chains are expected. The one that stops at the local trust anchor comes first, and
        // the one that continues to anchor comes second.
        Assert.assertEquals(result.getTrustChains().size(), 2);
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)), List.of(leaf, immediate));
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(1)), List.of(leaf, immediate, anchor));
    }

    // with a maximum chain length of three, only the chain to the local trust anchor is returned
    @Test
    public void entityConfigurationOneResolvableLocalAuthorityWithWorkingHint_maxlnght3_returnsContainerWithOneChain() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String immediate = "https://federation.local/immediate";
        final String anchor = "https://federation.local/anchor";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        // This is the only change from the previous test: the chain length limit is 3 instead of
        // 4.
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(3);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("https://federation.local/immediate"));
        EntityConfigurationContainer immediateContainer = ecContainer(
                "https://federation.local/immediate",
                CollectionSupport.listOf("https://federation.local/anchor"));
        EntityConfigurationContainer authorityContainer = ecContainer(
                "https://federation.local/anchor",
                CollectionSupport.emptyList());
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(immediateContainer),
                CollectionSupport.listOf(authorityContainer),
                CollectionSupport.emptyList());

        SubordinateStatementContainer ssContainer1 = ssContainer("https://federation.local/leaf", "https://federation.local/immediate");
        SubordinateStatementContainer ssContainer2 = ssContainer("https://federation.local/immediate", "https://federation.local/anchor");
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer1),
                CollectionSupport.listOf(ssContainer2),
                CollectionSupport.emptyList());

        Mockito.when(localTrustAnchorsCache.get(Mockito.any())).thenReturn(
            CollectionSupport.listOf(CollectionSupport.singletonMap("https://federation.local/immediate", Mockito.mock(LocalKeyContainer.class))),
            CollectionSupport.emptyList());
        
            
        TrustChainsContainer result = strategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertEquals(result.getTrustChains().size(), 1);
        // Worked numbers: with a limit of 4 the previous test expects both [leaf, immediate] and
        // [leaf, immediate, anchor]. With 3 the three-entry chain is no longer expected and only
        // the two-entry chain remains.
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)), List.of(leaf, immediate));
    }

    // if a leaf has two hints and only the first one leads to a local trust anchor, chains are built through the first one only
    @Test
    public void entityConfigurationTwoHints_latterOneNotWorking_returnsContainerWithTwoChains() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String localAnchor = "https://federation.local/localAnchor";
        final String anchor = "https://federation.local/anchor";
        final String workingIntermediate = "http://federation.local/intermediate1";
        final String anotherIntermediate = "https://federation.local/intermediate2";
        final String untrustedAnchor = "https://federation.local/untrustedAnchor";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        // The limit is 5, so the longest expected chain, with four entries, is not cut off by
        // length.
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(5);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        // The hints are ordered intermediate1 first, then intermediate2. The compared strings must
        // match exactly, including the http scheme on intermediate1.
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("http://federation.local/intermediate1", "https://federation.local/intermediate2"));
        EntityConfigurationContainer workingIntermediateContainer = ecContainer(
                "http://federation.local/intermediate1",
                List.of("https://federation.local/localAnchor"));
        EntityConfigurationContainer authorityContainer = ecContainer(
                "https://federation.local/anchor",
                CollectionSupport.emptyList());
        EntityConfigurationContainer anotherIntermediateContainer = ecContainer(
                "https://federation.local/intermediate2",
                List.of("https://federation.local/untrustedAnchor"));
        EntityConfigurationContainer localAnchorContainer = ecContainer(
                "https://federation.local/localAnchor",
                CollectionSupport.listOf("https://federation.local/anchor"));
        EntityConfigurationContainer untrustedContainer = ecContainer(
                "https://federation.local/untrustedAnchor",
                CollectionSupport.emptyList());
        // The queue alternates between the two branches. Both intermediates come before
        // localAnchor and untrustedAnchor, which come before anchor, and everything after that
        // gets an empty list.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(workingIntermediateContainer),
                CollectionSupport.listOf(anotherIntermediateContainer),
                CollectionSupport.listOf(localAnchorContainer),
                CollectionSupport.listOf(untrustedContainer),
                CollectionSupport.listOf(authorityContainer),
                CollectionSupport.emptyList());

        SubordinateStatementContainer ssContainer1 = ssContainer("https://federation.local/leaf", "http://federation.local/intermediate1");
        SubordinateStatementContainer ssContainer2 = ssContainer("https://federation.local/leaf", "https://federation.local/intermediate2");
        SubordinateStatementContainer ssContainer3 = ssContainer("http://federation.local/intermediate1", "https://federation.local/localAnchor");
        SubordinateStatementContainer ssContainer5 = ssContainer("https://federation.local/localAnchor", "https://federation.local/anchor");
        // The fourth request returns an empty list, so the branch through intermediate2 to
        // untrustedAnchor has no statement. The fifth supplies anchor as issuer over localAnchor.
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer1),
                CollectionSupport.listOf(ssContainer2),
                CollectionSupport.listOf(ssContainer3),
                CollectionSupport.emptyList(),
                CollectionSupport.listOf(ssContainer5),
                CollectionSupport.emptyList());

        // Only the third lookup reports localAnchor as a local trust anchor; the lookups before
        // and after it return empty lists.
        Mockito.when(localTrustAnchorsCache.get(Mockito.any())).thenReturn(
            CollectionSupport.emptyList(),
            CollectionSupport.emptyList(),
            CollectionSupport.listOf(CollectionSupport.singletonMap("https://federation.local/localAnchor", Mockito.mock(LocalKeyContainer.class))),
            CollectionSupport.emptyList());
        
            
        TrustChainsContainer result = strategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        assert result != null;
        // Both expected chains go through intermediate1. The one that stops at localAnchor comes
        // first, and the one that continues to anchor comes second. No chain through intermediate2
        // is expected.
        Assert.assertEquals(result.getTrustChains().size(), 2);
        Assert.assertEquals(
            EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)),
            List.of(leaf, workingIntermediate, localAnchor));
        Assert.assertEquals(
            EntityStatementHelper.getEntityIds(result.getTrustChains().get(1)),
            List.of(leaf, workingIntermediate, localAnchor, anchor));
    }

    // if a leaf has two hints and only the second one leads to a local trust anchor, chains are built through the second one only
    @Test
    public void entityConfigurationTwoHints_firstOneNotWorking_returnsContainerWithTwoChains() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String localAnchor = "https://federation.local/localAnchor";
        final String anchor = "https://federation.local/anchor";
        final String workingIntermediate = "http://federation.local/intermediate1";
        final String anotherIntermediate = "https://federation.local/intermediate2";
        final String untrustedAnchor = "https://federation.local/untrustedAnchor";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(5);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        // The leaf's hints are reversed compared with the previous test, so the branch that leads
        // nowhere is listed first.
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("https://federation.local/intermediate2", "http://federation.local/intermediate1"));
        EntityConfigurationContainer workingIntermediateContainer = ecContainer(
                "http://federation.local/intermediate1",
                List.of("https://federation.local/localAnchor"));
        EntityConfigurationContainer authorityContainer = ecContainer(
                "https://federation.local/anchor",
                CollectionSupport.emptyList());
        EntityConfigurationContainer anotherIntermediateContainer = ecContainer(
                "https://federation.local/intermediate2",
                List.of("https://federation.local/untrustedAnchor"));
        EntityConfigurationContainer localAnchorContainer = ecContainer(
                "https://federation.local/localAnchor",
                CollectionSupport.listOf("https://federation.local/anchor"));
        EntityConfigurationContainer untrustedContainer = ecContainer(
                "https://federation.local/untrustedAnchor",
                CollectionSupport.emptyList());
        // The queue follows the reversed hint order: intermediate2 comes before intermediate1, and
        // untrustedAnchor comes before localAnchor.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(anotherIntermediateContainer),
                CollectionSupport.listOf(workingIntermediateContainer),
                CollectionSupport.listOf(untrustedContainer),
                CollectionSupport.listOf(localAnchorContainer),
                CollectionSupport.listOf(authorityContainer),
                CollectionSupport.emptyList());

        SubordinateStatementContainer ssContainer1 = ssContainer("https://federation.local/leaf", "https://federation.local/intermediate2");
        SubordinateStatementContainer ssContainer2 = ssContainer("https://federation.local/leaf", "http://federation.local/intermediate1");
        SubordinateStatementContainer ssContainer3 = ssContainer("http://federation.local/intermediate1", "https://federation.local/localAnchor");
        SubordinateStatementContainer ssContainer5 = ssContainer("https://federation.local/localAnchor", "https://federation.local/anchor");
        // The third request, for the statement over intermediate2, returns an empty list. The
        // statements for intermediate1, localAnchor and anchor follow in order.
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer1),
                CollectionSupport.listOf(ssContainer2),
                CollectionSupport.emptyList(),
                CollectionSupport.listOf(ssContainer3),
                CollectionSupport.listOf(ssContainer5),
                CollectionSupport.emptyList());

        // The local trust anchor sequence is the same as in the previous test: only the third
        // lookup names localAnchor.
        Mockito.when(localTrustAnchorsCache.get(Mockito.any())).thenReturn(
            CollectionSupport.emptyList(),
            CollectionSupport.emptyList(),
            CollectionSupport.listOf(CollectionSupport.singletonMap("https://federation.local/localAnchor", Mockito.mock(LocalKeyContainer.class))),
            CollectionSupport.emptyList());
            
            
        TrustChainsContainer result = strategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        assert result != null;
        // The same two chains are expected as when intermediate1 was hinted first, so the outcome
        // here does not depend on the position of the working hint.
        Assert.assertEquals(result.getTrustChains().size(), 2);
        Assert.assertEquals(
            EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)),
            List.of(leaf, workingIntermediate, localAnchor));
        Assert.assertEquals(
            EntityStatementHelper.getEntityIds(result.getTrustChains().get(1)),
            List.of(leaf, workingIntermediate, localAnchor, anchor));
    }

    // if the resolved chain matches the pre-selected one, the container holds that chain
    @Test
    public void entityConfigurationOneResolvableHint_matchPreSelected_returnsContainerWithOneChain() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String intermediate = "https://federation.local/intermediate";
        final String anchor = "https://federation.local/anchor";

        // The pre-selected chain lists entity ids in order from the leaf to the anchor. It is
        // passed to apply inside the CriteriaSet.
        final PreSelectedTrustChainCriterion preSelectedCriterion = new PreSelectedTrustChainCriterion(CollectionSupport.listOf(
            "https://federation.local/leaf",
            "https://federation.local/intermediate",
            "https://federation.local/anchor"));

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("https://federation.local/intermediate", "https://federation.local/other"));
        EntityConfigurationContainer intermediateContainer = ecContainer(
                "https://federation.local/intermediate", 
                CollectionSupport.listOf("https://federation.local/anchor"));
        EntityConfigurationContainer authorityContainer = ecContainer(
                "https://federation.local/anchor",
                CollectionSupport.emptyList());
        // Lookups resolve leaf, intermediate and anchor, and every later lookup gets an empty
        // list, so other never resolves.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(intermediateContainer),
                CollectionSupport.listOf(authorityContainer),
                CollectionSupport.emptyList());

        SubordinateStatementContainer ssContainer = ssContainer("https://federation.local/leaf", "https://federation.local/intermediate");
        SubordinateStatementContainer ssContainer2 = ssContainer("https://federation.local/intermediate", "https://federation.local/anchor");
        // There are two statements, leaf under intermediate and intermediate under anchor. The
        // local trust anchor cache stays unstubbed.
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer),
                CollectionSupport.listOf(ssContainer2),
                CollectionSupport.emptyList());
        
        TrustChainsContainer result = strategy.apply(new CriteriaSet(preSelectedCriterion));
        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertEquals(result.getTrustChains().size(), 1);
        // The single chain returned has exactly the ids of the pre-selected criterion.
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)), List.of(leaf, intermediate, anchor));
    }

    // if the resolved chain does not match the pre-selected one, the container holds no chains
    @Test
    public void entityConfigurationOneResolvableHint_notMatchingPreSelected_returnsEmptyContainer() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String anchor = "https://federation.local/immediate";

        // The ids [leaf, not] match no chain this setup can build.
        final PreSelectedTrustChainCriterion preSelectedCriterion = new PreSelectedTrustChainCriterion(CollectionSupport.listOf(
            "https://federation.local/leaf",
            "https://federation.local/not"));

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("https://federation.local/immediate", "https://federation.local/other"));
        EntityConfigurationContainer authorityContainer = ecContainer(
                "https://federation.local/immediate", 
                CollectionSupport.emptyList());
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(authorityContainer),
                CollectionSupport.emptyList());

        SubordinateStatementContainer ssContainer = ssContainer("https://federation.local/leaf", "https://federation.local/immediate");
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer),
                CollectionSupport.emptyList());
        
        // Without the criterion, this same setup yields the chain [leaf, immediate] in the
        // one-hint test. With a non-matching pre-selection the container is non-null but holds no
        // chains.
        assertEmptyResult(strategy.apply(new CriteriaSet(preSelectedCriterion)));
    }


    // if fetching both authority EntityConfigurations succeeds, the container holds two chains
    @Test
    public void entityConfigurationTwoResolvableHints_returnsContainerWithTwoChains() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String anchor1 = "https://federation.local/immediate1";
        final String anchor2 = "https://federation.local/immediate2";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("https://federation.local/immediate1", "https://federation.local/immediate2"));
        EntityConfigurationContainer authorityContainer1 = ecContainer(
                "https://federation.local/immediate1", 
                CollectionSupport.emptyList());
        EntityConfigurationContainer authorityContainer2 = ecContainer(
                "https://federation.local/immediate2", 
                CollectionSupport.emptyList());
        // The sequence has no trailing empty list, so authorityContainer2 is returned for the
        // third call and for every call after it.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(authorityContainer1),
                CollectionSupport.listOf(authorityContainer2));

        SubordinateStatementContainer ssContainer1 = ssContainer("https://federation.local/leaf", "https://federation.local/immediate1");
        SubordinateStatementContainer ssContainer2 = ssContainer("https://federation.local/leaf", "https://federation.local/immediate2");
        // Likewise, ssContainer2 is returned for the second and for every later statement request.
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer1),
                CollectionSupport.listOf(ssContainer2));
        
        TrustChainsContainer result = strategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        assert result != null;
        // Two chains are expected, in the leaf's hint order: immediate1 first, then immediate2.
        Assert.assertEquals(result.getTrustChains().size(), 2);
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)), List.of(leaf, anchor1));
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(1)), List.of(leaf, anchor2));
    }


    // if the authority hints exceed the limit, no chains are returned
    @Test
    public void entityConfigurationTwoResolvableHints_limitToOne_returnsEmotyContainer() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String anchor1 = "https://federation.local/immediate1";
        final String anchor2 = "https://federation.local/immediate2";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        // The hint limit drops to 1, while the leaf below still lists two hints.
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(1);
        
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("https://federation.local/immediate1", "https://federation.local/immediate2"));
        EntityConfigurationContainer authorityContainer1 = ecContainer(
                "https://federation.local/immediate1", 
                CollectionSupport.emptyList());
        EntityConfigurationContainer authorityContainer2 = ecContainer(
                "https://federation.local/immediate2", 
                CollectionSupport.emptyList());
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(authorityContainer1),
                CollectionSupport.listOf(authorityContainer2));

        SubordinateStatementContainer ssContainer1 = ssContainer("https://federation.local/leaf", "https://federation.local/immediate1");
        SubordinateStatementContainer ssContainer2 = ssContainer("https://federation.local/leaf", "https://federation.local/immediate2");
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer1),
                CollectionSupport.listOf(ssContainer2));
        
        // Everything else matches the previous test, which returns two chains. Because two hints
        // exceed the limit of 1, the container is expected to be non-null and empty.
        assertEmptyResult(strategy.apply(new CriteriaSet()));
    }


    // in case of an authority loop, no chains are returned
    @Test
    public void entityConfigurationAuthorityLoop_returnsEmptyContantainer() throws MetadataCacheException {
        final String leaf = "https://federation.local/leaf";
        final String anchor1 = "https://federation.local/immediate1";
        final String anchor2 = "https://federation.local/immediate2";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToMaximumChainLengthStrategy.apply(Mockito.any())).thenReturn(4);
        Mockito.when(criteriaToMaximumAuthorityHintsStrategy.apply(Mockito.any())).thenReturn(2);
        
        // The hints form a loop: leaf to immediate1, immediate1 to immediate2, and immediate2 back
        // to immediate1.
        EntityConfigurationContainer ecContainer = ecContainer(
                "https://federation.local/leaf", 
                CollectionSupport.listOf("https://federation.local/immediate1"));
        EntityConfigurationContainer authorityContainer1 = ecContainer(
                "https://federation.local/immediate1", 
                CollectionSupport.listOf("https://federation.local/immediate2"));
        EntityConfigurationContainer authorityContainer2 = ecContainer(
                "https://federation.local/immediate2", 
                CollectionSupport.listOf("https://federation.local/immediate1"));
        // With no trailing empty list, every call after the third returns authorityContainer2,
        // whose hint points back to immediate1.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(authorityContainer1),
                CollectionSupport.listOf(authorityContainer2));

        SubordinateStatementContainer ssContainer1 = ssContainer("https://federation.local/leaf", "https://federation.local/immediate1");
        SubordinateStatementContainer ssContainer2 = ssContainer("https://federation.local/immediate1", "https://federation.local/immediate2");
        SubordinateStatementContainer ssContainer3 = ssContainer("https://federation.local/immediate2", "https://federation.local/immediate1");
        // Every statement request after the third returns ssContainer3, immediate1 as issuer over
        // immediate2, so the loop can be followed indefinitely.
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer1),
                CollectionSupport.listOf(ssContainer2),
                CollectionSupport.listOf(ssContainer3));

        // The chain length limit is 4 and the loop never reaches an entity without hints. The test
        // expects a non-null container with no chains.
        assertEmptyResult(strategy.apply(new CriteriaSet()));
    }


    /**
     * An empty result means a non-null container whose chain list equals an empty list. This is
     * different from the null results expected when settings are missing or the leaf cannot be
     * used.
     */
    protected void assertEmptyResult(final TrustChainsContainer container) {
        Assert.assertNotNull(container);
        Assert.assertEquals(container.getTrustChains(), CollectionSupport.emptyList()); 
    }


    /**
     * Builds the container around a mocked EntityConfiguration whose subject is id and whose
     * parsed payload reports the given hints. The same id is also the container's first
     * constructor argument.
     */
    protected EntityConfigurationContainer ecContainer(final String id, final List<String> authorityHints) {
        // Both Instant arguments of the container receive this one value, 300 seconds after the
        // moment the helper runs.
        final Instant expiration = Instant.now().plusSeconds(300);
        final EntityConfiguration configuration = Mockito.mock(EntityConfiguration.class);
        final EntityConfigurationPayload payload = Mockito.mock(EntityConfigurationPayload.class);
        // The hints list is returned exactly as passed. An empty list marks an entity that names
        // no authority.
        Mockito.when(payload.getAuthorityHints()).thenReturn(authorityHints);
        Mockito.when(configuration.getParsedPayload()).thenReturn(payload);
        Mockito.when(configuration.getSubject()).thenReturn(id);
        return new EntityConfigurationContainer(id, configuration, expiration, expiration);
    }


    /**
     * The parameter order is subject then issuer, but the cache identifier takes issuer first. For
     * example, ssContainer(leaf, immediate) yields identifier (immediate, leaf) and a statement
     * whose issuer is immediate.
     */
    protected SubordinateStatementContainer ssContainer(final String subject, final String issuer) {
        final Instant expiration = Instant.now().plusSeconds(300);
        final SubordinateStatement statement = Mockito.mock(SubordinateStatement.class);
        final SubordinateStatementPayload payload = Mockito.mock(SubordinateStatementPayload.class);
        Mockito.when(statement.getSubject()).thenReturn(subject);
        Mockito.when(statement.getIssuer()).thenReturn(issuer);
        // The payload mock has no stubs of its own, so any of its methods called by the strategy
        // return Mockito defaults.
        Mockito.when(statement.getParsedPayload()).thenReturn(payload);
        return new SubordinateStatementContainer(new SubordinateStatementCacheIdentifier(issuer, subject), statement, expiration, expiration);
    }


}
