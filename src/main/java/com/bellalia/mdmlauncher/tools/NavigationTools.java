package com.bellalia.mdmlauncher.tools;

import com.bellalia.mdmlauncher.ui.cms.NavigationView;

import org.apache.commons.lang3.StringUtils;

public class NavigationTools {

    /**
     * Maps a policy location such as "bottom-left", "Bottom Left" or "BottomLeft" to the bar
     * position. Null for an empty or unknown location, which leaves the position unchanged.
     */
    public static NavigationView.NavigationBarPosition getNavigatePositionFromStringLocation(String location) {
        String name = StringUtils.defaultString(location).replaceAll("[^A-Za-z]", "");
        for (NavigationView.NavigationBarPosition pos : NavigationView.NavigationBarPosition.values()) {
            if (pos.name().equalsIgnoreCase(name))
                return pos;
        }
        return null;
    }
}
