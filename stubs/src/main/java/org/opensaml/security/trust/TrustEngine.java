/* Stand-in for the host's library: decides whether a token is trusted. */
package org.opensaml.security.trust;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.resolver.CriteriaSet;

import org.opensaml.security.SecurityException;

/**
 * Evaluates a token against trusted material named by criteria.
 *
 * @param <TokenType> type of the token
 */
public interface TrustEngine<TokenType> {

    /**
     * Whether the token is trusted.
     *
     * @param token the token
     * @param trustBasisCriteria criteria naming the trusted material
     * @return whether the token is trusted
     * @throws SecurityException if the check cannot be made
     */
    boolean validate(@Nonnull TokenType token, @Nullable CriteriaSet trustBasisCriteria) throws SecurityException;
}
