/* Stand-in for the host's library: the context of one message. */
package org.opensaml.messaging.context;

import javax.annotation.Nullable;

/** Holds a message and the contexts about it. */
public class MessageContext extends BaseContext {

    /** The message. */
    @Nullable private Object message;

    /**
     * Get the message.
     *
     * @return the message
     */
    @Nullable public Object getMessage() {
        return message;
    }

    /**
     * Set the message.
     *
     * @param msg the message
     */
    public void setMessage(@Nullable final Object msg) {
        message = msg;
    }
}
