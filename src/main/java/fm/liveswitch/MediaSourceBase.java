/*
 * Base for media sources that start and stop asynchronously, carrying an ID generated once per
 * instance, an optional tag and external ID, and a log context stamped with that ID and tag.
 */
package fm.liveswitch;

public abstract class MediaSourceBase extends Dynamic {
    private java.lang.String _externalId;

    public java.lang.String getExternalId() {
        return _externalId;
    }

    private java.lang.String __id = fm.liveswitch.Utility.generateId();

    /**
     * Gets the ID.
     */
    public java.lang.String getId() {
        return __id;
    }

    private fm.liveswitch.LogContext __logContext;

    /**
     * Gets the log context.
     */
    protected fm.liveswitch.LogContext getLogContext() {
        // Built only on first use, so a tag set after this call is not reflected until
        // updateLogContext runs.
        if (__logContext == null) {
            var logContext = new fm.liveswitch.LogContext();
            logContext.setMediaSourceId(getId());
            logContext.setLabel(getTag());
            __logContext = logContext;
        }
        return __logContext;
    }

    private java.lang.String _tag;
    public java.lang.String getTag() {
        return _tag;
    }

    protected MediaSourceBase() {
    }

    public void setExternalId(java.lang.String value) {
        _externalId = value;
    }

    public void setTag(java.lang.String value) {
        _tag = value;
    }

    void updateLogContext(fm.liveswitch.LogContext logContext) {
        // A null argument yields a fresh context; in both cases the current ID and tag are stamped
        // over whatever the given context held.
        if (logContext != null) {
            __logContext = logContext.clone();
        }
        else {
            __logContext = new fm.liveswitch.LogContext();
        }
        __logContext.setMediaSourceId(this.getId());
        __logContext.setLabel(this.getTag());
    }

    public abstract Future<Object> start();

    public abstract Future<Object> stop();
}
