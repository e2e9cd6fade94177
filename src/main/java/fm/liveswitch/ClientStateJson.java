/*
 * Collects a client's state transitions and diagnostic messages in growing lists alongside client
 * and external ids. Transitions are exposed as a fresh array on every read, while diagnostics
 * reach getDiagnostics only after completeDiagnostics copies the accumulated messages into the
 * array field; messages added later stay hidden until it is called again.
 */
package fm.liveswitch;

import java.util.ArrayList;

class ClientStateJson {
    public void addDiagnostic(String text) {
        diagnosticMessages.add(text);
    }

    public void addStateTransition(ClientStateTransition item) {
        stateTransitions.add(item);
    }

    private String _clientId;
    private String[] _diagnostics;
    private String _externalId;
    private ArrayList<ClientStateTransition> stateTransitions;
    private ArrayList<String> diagnosticMessages;

    public ClientStateJson() {
        this.stateTransitions = new ArrayList<ClientStateTransition>();
        this.diagnosticMessages = new ArrayList<String>();
    }

    /**
     * Call after the last addDiagnostic; before the first call getDiagnostics returns null, and a
     * setDiagnostics value is overwritten here.
     */
    public void completeDiagnostics() {
        setDiagnostics(this.diagnosticMessages.toArray(new String[0]));
    }

    public String getClientId() {
        return _clientId;
    }

    public String[] getDiagnostics() {
        return _diagnostics;
    }

    public String getExternalId() {
        return _externalId;
    }

    public ClientStateTransition[] getStateTransitions() {
        return this.stateTransitions.toArray(new ClientStateTransition[0]);
    }

    public void setClientId(String value) {
        _clientId = value;
    }

    public void setDiagnostics(String[] value) {
        _diagnostics = value;
    }

    public void setExternalId(String value) {
        _externalId = value;
    }
}
