package com.belrorel.entities.profiles;

import java.util.HashMap;

/**
 * A profile kept on the device with the states of its sub items (keyed by item) and the state of
 * its message. Stored as JSON in the profiles DB.
 */
public class ProfileMetaData {
    Profile profile;
    HashMap<String, ProfileStateItem> states;
    String messageState;

    public ProfileMetaData() {
    }

    public ProfileMetaData(Profile profile, HashMap<String, ProfileStateItem> states) {
        this.profile = profile;
        this.states = states;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public HashMap<String, ProfileStateItem> getStates() {
        return states;
    }

    public void setStates(HashMap<String, ProfileStateItem> states) {
        this.states = states;
    }

    public String getMessageState() {
        return messageState;
    }

    public void setMessageState(String messageState) {
        this.messageState = messageState;
    }
}
