/*
 * Tests DefaultTrustChainTrustMarksParsingStrategy, which takes a trust chain as a list of entity
 * statements and returns trust marks grouped by entity subject. Per the tests, null, empty, one-
 * and two-element chains yield null; a three-element chain with no marks yields an empty map. A
 * mark is dropped when its JWT subject differs from the entity or its declared type differs from
 * the JWT's type claim. Chains are built from Mockito mocks that return real payload objects, and
 * trust marks are real RS256-signed JWTs.
 */
package net.shibboleth.oidfed.profile.navigate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.SubordinateStatement;
import net.shibboleth.oidfed.metadata.TrustMark;
import net.shibboleth.oidfed.metadata.jackson.JacksonTestingSupport;
import net.shibboleth.oidfed.metadata.payload.impl.EntityConfigurationPayloadImpl;
import net.shibboleth.oidfed.metadata.payload.impl.SubordinateStatementPayloadImpl;
import net.shibboleth.oidfed.testing.TestFederationCredentials;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.component.UninitializedComponentException;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@SuppressWarnings("null")
public class DefaultTrustChainTrustMarksParsingStrategyTest {
	/**
	 * Reassigned by some tests; the before-method hook replaces it before every test, so one
	 * test's reassignment doesn't carry into another.
	 */
	DefaultTrustChainTrustMarksParsingStrategy function;

	final String leaf = "https://entity.example.org";
	final String anchor = "https://anchor.example.org";

	/**
	 * Each test gets a freshly initialized strategy whose mapper comes from JacksonTestingSupport,
	 * so payloads and metadata parse the way the production deserializers expect.
	 */
	@BeforeMethod
	public void init() throws ComponentInitializationException {
		function = new DefaultTrustChainTrustMarksParsingStrategy();
		function.setObjectMapper(JacksonTestingSupport.payloadObjectMapper());
		function.setId("mockFunction");
		function.initialize();
	}

	/**
	 * apply must not run before initialize(); setting the mapper and id alone is not enough.
	 */
	@Test(expectedExceptions = UninitializedComponentException.class)
	public void uninitializedThrowsException() throws ComponentInitializationException {
		function = new DefaultTrustChainTrustMarksParsingStrategy();
		function.setObjectMapper(new ObjectMapper());
		function.setId("mockFunction");
		// Not initialized!
		function.apply(CollectionSupport.emptyList());
	}

	/**
	 * initialize() fails when no object mapper was set, so the mapper is a required precondition.
	 */
	@Test(expectedExceptions = ComponentInitializationException.class)
	public void noObjectMapperThrowsException() throws ComponentInitializationException {
		function = new DefaultTrustChainTrustMarksParsingStrategy();
		function.setId("mockFunction");
		function.initialize();
	}

	@Test
	public void apply_nullTrustChain_returnsNullMap() {
		Assert.assertEquals(function.apply(null), null);
	}

	@Test
	public void apply_emptyTrustChain_returnsNullMap() {
		Assert.assertEquals(function.apply(CollectionSupport.emptyList()), null);
	}

	@Test
	public void apply_soleEntityConfiguration_returnsNullMap() {
		Assert.assertEquals(function.apply(CollectionSupport.listOf(mockEntityConfiguration(leaf))), null);
	}

	/**
	 * Two entity configurations with no subordinate statement between them still count as too
	 * short and give null, not an empty map.
	 */
	@Test
	public void apply_tooShortTrustChain_returnsNullMap() {
		Assert.assertEquals(
				function.apply(CollectionSupport.listOf(mockEntityConfiguration(leaf), mockEntityConfiguration(anchor))),
				null);
	}

	@Test
	public void apply_noTrustMarks_returnsEmptyMap() {
		// The shortest accepted chain (leaf configuration, subordinate statement, anchor
		// configuration) without any marks gives an empty map rather than null.
		Assert.assertEquals(function.apply(mockTrustChain(leaf, anchor)), CollectionSupport.emptyMap());
	}

	@Test
	public void apply_wrongSubTrustMarks_returnsEmptyMap() {
		final String trustMarkType = "https://example.org/trust_mark";
		final Map<String, List<TrustMark>> result = function
				.apply(CollectionSupport.listOf(
						mockEntityConfiguration(leaf, List.of(trustMark("https://wrong.example.org", anchor, trustMarkType))), //
						mockSubordinateStatement(leaf, anchor),
						mockEntityConfiguration(anchor)));
		assert result != null;
		Assert.assertEquals(result.size(), 0);
	}

	@Test
	public void apply_wrongTypeTrustMarks_returnsEmptyMap() {
		final String trustMarkType = "https://example.org/trust_mark";
		// Map.of is immutable, so it is copied before the declared type is overwritten; the signed
		// JWT still carries the original type claim, creating the mismatch under test.
		final HashMap<String, String> trustMarkMap = new HashMap<>(trustMark(leaf, anchor, trustMarkType));
		trustMarkMap.put("trust_mark_type", "https://wrong.example.org/trust_mark");
		final Map<String, List<TrustMark>> result = function
				.apply(CollectionSupport.listOf(
						mockEntityConfiguration(leaf, List.of(trustMarkMap)), //
						mockSubordinateStatement(leaf, anchor),
						mockEntityConfiguration(anchor)));
		assert result != null;
		Assert.assertEquals(result.size(), 0);
	}

