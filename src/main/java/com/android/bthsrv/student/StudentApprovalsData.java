package com.android.bthsrv.student;

import java.util.HashMap;

/**
 * The student's approvals (permission name to Boolean) for one class.
 */
public class StudentApprovalsData {
    public String classid;
    public HashMap studentApprovals;
}
