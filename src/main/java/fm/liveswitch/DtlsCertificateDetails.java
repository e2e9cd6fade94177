/*
 * Records diagnostic details about a DTLS certificate: its text, an ASN.1 string and whether it
 * was generated. The fixed detail type and info text identify this kind of diagnostic. The static
 * toJson passes JsonSerializer.serializeObject a callback that fills the map with three keys. The
 * instance toJson delegates to that static form.
 */
package fm.liveswitch;

import java.util.HashMap;

class DtlsCertificateDetails extends DiagnosticDetails
{
    public String getAsn1(){
        return _asn1;
    }
    private String _asn1;

    public java.lang.String getCertificate(){
        return _certificate;
    }
    private java.lang.String _certificate;

    /**
     * Always reports DtlsCertificate, whatever the field values, so consumers can pick the right
     * detail kind.
     */
    public DiagnosticDetailsType getDetailType(){
        return DiagnosticDetailsType.DtlsCertificate;
    }

    public boolean getGenerated(){
        return _generated;
    }
    private boolean _generated;

    public java.lang.String getInfo(){
        return "DTLS Certificate Details";
    }

    public void setAsn1(String value){
        _asn1 = value;
    }

    public void setCertificate(java.lang.String value){
        _certificate = value;
    }

    public void setGenerated(boolean value){
        _generated = value;
    }

    public static java.lang.String toJson(DtlsCertificateDetails value) {
        return fm.liveswitch.JsonSerializer.serializeObject(value, new fm.liveswitch.IAction2<DtlsCertificateDetails, HashMap<String, String>>() {
            @Override
            public void invoke(DtlsCertificateDetails obj, HashMap<String, String> map) {
                // Writes the keys "generated", "certificate" and "asn1" in that order; the
                // primitive boolean is wrapped in NullableBoolean to match serializeBoolean's
                // parameter.
                HashMapExtensions.set(HashMapExtensions.getItem(map), "generated", JsonSerializer.serializeBoolean(new NullableBoolean(value.getGenerated())));
                HashMapExtensions.set(HashMapExtensions.getItem(map), "certificate", JsonSerializer.serializeString(value.getCertificate()));
                HashMapExtensions.set(HashMapExtensions.getItem(map), "asn1", JsonSerializer.serializeString(value.getAsn1()));
            }
        });
    }

    /**
     * Same output as calling the static toJson with this instance.
     */
    public java.lang.String toJson(){
        return toJson(this);
    }

    public DtlsCertificateDetails(){}
}