	@Test
	public void apply_correctSubTrustMarks_returnsTrustMarks() {
		final String trustMarkType = "https://example.org/trust_mark";
		final Map<String, String> leafTrustMarkMap = trustMark(leaf, anchor, trustMarkType);
		// The anchor carries a self-issued mark (subject and issuer both the anchor), showing that
		// marks are also collected from the final configuration.
		final Map<String, String> anchorTrustMarkMap = trustMark(anchor, anchor, trustMarkType);
		final Map<String, List<TrustMark>> result = function
				.apply(CollectionSupport.listOf(
						mockEntityConfiguration(leaf, List.of(leafTrustMarkMap)), //
						mockSubordinateStatement(leaf, anchor),
						mockEntityConfiguration(anchor, List.of(anchorTrustMarkMap))));
		assert result != null;
		// One entry per entity subject: the leaf and the anchor.
		Assert.assertEquals(result.size(), 2);

		final List<TrustMark> leafTrustMarks = result.get(leaf);
		assert leafTrustMarks != null;
		Assert.assertEquals(leafTrustMarks.size(), 1);
		Assert.assertEquals(leafTrustMarks.get(0).getParsedPayload().getSubject(), leaf);
		Assert.assertEquals(leafTrustMarks.get(0).getParsedPayload().getIssuer(), anchor);
		// The parsed trust mark keeps the original compact JWT, so re-serializing it gives back
		// the exact string placed in the payload.
		Assert.assertEquals(leafTrustMarks.get(0).getJwt().serialize(), leafTrustMarkMap.get("trust_mark"));

		final List<TrustMark> anchorTrustMarks = result.get(anchor);
		assert anchorTrustMarks != null;
		Assert.assertEquals(anchorTrustMarks.size(), 1);
		Assert.assertEquals(anchorTrustMarks.get(0).getParsedPayload().getSubject(), anchor);
		Assert.assertEquals(anchorTrustMarks.get(0).getParsedPayload().getIssuer(), anchor);
		Assert.assertEquals(anchorTrustMarks.get(0).getJwt().serialize(), anchorTrustMarkMap.get("trust_mark"));
	}

	@SuppressWarnings("unchecked")
	@Nonnull
	protected EntityConfiguration mockEntityConfiguration(final String sub) {
		// Passing null means setTrustMarks is skipped and the payload has no trust marks at all.
		return mockEntityConfiguration(sub, null);
	}

	@SuppressWarnings("unchecked")
	@Nonnull
	protected EntityConfiguration mockEntityConfiguration(final String sub, final List<Map<String, String>> trustMarks) {
		final EntityConfiguration entityConfiguration = Mockito.mock(EntityConfiguration.class);
		final var payload = new EntityConfigurationPayloadImpl();
		payload.setSubject(sub);
		if (trustMarks != null) {
			payload.setTrustMarks(trustMarks);
		}
		// The stubbed statement exposes a real EntityConfigurationPayloadImpl, so the strategy
		// reads trust marks from an actual payload object.
		Mockito.when(entityConfiguration.getParsedPayload()).thenReturn(payload);
		final SignedJWT jwt = Mockito.mock(SignedJWT.class);
		// The outer statement's JWT is a mock with a fixed serialization; only the trust-mark JWTs
		// are really signed.
		Mockito.when(jwt.serialize()).thenReturn("mockContent");
		Mockito.when(entityConfiguration.getJwt()).thenReturn(jwt);
		// The subject is stubbed on the mock as well as set on its payload, so both return the
		// same value whichever one the strategy reads.
		Mockito.when(entityConfiguration.getSubject()).thenReturn(sub);
		assert entityConfiguration != null;
		return entityConfiguration;
	}

	@Nonnull
	protected SubordinateStatement mockSubordinateStatement(final String sub, final String iss) {
		final SubordinateStatement statement = Mockito.mock(SubordinateStatement.class);
		final var payload = new SubordinateStatementPayloadImpl();
		payload.setSubject(sub);
		payload.setIssuer(iss);
		Mockito.when(statement.getParsedPayload()).thenReturn(payload);
		Mockito.when(statement.getSubject()).thenReturn(sub);
		Mockito.when(statement.getIssuer()).thenReturn(iss);
		assert statement != null;
		return statement;
	}

	/**
	 * The first argument becomes the first entity configuration and the subject of the subordinate
	 * statement; the second becomes its issuer and the final configuration.
	 */
	@Nonnull
	protected List<EntityStatement<?>> mockTrustChain(final String sub, final String anchor) {
		return CollectionSupport.listOf(mockEntityConfiguration(sub), mockSubordinateStatement(sub, anchor),
				mockEntityConfiguration(anchor));
	}

	/**
	 * Returns one entry as it would appear in a payload's trust_marks list: the declared type next
	 * to the compact signed JWT.
	 */
	protected Map<String, String> trustMark(final String sub, final String iss, final String trustMarkType) {

		// Issue time is now and expiry is 5 * 60 = 300 seconds later, so the mark is still valid
		// while the test runs.
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder() //
				.subject(sub) //
				.issuer(iss) //
				.claim("trust_mark_type", trustMarkType) //
				.issueTime(new Date()) //
				.expirationTime(Date.from(Instant.now().plusSeconds(5 * 60)));

		// The header names the RSA test key by its key ID and uses the trust-mark+jwt type.
		final JWK jwk = TestFederationCredentials.signingRSKey();
		JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256) //
				.type(new JOSEObjectType("trust-mark+jwt")) //
				.keyID(jwk.getKeyID()) //
				.build();

		final SignedJWT signedJwt = new SignedJWT(header, builder.build());
		try {
			signedJwt.sign(new RSASSASigner(jwk.toRSAKey()));
		} catch (JOSEException e) {
			Assert.fail("Could not construct signed JWT", e);
		}
		// The declared type here equals the JWT's claim; callers that want a mismatch must copy
		// this map and change it.
		return Map.of( //
				"trust_mark_type", trustMarkType, //
				"trust_mark", signedJwt.serialize());
	}

}
