package com.belrorel.entities.ws;

/**
 * WebSocket payload signalling that an AI chat session has been created.
 * Carries the session ID, cache ID and current status of the chat.
 *
 * @see WSBrowserPayload
 */

public class WSBrowserPayloadAIChatCreated extends WSBrowserPayload{

    /**
     * The unique identifier for the AI chat session.
     */
    private String sessionID;

    /**
     * The cache ID of the chat.
     */
    private String cacheID;

    /**
     * The current status of the AI chat.
     */
    private String status;

    /**
     * Default constructor for WSBrowserPayloadAIChatCreated.
     * Creates a new instance that can be populated using the setter methods.
     */
    public WSBrowserPayloadAIChatCreated() {
    }

    /**
     * Constructor to create a new WSBrowserPayloadAIChatCreated instance with the specified session ID, cache ID, and status.
     *
     * @param sessionID The unique identifier for the AI chat session
     * @param cacheID The cache ID of the chat
     * @param status The current status of the chat
     */
    public  WSBrowserPayloadAIChatCreated (String sessionID, String cacheID, String status){
        this.sessionID = sessionID;
        this.cacheID = cacheID;
        this.status = status;
    }

    /**
     * Gets the AI chat session ID.
     *
     * @return The unique identifier for the AI chat session
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * Sets the AI chat session ID.
     *
     * @param sessionID The unique identifier for the AI chat session to set
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Gets the cache ID.
     *
     * @return The cache ID.
     */
    public String getCacheID() {
        return cacheID;
    }

    /**
     * Sets the cache ID.
     *
     * @param cacheID The cache ID to set.
     */
    public void setCacheID(String cacheID) {
        this.cacheID = cacheID;
    }

    /**
     * Gets the status of the chat.
     *
     * @return The current status of the chat.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the status of the chat.
     *
     * @param status The current status of the chat.
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
