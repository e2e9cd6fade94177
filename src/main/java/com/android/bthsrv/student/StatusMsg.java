/*
 * Holds in public fields what the window needs to show the session: class and device ids, the
 * signed-in user info, classroom details and approvals, flags for attention, whiteboard, raised
 * hand and teacher camera/mic, and the window state.
 */
package com.android.bthsrv.student;

import com.google.api.services.oauth2.model.Userinfo;

import java.util.HashMap;

/**
 * The session_status message pushed to the student window.
 */
public class StatusMsg {
    public String command;
    public String status;
    public String classid;
    public String deviceID;
    public Userinfo identity;
    public String server_url;
    public HashMap currentClassroomDetails;
    public boolean AttentionState;
    public boolean disableRefresh;
    public boolean wbState;
    public boolean handRaisedState;
    public HashMap studentApprovals;
    public boolean isTeacherNoMicNoCam;
    public StudentView.WindowState windowState;
}
