/* Stand-in for the host's library: the events that actions share. */
package org.opensaml.profile.action;

/** Shared event IDs. */
public final class EventIds {

    /** The action went on normally. */
    public static final String PROCEED_EVENT_ID = "proceed";

    /** The message context lacks what the action needs. */
    public static final String INVALID_MSG_CTX = "InvalidMessageContext";

    /** The profile request context lacks what the action needs. */
    public static final String INVALID_PROFILE_CTX = "InvalidProfileContext";

    /** Constructor. */
    private EventIds() {
    }
}
