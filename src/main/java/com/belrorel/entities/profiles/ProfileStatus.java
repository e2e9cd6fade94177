/*
 * Pairs a list of SingleProfileState entries with a string property map. Equality and hashing look
 * only at the state list, so two statuses that differ only in properties compare equal and hash
 * the same. toString prints the list under the label nonActiveProfiles.
 */
package com.belrorel.entities.profiles;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

public class ProfileStatus {
    List<SingleProfileState> profileStates;
    HashMap<String, String> properties;

    public List<SingleProfileState> getProfileStates() {
        return profileStates;
    }

    public void setProfileStates(List<SingleProfileState> nonActiveProfiles) {
        this.profileStates = nonActiveProfiles;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Creates the map on first use, so properties stays null until a value is added or set. An
     * existing key is overwritten.
     */
    @JsonIgnore
    public void addProperty(String key, String value) {
        if(this.properties == null) {
            this.properties = new HashMap<>();
        }

        this.properties.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProfileStatus that = (ProfileStatus) o;
        // isEqualList compares element by element in order, so the same states in a different
        // order are unequal. Two null lists are equal, while one null list and one non-null list
        // are not.
        return ListUtils.isEqualList(profileStates, that.profileStates);
    }

    @Override
    public int hashCode() {
        // Uses only profileStates, which keeps it consistent with equals. List.hashCode depends on
        // element order, just as the comparison does.
        return Objects.hash(profileStates);
    }

    @Override
    public String toString() {
        return "ProfileStatus{" +
                "properties=" + properties +
                ", nonActiveProfiles=" + profileStates +
                '}';
    }
}
