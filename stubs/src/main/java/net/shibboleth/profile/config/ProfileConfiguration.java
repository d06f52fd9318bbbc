/* Stand-in for the host's library: the configuration of a profile for a relying party. */
package net.shibboleth.profile.config;

/** Marker of a profile configuration. */
public interface ProfileConfiguration {
}
