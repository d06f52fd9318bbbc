/* Stand-in for the host's library: the context handed to metadata filters. */
package net.shibboleth.oidc.metadata.filter;

import org.opensaml.messaging.context.BaseContext;

/** Context handed to a metadata filter. */
public class MetadataFilterContext extends BaseContext {
}
