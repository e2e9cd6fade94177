package com.bellalia.kiosk.commons.entities.policies;

/**
 * One content item of a stream: its type and the URL it is loaded from.
 */
public class StreamContentItem {

    String type;

    String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
