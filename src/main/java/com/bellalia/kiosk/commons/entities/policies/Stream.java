package com.bellalia.kiosk.commons.entities.policies;

import java.util.List;

/**
 * A playlist of content items; when loop is set, it starts over after the last item.
 */
public class Stream {

    List<PlaylistItem> playlistItems;

    boolean loop;

    public List<PlaylistItem> getPlaylistItems() {
        return playlistItems;
    }

    public void setPlaylistItems(List<PlaylistItem> playlistItems) {
        this.playlistItems = playlistItems;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }
}
