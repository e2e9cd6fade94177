/*
 * Holds renegotiation requests for one connection in a queue and hands them one at a time to the
 * registered ready-to-renegotiate handlers. Each push enqueues a request and then tries to
 * dispatch. A dispatch happens only when the supplied predicate returns true, no renegotiation is
 * in progress and at least one handler is registered. After each dispatched request,
 * markRenegotiationComplete must be called to clear the in-progress flag and try the next one. The
 * connection reaching Connected, or signalling returning to Stable, also triggers a retry; destroy
 * unhooks from the connection and rejects what is still queued.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.List;

/*package-private*/ class RenegotiationManager {

    /**
     * Registered handlers. The composite delegate iterates over a copy of this list, so a handler
     * may add or remove handlers while being invoked.
     */
    private List<IAction2<Promise<Object>, ConnectionConfig>> __onReadyToRenegotiate = new ArrayList<IAction2<Promise<Object>, ConnectionConfig>>();
    /**
     * Composite that fans a call out to every handler in the list; it stays null while no handler
     * is registered, and tryPoppingCachedRequest then leaves requests queued.
     */
    private IAction2<Promise<Object>, ConnectionConfig> _onReadyToRenegotiate = null;

    private ManagedConcurrentQueue<RenegotiateRequest> __cachedRequests = new ManagedConcurrentQueue<RenegotiateRequest>();
    private Object __lock;
    /**
     * Set when a request is handed to the handlers and cleared only by markRenegotiationComplete,
     * so at most one request is outstanding at a time.
     */
    private volatile boolean __renegotiating;
    private Connection __internalConnection;

    private IFunction0<Boolean> _canRenegotiate;

    public RenegotiationManager(Object lock, Connection connection, IFunction0<Boolean> canRenegotiate) {
        __lock = lock;
        // destroy removes these subscriptions by passing freshly built delegates with the same id
        // strings, so the ids here and in destroy must stay identical.
        connection.addOnSignallingStateChange(new IActionDelegate1<Connection>() {
            public String getId() {
                return "fm.liveswitch.RenegotiationManager.processSignallingStateChanged";
            }
            public void invoke(Connection changedConnection) {
                processSignallingStateChanged(changedConnection);
            }
        });
        connection.addOnStateChange(new IActionDelegate1<Connection>() {
            public String getId() {
                return "fm.liveswitch.RenegotiationManager.processConnectionStateChanged";
            }
            public void invoke(Connection changedConnection) {
                processConnectionStateChanged(changedConnection);
            }
        });
        this.__internalConnection = connection;
        _canRenegotiate = canRenegotiate;
    }

    public void addOnReadyToRenegotiate(IAction2<Promise<Object>, ConnectionConfig> value) {
        if (value != null) {
            // The composite is built once, on the first non-null handler; later additions only
            // append to the list it reads.
            if (_onReadyToRenegotiate == null) {
                _onReadyToRenegotiate = new IAction2<Promise<Object>, ConnectionConfig>() {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    public void invoke(Promise<Object> promise, ConnectionConfig config) {
                        for (IAction2<Promise<Object>, ConnectionConfig> eventHandler : (List<IAction2<Promise<Object>, ConnectionConfig>>)(new ArrayList(__onReadyToRenegotiate))) {
                            eventHandler.invoke(promise, config);
                        }
                    }
                };
            }
            try {
                __onReadyToRenegotiate.add(value);
            }
            catch (Exception __e) {
                Log.error("Could not attach event listener.", __e);
            }
        }
    }

    public void destroy() {
        Connection connection = __internalConnection;
        if (connection != null) {
            connection.removeOnSignallingStateChange(new IActionDelegate1<Connection>() {
                public String getId() {
                    return "fm.liveswitch.RenegotiationManager.processSignallingStateChanged";
                }
                public void invoke(Connection changedConnection) {
                    processSignallingStateChanged(changedConnection);
                }
            });
            connection.removeOnStateChange(new IActionDelegate1<Connection>() {
                public String getId() {
                    return "fm.liveswitch.RenegotiationManager.processConnectionStateChanged";
                }
                public void invoke(Connection changedConnection) {
                    processConnectionStateChanged(changedConnection);
                }
            });
        }
        this.__internalConnection = null;
        _canRenegotiate = null;
        synchronized (__lock) {
            // Reject every request still waiting in the queue.
            Holder<RenegotiateRequest> pendingRequest = new Holder<RenegotiateRequest>(null);
            boolean cachedRequestExists = __cachedRequests.tryDequeue(pendingRequest);
            while (cachedRequestExists) {
                // Each waiting request's promise is rejected with a null cause, so callers
                // awaiting it are not left pending.
                pendingRequest.getValue().getFulfillmentPromise().reject(null);
                cachedRequestExists = __cachedRequests.tryDequeue(pendingRequest);
            }
        }
    }

    int getCachedRequestsCount() {
        return __cachedRequests.getCount();
    }

    /**
     * Call once per dispatched request; it clears the flag under the lock and immediately offers
     * the next queued request.
     */
    public void markRenegotiationComplete() {
        synchronized (__lock) {
            __renegotiating = false;
            tryPoppingCachedRequest();
        }
    }

    private void processConnectionStateChanged(Connection connection) {
        // Retries a dispatch that may have been blocked earlier, for example because the predicate
        // returned false.
        if (Global.equals(connection.getState(), ConnectionState.Connected)) {
            synchronized (__lock) {
                tryPoppingCachedRequest();
            }
        }
    }

    private void processSignallingStateChanged(Connection connection) {
        if (Global.equals(connection.getSignallingState(), SignallingState.Stable)) {
            synchronized (__lock) {
                tryPoppingCachedRequest();
            }
        }
    }

    /**
     * Example: two pushes with nothing in progress. The first is dequeued and dispatched, setting
     * the flag; the second stays queued until markRenegotiationComplete.
     */
    public void push(Promise<Object> fulfillmentPromise, ConnectionConfig config) {
        synchronized (__lock) {
            RenegotiateRequest cachedRequest = new RenegotiateRequest();
            cachedRequest.setFulfillmentPromise(fulfillmentPromise);
            cachedRequest.setRequestedConfig(config);
            __cachedRequests.enqueue(cachedRequest);
            tryPoppingCachedRequest();
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void removeOnReadyToRenegotiate(IAction2<Promise<Object>, ConnectionConfig> value) {
        // A delegate carrying an id is matched to the stored handler with the same id, so a newly
        // built equivalent delegate still removes the registered one; other values are removed by
        // plain list removal.
        if (value instanceof IActionDelegate2) {
            IAction2<Promise<Object>, ConnectionConfig> tempValue = null;
            tempValue = Global.findIActionDelegate2WithId(__onReadyToRenegotiate, ((IActionDelegate2)value).getId());
            if (tempValue != null) {
                value = tempValue;
            }
        }
        try {
            __onReadyToRenegotiate.remove(value);
        }
        catch (Exception __e) {
        }
        // Dropping the composite when the list empties stops dispatching, so later requests wait
        // in the queue.
        if (__onReadyToRenegotiate.size() == 0) {
            _onReadyToRenegotiate = null;
        }
    }

    /**
     * Callers hold __lock. Requests leave the queue strictly in FIFO order and only one at a time.
     */
    private void tryPoppingCachedRequest() {
        if (_canRenegotiate.invoke()) {
            if (!__renegotiating) {
                IAction2<Promise<Object>, ConnectionConfig> onReadyToRenegotiate = _onReadyToRenegotiate;
                Holder<RenegotiateRequest> pendingRequest = new Holder<RenegotiateRequest>(null);
                // Because of short-circuit evaluation, no request is dequeued when no handler
                // exists, so it is kept rather than lost.
                boolean cachedRequestExists = onReadyToRenegotiate != null && __cachedRequests.tryDequeue(pendingRequest);
                if (cachedRequestExists) {
                    if (onReadyToRenegotiate != null) {
                        // The flag is set before invoking, so a push made on the same thread from
                        // inside a handler re-enters the lock but cannot start a second dispatch.
                        __renegotiating = true;
                        onReadyToRenegotiate.invoke(pendingRequest.getValue().getFulfillmentPromise(), pendingRequest.getValue().getRequestedConfig());
                    }
                }
            }
        }
    }
}
