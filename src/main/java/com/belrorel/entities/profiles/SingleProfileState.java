/*
 * Plain value object for one profile's reported state: three strings, three flags and a batch
 * number, each with a getter and setter, plus equals, hashCode and toString built from all seven
 * fields.
 */
package com.belrorel.entities.profiles;

import java.util.Objects;

/**
 * State of one profile as reported to the server. Compared by value, so ProfileStatus can tell
 * whether anything changed since the last report.
 */
public class SingleProfileState {
    String id;
    String name;
    String status;
    /**
     * Primitive fields start as false and 0, so two new instances are equal until a setter changes
     * one of them.
     */
    boolean active;
    boolean conditionMet;
    boolean isMultiProfile;
    int batchNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isConditionMet() {
        return conditionMet;
    }

    public void setConditionMet(boolean conditionMet) {
        this.conditionMet = conditionMet;
    }

    public boolean getIsMultiProfile() {
        return isMultiProfile;
    }

    public void setIsMultiProfile(boolean isMultiProfile) {
        this.isMultiProfile = isMultiProfile;
    }

    public int getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(int batchNumber) {
        this.batchNumber = batchNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a subclass instance never equals a SingleProfileState,
        // even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        SingleProfileState that = (SingleProfileState) o;
        // Primitives are compared first and strings through Objects.equals, so two null ids count
        // as equal; changing any one field, such as batchNumber from 1 to 2, makes two states
        // unequal.
        return active == that.active && conditionMet == that.conditionMet && isMultiProfile == that.isMultiProfile
                && batchNumber == that.batchNumber && Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(status, that.status);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal states always share a hash
        // code.
        return Objects.hash(id, name, status, active, conditionMet, isMultiProfile, batchNumber);
    }

    @Override
    public String toString() {
        // String fields are printed in single quotes, so a null name shows as name='null'.
        return "SingleProfileState{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", status='" + status + '\'' +
                ", active=" + active +
                ", conditionMet=" + conditionMet +
                ", isMultiProfile=" + isMultiProfile +
                ", batchNumber=" + batchNumber +
                '}';
    }
}
