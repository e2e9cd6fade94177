/*
 * Base for diagnostic details: each subclass reports its kind, readable info and JSON form.
 */
package fm.liveswitch;

abstract class DiagnosticDetails {
    protected DiagnosticDetails() {
    }

    public abstract DiagnosticDetailsType getDetailType();

    public abstract String getInfo();

    public abstract String toJson();
}
