/* Stand-in for the host's library: lets an action signal an event. */
package org.opensaml.profile.action;

import javax.annotation.Nonnull;

import org.opensaml.profile.context.EventContext;
import org.opensaml.profile.context.ProfileRequestContext;

/** Action helpers. */
public final class ActionSupport {

    /** Constructor. */
    private ActionSupport() {
    }

    /**
     * Signal an event in the request's {@link EventContext}.
     *
     * @param profileRequestContext the request
     * @param eventId the event
     */
    public static void buildEvent(@Nonnull final ProfileRequestContext profileRequestContext,
            @Nonnull final String eventId) {
        profileRequestContext.getSubcontext(EventContext.class, true).setEvent(eventId);
    }
}
