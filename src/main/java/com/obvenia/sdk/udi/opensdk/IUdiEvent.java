/*
 * Gives the server event URL that an event class subscribes to.
 */
package com.obvenia.sdk.udi.opensdk;

public interface IUdiEvent {
    String getUrl();
}
