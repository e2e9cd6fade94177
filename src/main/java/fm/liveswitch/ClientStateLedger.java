/*
 * Keeps a timestamped history of one client's state changes and renders it as a JSON report. The
 * constructor seeds the history and each recordClientState call appends a record in call order.
 * toString walks that list in order and derives, from the stopwatch milliseconds, the time since
 * the previous record and a running total. It adds a diagnostic when no Registered record appears,
 * then serializes everything through nested property callbacks.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.HashMap;

public class ClientStateLedger {

    public ClientStateLedger(String clientId, String externalId) {
        __clientId = clientId;
        __externalId = externalId;

        // Every ledger starts with a New record, so the first reported transition is New with zero
        // incremental and zero elapsed time.
        recordClientState(ClientState.New);
    }

    public void recordClientState(ClientState state) {
        // Create a state record object.
        ClientStateRecord record = new ClientStateRecord();
        record.setState(state);
        // The wall-clock date only feeds the ISO 8601 timestamp in the report, while durations
        // come solely from the stopwatch value set next.
        record.setDateTime(DateExtensions.getUtcNow());
        record.setTimeStamp(ManagedStopwatch.getTimestampMillis());

        // Add this state record to our list of state records.
        __states.add(record);
    }

    @Override
    public String toString() {
        // Iterates a snapshot array rather than the live list.
        ClientStateRecord[] states = __states.toArray(new ClientStateRecord[0]);
        if (ArrayExtensions.getLength(states) == 0)
            return "{}";

        // Convert this object to the json object representation.
        ClientStateJson json = new ClientStateJson();
        json.setClientId(__clientId);
        // A null external id is reported as "N/A" instead of being left out.
        json.setExternalId(__externalId != null ? __externalId : "N/A");
        long elapsedTime = 0;
        long incrementalTime = 0;
        boolean wasRegistered = false;
        // Example: records stamped at 1000, 1250 and 1900 ms yield incremental times 0, 250, 650
        // and total elapsed times 0, 250, 900.
        for (int index = 0; index < ArrayExtensions.getLength(states); index++) {
            ClientStateRecord state = states[index];
            if (index > 0) {
                ClientStateRecord previousRecord = states[index - 1];
                incrementalTime = state.getTimeStamp() - previousRecord.getTimeStamp();
                elapsedTime = elapsedTime + incrementalTime;
            }
            else {
                incrementalTime = 0;
            }

            // A Registered record anywhere in the history suppresses the diagnostic, even if later
            // records show the client unregistering.
            if (Global.equals(state.getState(), ClientState.Registered))
                wasRegistered = true;

            ClientStateTransition transition = new ClientStateTransition();
            transition.setState(state.getClientStateString());
            transition.setTimestamp(Iso8601Timestamp.dateTimeToIso8601(state.getDateTime()));
            transition.setIncrementalTime(incrementalTime);
            transition.setTotalElapsedTime(elapsedTime);
            json.addStateTransition(transition);
        }
      
        // Add diagnostics data.
        if (!wasRegistered)
          json.addDiagnostic("Client never registered. No connections could ever be established.");
        
        // Complete the diagnostics data.
        json.completeDiagnostics();
        
        // The callback fills the property map with values that are already JSON-encoded, keyed by
        // output field name; each transition is serialized to its own JSON string and the strings
        // are inserted as a raw array.
        return JsonSerializer.serializeObject(json, new IAction2<ClientStateJson, HashMap<String, String>>() {
            public void invoke(ClientStateJson item, HashMap<String, String> properties) {
                HashMapExtensions.set(HashMapExtensions.getItem(properties), "clientId", JsonSerializer.serializeString(item.getClientId()));
                HashMapExtensions.set(HashMapExtensions.getItem(properties), "externalId", JsonSerializer.serializeString(item.getExternalId()));
                ArrayList<String> stateTransitions = new ArrayList<String>();
                for (ClientStateTransition stateTransition : item.getStateTransitions()) {
                    stateTransitions.add(JsonSerializer.serializeObject(stateTransition, new IAction2<ClientStateTransition, HashMap<String, String>>() {
                        public void invoke(ClientStateTransition item2, HashMap<String, String> properties2) {
                            HashMapExtensions.set(HashMapExtensions.getItem(properties2), "state", JsonSerializer.serializeString(item2.getState()));
                            HashMapExtensions.set(HashMapExtensions.getItem(properties2), "timestamp", JsonSerializer.serializeString(item2.getTimestamp()));
                            HashMapExtensions.set(HashMapExtensions.getItem(properties2), "incrementalTime", JsonSerializer.serializeLong(new NullableLong(item2.getIncrementalTime())));
                            HashMapExtensions.set(HashMapExtensions.getItem(properties2), "totalElapsedTime", JsonSerializer.serializeLong(new NullableLong(item2.getTotalElapsedTime())));
                        }
                    }));
                }
                // The stateTransitions key is written only when at least one transition exists,
                // and diagnostics only when the array is non-null and non-empty.
                if (ArrayListExtensions.getCount(stateTransitions) > 0)
                    HashMapExtensions.set(HashMapExtensions.getItem(properties), "stateTransitions", JsonSerializer.serializeRawArray(stateTransitions.toArray(new String[0])));
                if ((item.getDiagnostics() != null) && (ArrayExtensions.getLength(item.getDiagnostics()) > 0))
                  HashMapExtensions.set(HashMapExtensions.getItem(properties), "diagnostics", JsonSerializer.serializeStringArray(item.getDiagnostics()));
            }
        });
    }

    private String __clientId;
    private String __externalId;
    /**
     * List order is the order of recordClientState calls, which toString treats as chronological
     * when subtracting consecutive timestamps.
     */
    private ArrayList<ClientStateRecord> __states = new ArrayList<ClientStateRecord>();
}
