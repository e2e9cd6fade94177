/*
 * Declares the two client callbacks, leave and register, that every concrete lifecycle observer
 * must implement.
 */
package fm.liveswitch;

abstract class ClientLifecycleObserverBase {
    protected ClientLifecycleObserverBase() {
    }

    public abstract void onLeave(Client client);

    public abstract void onRegister(Client client);
}
