/* Stand-in for the host's library: gives the inbound message context of a request. */
package org.opensaml.profile.context.navigate;

import java.util.function.Function;

import javax.annotation.Nullable;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;

/** Gives the inbound message context of a profile request context. */
public class InboundMessageContextLookup implements Function<ProfileRequestContext, MessageContext> {

    @Override
    @Nullable public MessageContext apply(@Nullable final ProfileRequestContext input) {
        return input == null ? null : input.getInboundMessageContext();
    }
}
