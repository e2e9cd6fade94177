/*
 * Holds one playlist entry as a plain bean: a free-form property map, a duration, the id of its
 * content item and a stream content object. The accessors set and read these values without any
 * checks.
 */
package com.bellalia.kiosk.commons.entities.policies;

import java.util.HashMap;

public class PlaylistItem {
    
    HashMap<String,Object> properties;

    /**
     * Primitive int, so an unset duration reads as 0.
     */
    int duration;
    String contentItemId;
    StreamContentItem streamContentItem;



    public HashMap<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, Object> properties) {
        this.properties = properties;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getContentItemId() {
        return contentItemId;
    }

    public void setContentItemId(String contentItemId) {
        this.contentItemId = contentItemId;
    }

    public StreamContentItem getStreamContentItem() {
        return streamContentItem;
    }

    public void setStreamContentItem(StreamContentItem streamContentItem) {
        this.streamContentItem = streamContentItem;
    }

    
    
}
