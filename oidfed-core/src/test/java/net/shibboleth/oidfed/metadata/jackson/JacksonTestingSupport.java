/*
 * Builds a Jackson ObjectMapper for tests that parse federation payloads. One SimpleModule carries
 * custom deserializers for metadata policies, JWK sets and instants, plus an abstract-type
 * mapping, and that module is registered on a new mapper on every call.
 */
package net.shibboleth.oidfed.metadata.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nimbusds.jose.jwk.JWKSet;

import java.time.Instant;

import javax.annotation.Nonnull;

import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.oidfed.metadata.payload.claim.Metadata;
import net.shibboleth.oidfed.metadata.payload.claim.impl.MetadataImpl;
import net.shibboleth.oidfed.metadata.policy.FederationMetadataPolicyDeserializer;

/**
 * Functionality to ease {@link ObjectMapper} configuration in tests.
 */
public class JacksonTestingSupport {

	/**
	 * Creates a new object mapper, just for payloads.
	 *
	 * @return object mapper for parsing JSONs
	 */
	@Nonnull
	public static ObjectMapper payloadObjectMapper() {
		final var jacksonModule = new SimpleModule();
		jacksonModule.addDeserializer(MetadataPolicy.class, new FederationMetadataPolicyDeserializer("scope"));
		jacksonModule.addDeserializer(JWKSet.class, new JWKSetDeserializer());
		jacksonModule.addDeserializer(Instant.class, new InstantDeserializer());

		final var jacksonResolver = new SimpleAbstractTypeResolver();
		// Payload fields declared as the Metadata interface can't be instantiated by Jackson
		// directly, so the resolver tells it to build MetadataImpl in their place.
		jacksonResolver.addMapping(Metadata.class, MetadataImpl.class);
		jacksonModule.setAbstractTypes(jacksonResolver);

		final var objectMapper = new ObjectMapper();
		objectMapper.registerModule(jacksonModule);
		return objectMapper;
	}
}
