package com.android.bthsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.belrorel.smart.ISMARTVisoCallBack;
import com.belrorel.smart.ISMARTVisoService;
import com.belrorel.stubserver.MdmServerStub;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oemsrc.OEMManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With a smart-board service named in the OEM settings, Manager binds it: the board's setup name
 * becomes the device label and the lists it sends are kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartBoardTest.BoardApplication.class)
public class SmartBoardTest {

    /** The agent on a board whose service is installed and enrolled to account "acme". */
    public static class BoardApplication extends StubServerApplication {
        @Override
        public void onCreate() {
            ComponentName board = new ComponentName("com.example.board", "com.example.board.VisoService");
            shadowOf(this).setComponentNameAndServiceForBindService(board, new Board());
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("smart_service_name", board.getPackageName() + "/" + board.getClassName())
                    .putString("group", "acme").putString("profile_name", "Device").putBoolean("show_wizard", false).commit();
            super.onCreate();
        }
    }

    /** The board's side of the binder. */
    static class Board extends ISMARTVisoService.Stub {
        public void registerCallBack(ISMARTVisoCallBack callBack) throws RemoteException {
            callBack.setAllowedOpsList(Arrays.asList("reboot", "volume"));
            callBack.setDelegatedCommandsList(List.of("wallpaper"));
        }
        public Map getBoardInfo() { return Map.of("setup_name", "Room 7"); }
        public void setBoardInfo(Map map) { }
        public void updateUrlBlockList(List<String> list, String str) { }
        public String handleCommand(String str, Map map) { return null; }
        public void setWallpaper(String str, boolean z) { }
    }

    @Test
    public void boardSetupNameBecomesTheDeviceLabel() throws Exception {
        MdmServerStub server = StubServerApplication.server;
        MdmServerStub.Request register = null;
        for (int i = 0; i < 300 && register == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            for (MdmServerStub.Request r : server.requests("POST", "/register1"))
                if (r.body.contains("Room 7")) register = r;
            Thread.sleep(100);
        }
        assertNotNull("the board's setup name was not registered", register);
        assertEquals("Room 7", PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getString("profile_name", ""));
        assertEquals(Arrays.asList("reboot", "volume"), OEMManager.get().allowedOpsList);
        assertEquals(List.of("wallpaper"), OEMManager.get().delegatedCommandsList);
    }
}
