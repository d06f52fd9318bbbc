/* Stand-in for the host's library: string helpers. */
package net.shibboleth.shared.primitive;

import javax.annotation.Nullable;

/** String helpers. */
public final class StringSupport {

    /** Constructor. */
    private StringSupport() {
    }

    /**
     * Trims a string, giving null for null or an empty result.
     *
     * @param value the string
     * @return the trimmed string or null
     */
    @Nullable public static String trimOrNull(@Nullable final String value) {
        final String trimmed = value == null ? null : value.trim();
        return trimmed == null || trimmed.isEmpty() ? null : trimmed;
    }
}
