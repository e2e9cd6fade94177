/*
 * Records a "DTLS possibly blocked" diagnostic holding the time since the handshake began. The
 * static toJson builds JSON through JsonSerializer.serializeObject with a callback that writes
 * that single integer field. The instance toJson delegates to the static form.
 */
package fm.liveswitch;

import java.util.HashMap;

class DtlsPossiblyBlockedDetails extends DiagnosticDetails
{
    public DiagnosticDetailsType getDetailType(){
        return DiagnosticDetailsType.DtlsPossiblyBlocked;
    }

    public java.lang.String getInfo(){
        return "DTLS Possibly Blocked Details";
    }

    public int getTimeSinceHandshakeStartms(){
        return _timeSinceHandshakeStartms;
    }
    private int _timeSinceHandshakeStartms;

    public void setTimeSinceHandshakeStartms(int value){
        _timeSinceHandshakeStartms = value;
    }

    public static java.lang.String toJson(DtlsPossiblyBlockedDetails value) {
        return fm.liveswitch.JsonSerializer.serializeObject(value, new fm.liveswitch.IAction2<DtlsPossiblyBlockedDetails, HashMap<String, String>>() {
            @Override
            public void invoke(DtlsPossiblyBlockedDetails obj, HashMap<String, String> map) {
                // The JSON key ends in "StartMs" with a capital M, unlike the accessor name; the
                // int is wrapped in NullableInteger for serializeInteger.
                HashMapExtensions.set(HashMapExtensions.getItem(map), "timeSinceHandshakeStartMs", JsonSerializer.serializeInteger(new NullableInteger(value.getTimeSinceHandshakeStartms())));
            }
        });
    }

    public java.lang.String toJson(){
        return toJson(this);
    }

    public DtlsPossiblyBlockedDetails(){}
}
