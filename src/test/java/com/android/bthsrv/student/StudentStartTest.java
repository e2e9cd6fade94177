package com.android.bthsrv.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;

import oemsrc.OEMManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A student device (OEM prop is_student): the agent's start opens the student window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StudentStartTest.StudentApplication.class)
public class StudentStartTest {
    /** The test Application with the student OEM prop set before the agent starts. */
    public static class StudentApplication extends StubServerApplication {
        @Override
        public void onCreate() {
            OEMManager.get().putBool("is_student", true);
            super.onCreate();
        }
    }

    @Test
    public void studentDeviceOpensTheStudentWindow() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started", started);
        assertEquals(StudentActivity2.class.getName(), started.getComponent().getClassName());
        StudentActivity2 activity = Robolectric.buildActivity(StudentActivity2.class, started).setup().get();
        assertEquals(StudentManager.get().studentView, activity.studentActivityMainLayout.getChildAt(0));
    }
}
