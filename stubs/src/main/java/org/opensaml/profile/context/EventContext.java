/* Stand-in for the host's library: the event that an action signals to the flow. */
package org.opensaml.profile.context;

import javax.annotation.Nullable;

import org.opensaml.messaging.context.BaseContext;

/** Holds the event of the last action that signalled one. */
public class EventContext extends BaseContext {

    /** The event. */
    @Nullable private String event;

    /**
     * Get the event.
     *
     * @return the event or null
     */
    @Nullable public String getEvent() {
        return event;
    }

    /**
     * Set the event.
     *
     * @param eventId the event
     */
    public void setEvent(@Nullable final String eventId) {
        event = eventId;
    }
}
