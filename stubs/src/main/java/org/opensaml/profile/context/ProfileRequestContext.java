/* Stand-in for the host's library: the root context of one profile request. */
package org.opensaml.profile.context;

import javax.annotation.Nullable;

import org.opensaml.messaging.context.BaseContext;
import org.opensaml.messaging.context.MessageContext;

/** Root context of a request: holds the inbound message context and the contexts the actions add. */
public class ProfileRequestContext extends BaseContext {

    /** Inbound message context. */
    @Nullable private MessageContext inboundMessageContext;

    /**
     * Get the inbound message context.
     *
     * @return the context or null
     */
    @Nullable public MessageContext getInboundMessageContext() {
        return inboundMessageContext;
    }

    /**
     * Set the inbound message context.
     *
     * @param context the context
     */
    public void setInboundMessageContext(@Nullable final MessageContext context) {
        inboundMessageContext = context;
    }
}
