/*
 * Reads validation results that are stored as custom fields in the OIDC metadata of a Nimbus
 * client information object, under the three keys defined here. Each static parser looks up one
 * key, checks the runtime type of the stored value and converts it to a typed Java value. It
 * returns null when the field is absent or has an unexpected type. The trust anchor parser is the
 * one used by TrustAnchorIdLookupFunction.
 */
package net.shibboleth.oidfed.support;

import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NotEmpty;

/**
 * Has only static members, so callers never need an instance.
 */
public class ClientInformationExtensionSupport {

    /**
     * Custom field key whose value is expected to be a String naming the validated trust anchor.
     */
    @Nonnull
    @NotEmpty
    public static final String KEY_VALIDATED_TRUST_ANCHOR = "oidfed_validated_trust_anchor";

    /**
     * Custom field key for the validated trust chain, expected to be a List of Strings.
     */
    @Nonnull
    @NotEmpty
    public static final String KEY_VALIDATED_TRUST_CHAIN = "oidfed_validated_trust_chain";

    /**
     * Custom field key for validated trust mark IDs, expected to be a Map from String keys to
     * Lists.
     */
    @Nonnull
    @NotEmpty
    public static final String KEY_VALIDATED_TRUST_MARK_IDS = "oidfed_validated_trust_mark_ids";

    @Nullable
    public static String parseValidatedTrustAnchor(
            @Nonnull final OIDCClientInformation clientInformation) {
        // Any value that is not a String, such as a number or a JSON object, is filtered out, so
        // the result is either the stored string or null.
        return Optional.ofNullable(clientInformation
                        .getOIDCMetadata()
                        .getCustomField(KEY_VALIDATED_TRUST_ANCHOR))
                .filter(val -> val instanceof String)
                .map(Object::toString)
                .orElse(null);
    }

    @Nullable
    public static List<String> parseValidatedTrustChain(
            @Nonnull final OIDCClientInformation clientInformation) {
        // A value that is not a List gives null. Otherwise each element is cast to String, and
        // Stream.toList builds an unmodifiable result.
        return Optional.ofNullable(clientInformation
                        .getOIDCMetadata()
                        .getCustomField(KEY_VALIDATED_TRUST_CHAIN))
                .filter(val -> val instanceof List)
                .map(val -> (List<?>)val)
                .map(list -> list.stream().map(val -> (String)val).toList())
                .orElse(null);
    }

    @Nullable
    public static Map<String, List<String>> parseValidatedTrustMarkIds(
            @Nonnull final OIDCClientInformation clientInformation) {
        // Entries whose key is not a String or whose value is not a List are dropped. In each kept
        // list, null elements are removed and the rest are turned into strings. For example, {"a":
        // ["x", null, 5], "b": "y"} becomes {"a": ["x", "5"]}. Keys come from one Map and are
        // already Strings, so Collectors.toMap sees no duplicate keys.
        return Optional.ofNullable(clientInformation
                        .getOIDCMetadata()
                        .getCustomField(KEY_VALIDATED_TRUST_MARK_IDS))
                .filter(val -> val instanceof Map)
                .map(val -> (Map<?, ?>)val)
                .map(map -> map.entrySet().stream()
                        .filter(entry -> entry.getKey() instanceof String)
                        .filter(entry -> entry.getValue() instanceof List)
                        .collect(
                                Collectors.toMap(
                                        entry -> entry.getKey().toString(),
                                        entry -> ((List<?>) entry.getValue()).stream()
                                                .filter(Objects::nonNull)
                                                .map(Objects::toString)
                                                .toList()
                                ))
                )
                .orElse(null);
    }
}
