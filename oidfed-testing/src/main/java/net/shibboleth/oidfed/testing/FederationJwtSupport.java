package net.shibboleth.oidfed.testing;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Instant;
import java.util.Date;

import org.testng.Assert;

/**
 * Support for creating JWTs in tests for federation fetch operations.
 */
public class FederationJwtSupport {
	
	
	/**
	 * @param algorithm algorithm
	 * @param jwk key to use for signing
	 * @param iss issuer of the TrustMark
	 * @param sub intended subject
	 * @param id TrustMark type id
	 * @param exp expiration
	 * @return a TrustMark signing with the specified key and claims
	 */
	public static SignedJWT trustMark(
			final JWSAlgorithm algorithm,
			final JWK jwk,
			final String iss, 
			final String sub,
			final String id,
			final Instant exp) {
		// The issue time is taken when this runs, so two calls never yield identical tokens; a
		// null exp leaves the expiration claim out.
		final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
				.subject(sub)
				.issuer(iss)
				.claim("trust_mark_type", id)
				.issueTime(new Date())
				.expirationTime(exp == null ? null : Date.from(exp));
		// Delegates so the token gets the trust mark typ header and the key's key ID.
		return trustMark(algorithm, jwk, builder.build());
	}
	
	/**
	 * @param algorithm algorithm
	 * @param jwk key to use for signing
	 * @param claimsSet claims
	 * @return a TrustMark signing with the specified key and claims
	 */
	public static SignedJWT trustMark(
			final JWSAlgorithm algorithm,
			final JWK jwk,
			final JWTClaimsSet claimsSet) {
		
		return signedJwt(algorithm, jwk, "trust-mark+jwt", claimsSet);
		
	}

	/**
	 * @param algorithm algorithm
	 * @param jwk key to use for signing
	 * @param claimsSet claims
	 * @return a TrustMark delegation statement signing with the specified key and claims
	 */
	public static SignedJWT trustMarkDelegation(
			final JWSAlgorithm algorithm,
			final JWK jwk,
			final JWTClaimsSet claimsSet) {
		
		return signedJwt(algorithm, jwk, "trust-mark-delegation+jwt", claimsSet);
		
	}

	/**
	 * @param algorithm algorithm
	 * @param jwk key to use for signing
	 * @param claimsSet claims
	 * @return a EntityStatement signing with the specified key and claims
	 */
	public static SignedJWT entityStatement(
			final JWSAlgorithm algorithm,
			final JWK jwk,
			final JWTClaimsSet claimsSet) {

		// Builds the same header signedJwt(algorithm, jwk, type, claimsSet) would build for
		// "entity-statement+jwt".
		return signedJwt(algorithm, jwk, new JWSHeader.Builder(algorithm)
				.type(new JOSEObjectType("entity-statement+jwt"))
				.keyID(jwk.getKeyID())
				.build(), claimsSet);
		
	}

	/**
	 * @param algorithm algorithm
	 * @param jwk key to use for signing
	 * @param type MIME type, e.g. type+jwt
	 * @param claimsSet claims
	 * @return a JWT signed with the specified key and claims
	 */
	public static SignedJWT signedJwt(
			final JWSAlgorithm algorithm,
			final JWK jwk,
			final String type,
			final JWTClaimsSet claimsSet) {

		// The header's alg comes from the algorithm argument and kid from the JWK; a JWK without a
		// key ID gives a header without kid.
		return signedJwt(algorithm, jwk, new JWSHeader.Builder(algorithm)
				.type(new JOSEObjectType(type))
				.keyID(jwk.getKeyID())
				.build(), claimsSet);
		
	}

	/**
	 * @param algorithm algorithm
	 * @param jwk key to use for signing
	 * @param header header to use
	 * @param claimsSet claims
	 * @return a JWT signed with the specified key and claims
	 */
	public static SignedJWT signedJwt(
			final JWSAlgorithm algorithm,
			final JWK jwk,
			final JWSHeader header,
			final JWTClaimsSet claimsSet) {
		
		final SignedJWT signedJwt = new SignedJWT(header, claimsSet);
		try {
			// Any algorithm outside the RSA family (RS and PS) is signed as ECDSA, so the JWK must
			// be an EC key then, and an RSA key for RS/PS.
			if (JWSAlgorithm.Family.RSA.contains(algorithm)) {
				
				signedJwt.sign(new RSASSASigner(jwk.toRSAKey()));
				
			} else {
			
				signedJwt.sign(new ECDSASigner(jwk.toECKey()));
			}
			return signedJwt;
		} catch (JOSEException e) {
			// Assert.fail throws, so signing errors fail the calling test instead of surfacing as
			// a checked exception; the return only satisfies the compiler.
			Assert.fail("Could not construct signed JWT", e);
			return null;
		}

	}
	
}
