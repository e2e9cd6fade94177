package com.android.bthsrv.student;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.android.bthsrv.ConfigManager;
import com.bellalia.uscmedia.UscMediaProjectionManager;
import com.belrorel.lib.R;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.PermissionTools;

public class StudentActivity2 extends FragmentActivity {
    static Logger log = LoggerFactory.getLogger(StudentActivity2.class);

    public ViewGroup studentActivityMainLayout;
    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_student2);
        studentActivityMainLayout = findViewById(R.id.studentActivityMainLayout);
        StudentManager.get().initOnce(this);
        checkIntent(getIntent());
        log.debug("onCreate");
    }

    public void checkPermissions() {
        PermissionTools.checkAndRequest(this, Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        checkOverlayPermission();
    }

    private void checkOverlayPermission() {
        if(!Settings.canDrawOverlays(this)) {
            AlertDialog.Builder alertDialogBuilder = new
                    AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Display over other apps");
            alertDialogBuilder.setMessage("'Teacherview student' requires overlay permission, please allow it.");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("GO TO SETTINGS", new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog,
                        int id)
                {
                    dialog.dismiss();
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, 5469);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StudentManager.get().studentView.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 5469) {
            if(!Settings.canDrawOverlays(this)) {
                // The wait runs off the UI thread, so the screen stays responsive.
                new Thread(() -> {
                for(int i = 0; i <= 30; i++) {
                    if(!Settings.canDrawOverlays(this)) {
                        // wait
                        SystemClock.sleep(1000);
                    } else {
                        // launch app
                        Intent intent = new Intent(StudentActivity2.this, StudentActivity2.class);
                        startActivity(intent);
                        break;
                    }
                }
                }).start();
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.debug("onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.debug("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            log.debug("onStart");
            StudentManager.get().studentView.setActivity(this);
            StudentManager.get().studentView.pauseMinimize = false;
            UscMediaProjectionManager.get().isMediaProjectionDialogOpen = false;
            if (studentActivityMainLayout.getChildCount() == 0) {
                addStudentView();
                log.debug("addStudentView");
            } else {
                log.debug("not adding addStudentView");
            }
            checkPermissions();
            log.debug("onStart done");
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(StudentManager.get().studentView == null)
            return;
        if(hasFocus == false)
            return;
        try {
            boolean attachedToWindow = StudentManager.get().studentView.isAttachedToWindow();
            log.debug("onWindowFocusChanged: " + hasFocus + " attachedToWindow " + attachedToWindow);
            if(!attachedToWindow) {
                try {
                    studentActivityMainLayout.removeView(StudentManager.get().studentView);
                } catch (Exception e) {
                    log.error("", e);
                }
                addStudentView();
            }
            if(hasFocus && attachedToWindow) {
                StudentManager.get().studentView.setWindowState(StudentView.WindowState.NOT_FLOATING);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            log.debug("onStop");
            if (StudentManager.get().studentView.pauseMinimize) {
                log.debug("pauseMinimize returning");
                return;
            }
            studentActivityMainLayout.removeView(StudentManager.get().studentView);
            StudentManager.get().minimizeStudent(this);
            log.debug("onStop done");
        } catch (Exception e) {
            log.error("",e);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            checkIntent(intent);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private void checkIntent(Intent intent) {
        if(intent == null)
            return;
        Uri data = intent.getData();
        if(data != null) {
            log.debug("data: "+ data.toString());
            parseInvitLink(data);
        }
    }

    private void parseInvitLink(Uri data) {
        /*
        Link format: <server_url>/s/<classid>?password=<password>
        the password will be part of classConnectMoreData
         */
        String url = data.toString();
        String[] data2 = url.split("/s/");
        if (data2.length < 2)
            return;
        String server_url = data2[0];
        String[] secondHalf = data2[1].split("\\?");
        String classid = secondHalf[0];
        String password = null;
        if(secondHalf.length > 1)
            password = secondHalf[1].replace("password=", "");


        HashMap<String,Object> classConnectMoreData = new HashMap<>();
        classConnectMoreData.put("i", password);
        HashMap<String,Object> data2send = new HashMap<>();
        data2send.put("command", "adhoc");
        data2send.put("op", "redirect_request");
        data2send.put("classid", classid);
        data2send.put("classConnectMoreData", classConnectMoreData);
        data2send.put("identity", StudentManager.get().identity);
        data2send.put("server_url", server_url);
        ConfigManager.get().saveUrl(server_url + "/rest/");
        StudentManager.get().pendingCommands.add(data2send);
        StudentManager.get().startAppAndSendMessageSync(data2send);

    }

    public void addStudentView() {
        if (StudentManager.get().studentView == null) {
            StudentView studentView = new StudentView(getApplicationContext());
            StudentManager.get().studentView = studentView;
        } else {
            StudentManager.get().hideFloatingStudent(getApplicationContext(), StudentView.WindowState.NOT_FLOATING);
        }
        StudentManager.get().studentView.showControls(false);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewParent parent = StudentManager.get().studentView.getParent();
        if(parent != null)
            ((ViewGroup)parent).removeView(StudentManager.get().studentView);
        studentActivityMainLayout.addView(StudentManager.get().studentView, param);
        StudentManager.get().studentView.windowState = StudentView.WindowState.NOT_FLOATING;
        SessionManager.get().sendStateToWindow();
        StudentManager.get().studentView.setWebViewContainerRadius(0);
        HashMap<String,Object> data2send = new HashMap<>();
        data2send.put("command", "studentActivityMaximized");
        StudentManager.get().sendMessageIfWindowOpenSync(data2send);
    }

    public void removeStudentView() {
        try {
            studentActivityMainLayout.removeView(StudentManager.get().studentView);
            finish();
        } catch (Exception e) {

        }
    }



    @Override
    public void onBackPressed() {
        WebView wv = StudentManager.get().studentView.webView;
        if(wv.canGoBack()) {
            wv.goBack();
            return;
        }

        super.onBackPressed();
    }
}
