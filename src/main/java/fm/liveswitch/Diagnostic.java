/*
 * Holds one diagnostic: message and severity strings plus either a plain description or a details
 * object. When no description is set, getDescription falls back to the details' info text, so an
 * object built from details alone still yields a description.
 */
package fm.liveswitch;

class Diagnostic {
    private String __description;
    public String getDescription() {
        // A set description always wins, and with neither a description nor details the result is
        // null.
        if (__description == null && getDetails() != null) {
            return getDetails().getInfo();
        } else {
            return __description;
        }
    }

    public void setDescription(String value) {
        __description = value;
    }

    private DiagnosticDetails _details;
    public DiagnosticDetails getDetails() {
        return _details;
    }

    public void setDetails(DiagnosticDetails value) {
        _details = value;
    }

    public Diagnostic(String description, String message, String severity) {
        setDescription(description);
        setMessage(message);
        setSeverity(severity);
    }

    public Diagnostic(DiagnosticDetails details, String message, String severity) {
        setDetails(details);
        setSeverity(severity);
        setMessage(message);
    }

    private String _message;
    public String getMessage() {
        return _message;
    }

    public void setMessage(String value) {
        _message = value;
    }

    private String _severity;
    public String getSeverity() {
        return _severity;
    }

    public void setSeverity(String value) {
        _severity = value;
    }

}
