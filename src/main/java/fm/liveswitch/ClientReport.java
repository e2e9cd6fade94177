/*
 * Carries a client id and four message counters (messages and message bytes, sent and received) on
 * top of the base report, and converts them to and from JSON. Writing goes through toJson, which
 * hands serializeProperties to JsonSerializer; the base class writes its fields first, then only
 * the id when non-null and only counters that hold a value are added. Reading mirrors this:
 * fromJson builds an empty instance and routes each property name and raw text to
 * deserializeProperties, which also lets the base class go first. The array forms wrap the
 * single-object methods.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.HashMap;

public class ClientReport extends Report {
    private String _id;
    private NullableLong _messageBytesReceived;
    private NullableLong _messageBytesSent;
    private NullableLong _messagesReceived;
    private NullableLong _messagesSent;

    /**
     * Called once per JSON property; the base class sees every property first, and names not
     * matched below fall through with no effect in this class.
     */
    protected void deserializeProperties(String propertyName, String text) {
        super.deserializeProperties(propertyName, text);
        // A null name can match none of the keys, so it skips the chain once the base class has
        // had its turn.
        if (propertyName != null) {
            if (Global.equals(propertyName, "id")) {
                setId(JsonSerializer.deserializeString(text));
            } else if (Global.equals(propertyName, "messagesSent")) {
                setMessagesSent(JsonSerializer.deserializeLong(text));
            } else if (Global.equals(propertyName, "messageBytesSent")) {
                setMessageBytesSent(JsonSerializer.deserializeLong(text));
            } else if (Global.equals(propertyName, "messagesReceived")) {
                setMessagesReceived(JsonSerializer.deserializeLong(text));
            } else if (Global.equals(propertyName, "messageBytesReceived")) {
                setMessageBytesReceived(JsonSerializer.deserializeLong(text));
            }
        }
    }

    public static ClientReport fromJson(String text) {
        // The factory gives the serializer a fresh report with every counter unset, and the
        // callback fills it one property at a time.
        return JsonSerializer.deserializeObject(text, new IFunction0<ClientReport>() {
            public ClientReport invoke() {
                return new ClientReport();
            }
        }, new IAction3<ClientReport, String, String>() {
            public void invoke(ClientReport obj, String propertyName, String text) {
                obj.deserializeProperties(propertyName, text);
            }
        });
    }

    public static ClientReport[] fromJsonArray(String text) {
        ArrayList<ClientReport> items = JsonSerializer.deserializeObjectArray(text, new IFunctionDelegate1<String, ClientReport>() {
            public ClientReport invoke(String text) {
                return ClientReport.fromJson(text);
            }

            public String getId() {
                return "fm.liveswitch.ClientReport.fromJson";
            }
        });
        // A null result from the array parser is passed on as null rather than an empty array, so
        // callers must handle both.
        if (items == null) {
            return null;
        }
        return items.toArray(new ClientReport[0]);
    }

    /**
     * Each counter starts as an empty NullableLong instead of null, which lets serializeProperties
     * call getHasValue directly; a counter never set is therefore left out of the JSON.
     */
    public ClientReport() {
        _messageBytesReceived = new NullableLong();
        _messageBytesSent = new NullableLong();
        _messagesReceived = new NullableLong();
        _messagesSent = new NullableLong();
    }

    public String getId() {
        return _id;
    }

    public NullableLong getMessageBytesReceived() {
        return _messageBytesReceived;
    }

    public NullableLong getMessageBytesSent() {
        return _messageBytesSent;
    }

    public NullableLong getMessagesReceived() {
        return _messagesReceived;
    }

    public NullableLong getMessagesSent() {
        return _messagesSent;
    }

    /**
     * Compares the id and all four counters by value and no base-class fields, so two reports with
     * id "a" and messagesSent 5, other counters equal, are equivalent whatever Report data they
     * carry; a null argument gives false.
     */
    boolean isEquivalent(ClientReport clientReport) {
        if (clientReport == null || !Global.equals(getId(), clientReport.getId()) || !Utility.nullableLongEquals(getMessagesSent(), clientReport.getMessagesSent()) || !Utility.nullableLongEquals(getMessageBytesSent(), clientReport.getMessageBytesSent()) || !Utility.nullableLongEquals(getMessagesReceived(), clientReport.getMessagesReceived())) {
            return false;
        }
        return Utility.nullableLongEquals(getMessageBytesReceived(), clientReport.getMessageBytesReceived());
    }

    /**
     * Uses the same property names that deserializeProperties reads, so a report written here
     * parses back to the same id and counters.
     */
    protected void serializeProperties(HashMap<String, String> properties) {
        super.serializeProperties(properties);
        // Absent values are omitted rather than written as JSON null: the id needs to be non-null
        // and each counter needs getHasValue to be true.
        if (getId() != null) {
            HashMapExtensions.set(HashMapExtensions.getItem(properties), "id", JsonSerializer.serializeString(getId()));
        }
        if (getMessagesSent().getHasValue()) {
            HashMapExtensions.set(HashMapExtensions.getItem(properties), "messagesSent", JsonSerializer.serializeLong(getMessagesSent()));
        }
        if (getMessageBytesSent().getHasValue()) {
            HashMapExtensions.set(HashMapExtensions.getItem(properties), "messageBytesSent", JsonSerializer.serializeLong(getMessageBytesSent()));
        }
        if (getMessagesReceived().getHasValue()) {
            HashMapExtensions.set(HashMapExtensions.getItem(properties), "messagesReceived", JsonSerializer.serializeLong(getMessagesReceived()));
        }
        if (getMessageBytesReceived().getHasValue()) {
            HashMapExtensions.set(HashMapExtensions.getItem(properties), "messageBytesReceived", JsonSerializer.serializeLong(getMessageBytesReceived()));
        }
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setMessageBytesReceived(NullableLong messageBytesReceived) {
        this._messageBytesReceived = messageBytesReceived;
    }

    public void setMessageBytesSent(NullableLong messageBytesSent) {
        this._messageBytesSent = messageBytesSent;
    }

    public void setMessagesReceived(NullableLong messagesReceived) {
        this._messagesReceived = messagesReceived;
    }

    public void setMessagesSent(NullableLong messagesSent) {
        this._messagesSent = messagesSent;
    }

    /**
     * JsonSerializer calls serializeProperties on the given object to build the property map it
     * turns into text.
     */
    public static String toJson(ClientReport object) {
        return JsonSerializer.serializeObject(object, new IAction2<ClientReport, HashMap<String, String>>() {
            public void invoke(ClientReport obj, HashMap<String, String> properties) {
                obj.serializeProperties(properties);
            }
        });
    }

    public String toJson() {
        return toJson(this);
    }

    /**
     * Each element goes through the static toJson, so its output matches the single-object form.
     */
    public static String toJsonArray(ClientReport[] objects) {
        return JsonSerializer.serializeObjectArray(objects, new IFunctionDelegate1<ClientReport, String>() {
            public String invoke(ClientReport text) {
                return ClientReport.toJson(text);
            }

            public String getId() {
                return "fm.liveswitch.ClientReport.toJson";
            }
        });
    }
}
