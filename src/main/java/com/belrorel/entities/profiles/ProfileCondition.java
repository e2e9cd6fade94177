/*
 * Groups the ProfileConditionItem filters for a profile and adds a scratch slot for the evaluated
 * outcome. Only the item list takes part in JSON, and the slot is left for the evaluating code to
 * fill.
 */
package com.belrorel.entities.profiles;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Device targeting conditions for profiles. Defines filter criteria to determine which devices should receive the profile or profile sub-item. Conditions can filter by OS version, device model, manufacturer, custom device properties, and more.")
public class ProfileCondition {

    @Schema(description = "List of condition items that define device targeting filters. Each item specifies a field to filter on (e.g., osVersion, deviceModel) and the matching criteria. Multiple items are combined with AND logic - devices must match all conditions.")
    List<ProfileConditionItem> profileConditionItems;

    @JsonIgnore
    public Boolean conditionResultTempHolder;

    public List<ProfileConditionItem> getProfileConditionItems() {
        return profileConditionItems;
    }

    /**
     * Stores the caller's list reference without copying it, and a null list is accepted.
     */
    public void setProfileConditionItems(List<ProfileConditionItem> profileConditionItems) {
        this.profileConditionItems = profileConditionItems;
    }
}
