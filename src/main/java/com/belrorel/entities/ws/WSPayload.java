package com.belrorel.entities.ws;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base class for all WebSocket payloads exchanged between browser clients, devices, and servers.
 * This class serves as the root in the payload class hierarchy, enabling JSON polymorphic
 * deserialization through Jackson's type information mechanism.
 *
 * <p>This class is annotated with {@link JsonTypeInfo} to include a "@class" property in
 * serialized JSON, which allows Jackson to determine the correct subclass during deserialization.</p>
 *
 * <p>Subclasses represent specific message types, for example:
 * <ul>
 *   <li>{@link WSBrowserPayload} - Browser-related messages</li>
 *   <li>{@link WSDevicePayload} - Device-related messages</li>
 *   <li>{@link WSPayloadGroupMonitorDataResponse} - Group monitoring data</li>
 * </ul>
 * </p>
 *
 * <p>The use of JsonTypeInfo with the CLASS identifier type ensures that each payload
 * will include the fully qualified class name as a "@class" property in the JSON,
 * allowing for proper reconstruction of the object tree.</p>
 *
 */

@JsonTypeInfo(
        include= JsonTypeInfo.As.PROPERTY,
        property="@class",
        use=JsonTypeInfo.Id.CLASS
)
public class WSPayload {
}
