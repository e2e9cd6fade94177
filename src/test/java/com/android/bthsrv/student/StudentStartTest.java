package com.android.bthsrv.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.stubserver.GoogleSignInStub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oemsrc.OEMManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A student device (OEM prop is_student): the agent's start opens the student window, which signs the
 * student in through the sign-in stand-in and then loads the student page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StudentStartTest.StudentApplication.class)
public class StudentStartTest {
    /** The test Application with the student OEM prop set before the agent starts. */
    public static class StudentApplication extends StubServerApplication {
        public static GoogleSignInStub google;

        @Override
        public void onCreate() {
            OEMManager.get().putBool("is_student", true);
            try {
                if (google == null)
                    google = new GoogleSignInStub("u7", "dana@school.test", "Dana Student").start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("google_api_root_url", google.getRootUrl()).commit();
            super.onCreate();
        }
    }

    @Test
    public void studentDeviceOpensTheStudentWindowAndSignsIn() throws Exception {
        StudentActivity2 activity = openAndSignIn();
        assertEquals(StudentManager.get().studentView, activity.studentActivityMainLayout.getChildAt(0));
        assertEquals("dana@school.test", StudentManager.get().identity.getEmail());
        // a link without the class part (<server>/s/<classid>) still opens the window
        Robolectric.buildActivity(StudentActivity2.class, new Intent(activity, StudentActivity2.class)
                .setData(Uri.parse("https://school.test/join"))).create();
    }

    /** The agent's start opens the student window; the student signs in and the student page loads. */
    static StudentActivity2 openAndSignIn() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started", started);
        assertEquals(StudentActivity2.class.getName(), started.getComponent().getClassName());
        StudentActivity2 activity = Robolectric.buildActivity(StudentActivity2.class, started).setup().get();

        // the window shows the sign-in page; the "browser" follows it to the redirect with the code
        WebView webView = StudentManager.get().studentView.webView;
        String signIn = awaitUrl(webView, StudentApplication.google.getRootUrl() + "o/oauth2/auth");
        HttpURLConnection c = (HttpURLConnection) new URL(signIn).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String callback = c.getHeaderField("Location");
        CookieSyncManager.createInstance(activity); // on a device, creating the WebView allows it
        shadowOf(webView).getWebViewClient().onPageFinished(webView, callback);

        String mainUrl = awaitUrl(webView, StubServerApplication.server.getBaseUri().replace("/rest/", "/tvstudent/index.html"));
        assertNotNull("the student page did not load after sign-in", mainUrl);
        // the page's first request: from now on the window takes messages
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new Request(mainUrl));
        return activity;
    }

    static class Request implements WebResourceRequest {
        final Uri url;
        Request(String url) { this.url = Uri.parse(url); }
        public Uri getUrl() { return url; }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    }

    static String awaitUrl(WebView webView, String prefix) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && url.startsWith(prefix))
                return url;
            Thread.sleep(100);
        }
        return null;
    }
}
