/*
 * Runs the launch path end to end: the manifest's Application, EnrollActivity showing
 * ConfigManager's id, and a manual enrollment made by typing an account name and clicking the
 * enroll button. It then checks the registration post that the server from StubServerApplication
 * received and the auth token the agent stored. Finally it prints the visible texts of the screen
 * and every request the server recorded.
 */
package com.android.bthsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.bthsrv.ui.EnrollActivity;
import com.belrorel.lib.R;
import com.belrorel.stubserver.MdmServerStub;

import java.util.ArrayList;
import java.util.List;

import oemsrc.VisoApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start: the Application from the manifest, the launcher (enrollment) screen, and a
 * manual enrollment that registers the device with the management server stand-in. Run alone, it
 * prints what the screen shows and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    MdmServerStub server;

    @Before
    public void setUp() throws Exception {
        // Robolectric creates the Application before setUp runs, so the static that
        // StubServerApplication.onCreate fills is read only after that.
        server = StubServerApplication.server;
    }

    @Test
    public void startsEnrollsAndRegisters() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VisoApplication);
        ActivityController<EnrollActivity> controller = Robolectric.buildActivity(EnrollActivity.class).setup();
        EnrollActivity activity = controller.get();
        String id = ConfigManager.get().getID();
        assertEquals(id, ((TextView) activity.findViewById(R.id.textDeviceId)).getText().toString());

        ((EditText) activity.findViewById(R.id.editTextAccountName)).setText("acme");
        activity.findViewById(R.id.buttonEnroll).performClick();
        // Idling runs the tasks that the click posted to the main looper; without it, work queued
        // there would not run before the wait below.
        shadowOf(Looper.getMainLooper()).idle();

        MdmServerStub.Request register = server.await("POST", "/register1", 30000);
        assertNotNull("the server got no registration", register);
        // The registration must carry as hardwareId the same id that the screen showed.
        assertEquals(id, register.json().get("hardwareId").asText());
        // Polls up to 300 times with 100 ms sleeps, about 30 seconds, until the token the server
        // holds for this id equals the stored auth_token; a match ends the loop early, and the
        // assert after it fails if none came.
        for (int i = 0; i < 300 && !server.getToken(id).equals(ConfigManager.get().getSensitiveString("auth_token", "")); i++)
            Thread.sleep(100);
        assertEquals(server.getToken(id), Manager.get().getAuthToken());

        System.out.println("== screen: " + String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>())));
        for (MdmServerStub.Request r : server.requests())
            System.out.println("== server received: " + r.method + " " + r.uri + " " + (r.body == null ? "" : r.body));
    }

    /**
     * Walks the view tree depth first, skipping a view that is not VISIBLE together with its whole
     * subtree, and appends non-empty texts in child order to out, which it also returns; EditText
     * and Button extend TextView, so typed input and button labels are listed too.
     */
    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
