package com.bellalia.mdmlauncher.ui.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.android.bthsrv.DefaultCMSWebViewInterface;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.R;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPolicy;
import com.belrorel.stubserver.MdmServerStub;
import com.google.android.material.imageview.ShapeableImageView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A CMS policy whose URL is the page the stand-in serves on 127.0.0.1: the kiosk home shows the
 * CMS launcher with its navigation bar and loads the page. Robolectric's WebView renders nothing,
 * so the test asks the page's requests of the web client as the browser engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class CmsLauncherTest {
    MdmServerStub server = StubServerApplication.server;
    String page;
    CMSWebView web;
    int policies;

    @Before
    public void cmsPolicyAndHomeScreen() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        page = server.getBaseUri().replace("/rest/", "/cms/index.html");
        sendCmsPolicy();
        LauncherMainActivity home = Robolectric.buildActivity(LauncherMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CMSLauncherFragment cms = (CMSLauncherFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        NavigationView navigation = (NavigationView) ((android.view.ViewGroup) cms.getView().findViewById(R.id.navigationContainer)).getChildAt(0);
        assertTrue(navigation.findViewById(R.id.home_page) instanceof ShapeableImageView);
        web = cms.getView().findViewById(R.id.webView);
        // the host reports the connected network to the callbacks registered for it
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(cm.getActiveNetwork());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageIsServedFromTheOfflineCacheWhenTheNetworkIsDownUntilANewCmsPolicyClearsIt() throws Exception {
        WebViewClient engine = shadowOf(web).getWebViewClient();
        engine.shouldInterceptRequest(web, request(page));
        assertNotNull("the page was not fetched", server.await("GET", "/cms/index.html", 20000));

        setNetwork(false);
        WebResourceResponse offline = null;
        for (int i = 0; i < 100 && offline == null; i++, Thread.sleep(100))
            offline = engine.shouldInterceptRequest(web, request(page));
        assertNotNull("not served from the offline cache", offline);
        assertTrue(new String(offline.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Welcome to the lobby"));

        setNetwork(true);
        sendCmsPolicy();
        setNetwork(false);
        assertNull("a new CMS policy left the cache", engine.shouldInterceptRequest(web, request(page)));
        setNetwork(true);
    }

    @Test
    public void pageStartsAnHlsStreamThroughTheBridge() throws Exception {
        DefaultCMSWebViewInterface bridge = (DefaultCMSWebViewInterface) shadowOf(web).getJavascriptInterface("radix");
        bridge.startFullscreenVideoStream("lobby-tv", page.replace("index.html", "live.m3u8"), false);
        MdmServerStub.Request playlist = null;
        for (int i = 0; i < 200 && playlist == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            playlist = server.await("GET", "/cms/live.m3u8", 100);
        }
        assertNotNull("the player did not load the HLS playlist", playlist);
        assertTrue(com.android.bthsrv.videostream.VideoStreamManager.get().isStreamActive("lobby-tv"));
    }

    void sendCmsPolicy() throws Exception {
        String id = "cms" + (++policies);
        Policy policy = new Policy();
        policy.setPolicyId("lobby-cms");
        policy.setPolicyName("Lobby screen");
        policy.getPolicySubCatagoryURL().setUrl(page);
        policy.getKioskGeneral().setWorkOffline(true);
        CommandSendPolicy sendPolicy = new CommandSendPolicy();
        sendPolicy.setPolicy(policy);
        Command command = new Command(sendPolicy);
        command.setId(id);
        server.queueCommand(id, command);
        Manager.get().onGCMMessage("command:{\"commandid\":\"" + id + "\",\"devicecommandid\":\"d" + id + "\"}");
        assertNotNull(server.await("POST", "/device2/command/updatedevicecommandstatus/d" + id, 20000));
    }

    static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) Manager.get().appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
