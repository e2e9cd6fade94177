/*
 * Holds a request of any type together with the promise tied to its fulfillment, so the two travel
 * as one value; the constructor fills both through the setters, and either can be replaced later.
 */
package fm.liveswitch;

class RequestPromisePair<T> {
    private Promise<Object> _fulfillmentPromise;

    public Promise<Object> getFulfillmentPromise()
    {
        return _fulfillmentPromise;
    }

    private T _request;

    public T getRequest()
    {
        return _request;
    }

    public RequestPromisePair(T request, Promise<Object> fulfillmentPromise)
    {
        setRequest(request);
        setFulfillmentPromise(fulfillmentPromise);
    }

    public void setFulfillmentPromise(Promise<Object> fulfillmentPromise)
    {
        _fulfillmentPromise = fulfillmentPromise;
    }

    public void setRequest(T request)
    {
        _request = request;
    }
}
