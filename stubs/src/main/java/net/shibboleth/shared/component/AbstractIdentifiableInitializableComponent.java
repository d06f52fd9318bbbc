/* Stand-in for the host's library: a component with an ID that is set up once, then used. */
package net.shibboleth.shared.component;

import javax.annotation.Nullable;

/** Base of the components that are configured through setters, initialized once, then used. */
public abstract class AbstractIdentifiableInitializableComponent {

    /** Component ID. */
    @Nullable private String id;

    /** Whether {@link #initialize()} has run. */
    private boolean initialized;

    /**
     * Set the component ID.
     *
     * @param componentId the ID
     */
    public void setId(@Nullable final String componentId) {
        checkSetterPreconditions();
        id = componentId;
    }

    /**
     * Initialize the component once.
     *
     * @throws ComponentInitializationException if a collaborator is missing
     */
    public final void initialize() throws ComponentInitializationException {
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    /**
     * Checks made at initialization. Subclasses call this first.
     *
     * @throws ComponentInitializationException if a collaborator is missing
     */
    protected void doInitialize() throws ComponentInitializationException {
    }

    /** Refuses a setter call once the component has been initialized. */
    protected void checkSetterPreconditions() {
        if (initialized) {
            throw new IllegalStateException("Component " + id + " has already been initialized");
        }
    }

    /** Refuses use of a component that has not been initialized. */
    protected void checkComponentActive() {
        if (!initialized) {
            throw new UninitializedComponentException("Component " + id + " has not been initialized");
        }
    }
}
