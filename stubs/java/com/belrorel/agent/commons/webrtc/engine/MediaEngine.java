// Stand-in for the WebRTC peer-connection media engine (a native renderer and codec stack that is
// not part of this project). A room's signaling and data messages run without it; it makes no media
// stream, so opening one always fails.
package com.belrorel.agent.commons.webrtc.engine;

public class MediaEngine {
    /** Opens the room's audio/video peer connection; there is no engine here, so it fails. */
    public void openPeerConnection(String roomID) throws Exception {
        throw new UnsupportedOperationException("no WebRTC media engine: room " + roomID + " has no media");
    }

    public void close() {
    }
}
