package com.android.bthsrv.student;

import java.util.HashMap;

/**
 * A class room to join: the socket.io room id and server url, plus the ad-hoc class it belongs to.
 * Also read from the window's accept_invite JSON.
 */
public class RoomData {
    public String room_id;
    public String url;
    public boolean force;
    public Adhoc adhoc;
    public HashMap studentApprovals;
}
