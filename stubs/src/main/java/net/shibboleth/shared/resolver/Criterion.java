/* Stand-in for the host's library: one criterion of a lookup. */
package net.shibboleth.shared.resolver;

/** Marker of a lookup criterion. */
public interface Criterion {
}
