/*
 * Concrete client lifecycle observer whose leave and register callbacks accept a client and do
 * nothing.
 */
package fm.liveswitch;

class ClientLifecycleObserver extends ClientLifecycleObserverBase {
    public ClientLifecycleObserver() {
    }

    public void onLeave(Client client) {
    }

    public void onRegister(Client client) {
    }
}
