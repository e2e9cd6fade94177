package com.android.bthsrv.student;

import java.util.HashMap;

/**
 * The ad-hoc class behind a room, as returned by sl/connecttoclass or sent by the window.
 */
public class Adhoc {
    public String classid;
    public String groupid;
    public String deviceID;
    public String password;
    public HashMap classConnectMoreData;
    public HashMap teacherInfo;
}
