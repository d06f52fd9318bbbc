/* Stand-in for the host's library: a step of a profile flow, run on a request context. */
package net.shibboleth.idp.profile;

import javax.annotation.Nonnull;

import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;

import org.opensaml.profile.context.ProfileRequestContext;

/** A flow action: {@link #doExecute} runs when {@link #doPreExecute} allows it. */
public abstract class AbstractProfileAction extends AbstractIdentifiableInitializableComponent {

    /**
     * Run the action on a request.
     *
     * @param profileRequestContext the request
     */
    public void execute(@Nonnull final ProfileRequestContext profileRequestContext) {
        checkComponentActive();
        if (doPreExecute(profileRequestContext)) {
            doExecute(profileRequestContext);
        }
    }

    /**
     * Checks made before the action runs.
     *
     * @param profileRequestContext the request
     * @return whether the action runs
     */
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        return true;
    }

    /**
     * The action's work.
     *
     * @param profileRequestContext the request
     */
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
    }

    /**
     * Prefix of the action's log lines.
     *
     * @return the prefix
     */
    @Nonnull protected String getLogPrefix() {
        return "Profile Action " + getClass().getSimpleName() + ":";
    }
}
