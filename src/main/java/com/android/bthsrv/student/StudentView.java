package com.android.bthsrv.student;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.gapi.GApiManager;
import com.android.bthsrv.ui.ActionMenuHelper;
import com.belrorel.lib.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.PermissionTools;

public class StudentView extends RelativeLayout {

    public enum WindowState {
        FLOATING, NOT_FLOATING, HIDDEN
    }

    public boolean pauseMinimize;
    static Logger log = LoggerFactory.getLogger(StudentView.class);
    public StudentActivity2 activity;
    public boolean loaded;
    protected static final int REQUEST_CODE_FILE_PICKER = 51425;
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
    private ViewGroup linearLayoutErrorLoading;
    private Button buttonRefresh;
    private View progressBarLayout;
    private Button buttonExit;
    private CardView webViewContainer;
    private View controlsOverlay;
    private View imageButtonMaximize;
    private boolean firstConnectionMade;

    public WebView webView;

    public WindowState windowState;
    private WindowManager mWindowManager;
    private boolean loopStarted = false;
    private String mainUrl;
    private float mLiveScale = 1.0f;

    int floatSmall = 0;
    private String studentStaticPath;

    public StudentView(Context context) {
        super(context);
        windowState = WindowState.HIDDEN;
        initView(context);
    }

    public StudentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StudentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void sendMessageToWeb(final String message) {
        if (webView == null)
            return;
        if (!firstConnectionMade) {
            log.warn("web not loaded yet. will not send: " + message);
            return;
        }
        webView.post(new Runnable() {
            public void run() {
                try {
                    // escape so the message stays inside the single-quoted JS string literal
                    String escaped = StringUtils.replace(StringUtils.replace(message, "\\", "\\\\"), "'", "\\'");
                    webView.loadUrl("javascript:nativeRequest('" + escaped + "')");
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });
    }

    protected String mUploadableFileTypes = "*/*";

    private Observer personReadyObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            StudentManager.get().identity = GApiManager.personME;
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mLiveScale *= detector.getScaleFactor();
            relayout();
            return true;
        }
    };

    private void relayout() {
    }

    private ScaleGestureDetector mScaleGestureDetector =
            new ScaleGestureDetector(getContext(), mOnScaleGestureListener);

    public String getUrl() {
        if (GApiManager.personME == null)
            return GApiManager.getAuthorizationUrl();
        else
            return mainUrl;
    }

    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            StudentManager.get().maximizeStudent(getContext());
            return true;
        }

        public boolean makeLargeFloat() {

            WindowManager.LayoutParams params =
                    (WindowManager.LayoutParams) StudentManager.get().studentView.getLayoutParams();

            WindowManager mWindowManager = (WindowManager) StudentManager.get().studentView.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (params.width != getFloatSmallWidth()) {
                return false;
            } else {
                params.width += 100;
                params.height += 100;
            }
            mWindowManager.updateViewLayout(StudentManager.get().studentView, params);
            imageButtonMaximize.setVisibility(VISIBLE);
            return true;
        }

        public boolean makeSmallFloat() {
            if (!(StudentManager.get().studentView.getLayoutParams() instanceof  WindowManager.LayoutParams))
                return false;
            WindowManager.LayoutParams params =
                    (WindowManager.LayoutParams) StudentManager.get().studentView.getLayoutParams();

            WindowManager mWindowManager = (WindowManager) StudentManager.get().studentView.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (params.width == getFloatSmallWidth()) {
                return false;
            } else {
                params.width = getFloatSmallWidth();
                params.height = getFloatSmallWidth();
            }
            mWindowManager.updateViewLayout(StudentManager.get().studentView, params);
            imageButtonMaximize.setVisibility(GONE);
            return true;
        }
    }
    );

    private void initView(Context context) {
        inflate(getContext(), R.layout.activity_web_student, this);

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        StudentManager.get().studentView = this;

        webView = findViewById(R.id.webView);
        buttonRefresh = findViewById(R.id.buttonRefresh);
        linearLayoutErrorLoading = findViewById(R.id.linearLayoutErrorLoading);
        progressBarLayout = findViewById(R.id.progressBarLayout);
        webViewContainer = findViewById(R.id.webViewContainer);

        ((ViewGroup) findViewById(R.id.studentViewOuterLayout)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        configWebView();


        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebView();
                webView.loadUrl(getUrl());
            }
        });

        findViewById(R.id.buttonExit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionMenuHelper.get().exitAgent();
            }
        });

        findViewById(R.id.imageButtonMaximize).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StudentManager.get().maximizeStudent(getContext());
            }
        });



        findViewById(R.id.handRaise).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onHandRaiseChange((ImageButton) v);
            }
        });


        OnTouchListener listener = newSimpleOnTouchListener();
        controlsOverlay = findViewById(R.id.controlsOverlay);
        controlsOverlay.setOnTouchListener(listener);
        controlsOverlay.setZ(999);
        imageButtonMaximize = findViewById(R.id.imageButtonMaximize);

        studentStaticPath = ConfigManager.get().getString("student_static_path", "/tvstudent/index.html");
    }

    public void clearHandRaised() {
        ImageButton btn = findViewById(R.id.handRaise);
        SessionManager.get().handRaisedState = false;
        btn.setImageResource(R.drawable.ic_hand_raise);
    }

    public void setHandRaisedIcon(ImageButton btn) {
        if (btn == null)
            btn = findViewById(R.id.handRaise);
        if (SessionManager.get().handRaisedState)
            btn.setImageResource(R.drawable.ic_hand_raise_cancel);
        else
            btn.setImageResource(R.drawable.ic_hand_raise);
    }

    public void onHandRaiseChange(ImageButton v) {
        SessionManager.get().handRaisedState = !SessionManager.get().handRaisedState;
        setHandRaisedIcon(v);
        SessionManager.get().sendStateToWindow();

        HashMap messageMap = new HashMap<String, Object>();
        messageMap.put("toServer", true);
        messageMap.put("command", "raiseHand");

        messageMap.put("handState", SessionManager.get().handRaisedState);
        messageMap.put("source", "androidApp");

        HashMap dataToServerMap = new HashMap();
        dataToServerMap.put("@class", "com.belrorel.entities.ws.WSDevicePayloadMonitorData");

        HashMap data = new HashMap();
        data.put("handRaised", SessionManager.get().handRaisedState);
        data.put("deviceID", StudentManager.get().deviceID);

        dataToServerMap.put("data", data);
        messageMap.put("dataToServer", dataToServerMap);


        try {
            postMessage(JsonTools.get().ObjToString(messageMap));
        } catch (Exception e) {
        }

    }

    public void startMainUrlLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                showProgressView();
                String host = ConfigManager.get().getBaseUri();
                String path = ConfigManager.get().getString("student_static_path", "/tvstudent/index.html");
                mainUrl = StringUtils.replace(host, "/rest/", path);
                webView.loadUrl(getUrl());

            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configWebView() {
        String databasePath = webView.getContext().getDir("databases",
                Context.MODE_PRIVATE).getPath();


        WebView.setWebContentsDebuggingEnabled((webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);


        WebSettings webSettings = webView.getSettings();
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setSupportZoom(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; SM-A405FN) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Mobile Safari/537.36");
        webSettings.setSupportMultipleWindows(true);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    if (GApiManager.personME == null) {
                        Uri url = request.getUrl();
                        log.debug("ChromeClient", "shouldInterceptRequest: " + url.toString());
                        if (getOAUTHCode("shouldInterceptRequest", url)) {
                            view.stopLoading();
                        }
                    }
                    // the index2 page counts as connected only once it requests the extension IPC endpoint
                    if (!firstConnectionMade) {
                        if (StringUtils.equalsIgnoreCase(studentStaticPath, "/static/student/index2.html")) {
                            if (StringUtils.containsIgnoreCase(request.getUrl().toString(), "extensionIPCSrv"))
                                firstConnectionMade = true;
                        } else
                            firstConnectionMade = true;
                    }
                    log.debug("ChromeClient shouldInterceptRequest: " + request.getUrl().toString());
                } catch (Exception e) {
                    log.error("", e);
                }


                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (StringUtils.startsWith(url, "https://webapp.example")) {
                    webView.loadUrl(getUrl());
                    return;
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                log.debug("onReceivedError: " + failingUrl + " " + description);
                post(new Runnable() {
                    @Override
                    public void run() {
                        onNetworkError();
                    }
                });
            }

            public void onPageFinished(WebView view, String url) {
                showWebView();
                if (GApiManager.personME == null) {
                    getOAUTHCode("onPageFinished", Uri.parse(url));
                }
                android.webkit.CookieSyncManager.getInstance().sync();
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {

            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                if (url.contains("docs.google.com/picker")) {
                    result.confirm();
                    return true;
                } else return false;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                boolean allowMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
                openFileInput(null, filePathCallback, allowMultiple);
                return true;
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawARGB(0xFF, 0, 0, 0);
                return bitmap;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                request.grant(request.getResources());
            }

            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }
        });

        webView.addJavascriptInterface(this, "nativeIpc");
    }

    public void setActivity(StudentActivity2 activity) {
        this.activity = activity;
    }

    protected void openFileInput(final ValueCallback<Uri> fileUploadCallbackFirst, final ValueCallback<Uri[]> fileUploadCallbackSecond, final boolean allowMultiple) {
        if (mFileUploadCallbackFirst != null) {
            mFileUploadCallbackFirst.onReceiveValue(null);
        }


        mFileUploadCallbackFirst = fileUploadCallbackFirst;

        if (mFileUploadCallbackSecond != null) {
            mFileUploadCallbackSecond.onReceiveValue(null);
        }
        mFileUploadCallbackSecond = fileUploadCallbackSecond;


        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        if (allowMultiple) {
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        i.setType(mUploadableFileTypes);
        pauseMinimize = true;
        activity.startActivityForResult(Intent.createChooser(i, "Select File"), REQUEST_CODE_FILE_PICKER);

    }

    public void showControls(boolean show) {
        controlsOverlay.setVisibility(show ? VISIBLE : GONE);
    }

    public void onNetworkError() {
        showErrorView();
    }

    public void showErrorView() {
        post(new Runnable() {
            public void run() {
                webViewContainer.setVisibility(GONE);
                progressBarLayout.setVisibility(GONE);
                linearLayoutErrorLoading.setVisibility(VISIBLE);
            }
        });
    }

    public void showProgressView() {
        post(new Runnable() {
            public void run() {
                linearLayoutErrorLoading.setVisibility(GONE);
                webViewContainer.setVisibility(GONE);
                progressBarLayout.setVisibility(VISIBLE);
            }
        });
    }

    public void showWebView() {
        post(new Runnable() {
            public void run() {
                linearLayoutErrorLoading.setVisibility(GONE);
                webViewContainer.setVisibility(VISIBLE);
                progressBarLayout.setVisibility(GONE);
            }
        });
    }

    private boolean getOAUTHCode(String origin, Uri url) {
        log.debug("checking if to finish with code: " + origin + " " + url);
        if (!url.toString().startsWith("http://localhost:9999")) {
            return false;
        }

        showProgressView();

        String code = url.getQueryParameter("code");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GApiManager.onAuthCode(code, getContext());
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }).start();
        return true;
    }


    @JavascriptInterface
    public void postMessage(String messageJson) throws Exception {
        if (StringUtils.containsIgnoreCase(messageJson, "nativeipc_connected")) {
            post(new Runnable() {
                @Override
                public void run() {
                    showWebView();
                    if (!firstConnectionMade) {
                        showErrorView();
                    }
                    log.debug(mainUrl + " finished loading");
                    webView.loadUrl("javascript:setNativeClientType('android')");
                    loaded = true;
                    if (activity != null)
                        activity.checkPermissions();
                    StudentManager.get().viewFinishedLoading();
                }
            });
        }

        HashMap messageMap = JsonTools.get().StrToObj(messageJson, HashMap.class);

        if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "getLoggedUserDetails")) {
            String callWithResponseID = (String) messageMap.get("callWithResponseID");
            HashMap userObj = JsonTools.get().convertToObj(StudentManager.get().identity, HashMap.class);
            userObj.put("callWithResponseID", callWithResponseID);
            userObj.put("oauthToken", GApiManager.credential.getAccessToken());
            sendMessageToWeb(JsonTools.get().ObjToString(userObj));

        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "onFilePicked")) {
            Map dataToServerMap = (Map) messageMap.get("dataToServer");
            String fileID = (String) dataToServerMap.get("fileID");
            GApiManager.handleOnFilePicked(fileID);
            Manager.get().threadExecutor.execute(new sendMessageToAllRoomsRunnable(messageMap));
            return;
        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "getTeacherDetails")) {
            String callWithResponseID = (String) messageMap.get("callWithResponseID");
            HashMap responseMap = new HashMap();
            responseMap.put("callWithResponseID", callWithResponseID);
            sendMessageToWeb(JsonTools.get().ObjToString(responseMap));
        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "remoteStreamReady")) {
            HashMap responseMap = new HashMap();
            responseMap.put("command", "doPlay");
            sendMessageToWeb(JsonTools.get().ObjToString(responseMap));
        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "connectToAdhocClass")) {
            StudentManager.get().connectToAdhocClass(messageMap);
        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "disconnectFromRoom")) {
            StudentManager.get().disconnectFromRoom(true);
        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "setDisconnectedState")) {
            SessionManager.get().sendStateToWindow("Disconnected");
        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "openUrlInBrowser")) {
            ActivityTools.openUrl(messageMap, StudentManager.get().context);
        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "accept_invite")) {
            Boolean withLoginProvider = (Boolean) messageMap.get("withLoginProvider");
            String classid = (String) messageMap.get("classid");
            String password = (String) messageMap.get("password");
            HashMap studentApprovals = (HashMap) messageMap.get("studentApprovals");
            RoomData room = JsonTools.get().convertToObj(messageMap.get("roomData"), RoomData.class);
            SessionManager.get().acceptInvite(room, withLoginProvider, classid, password, studentApprovals);
        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "changeApproval")) {
            SessionManager.get().changeApproval(messageMap);
        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "getGapiAccessTokenNative")) {
            if (GApiManager.credential.getExpiresInSeconds() < 10) {
                log.debug("credential has expired, refreshing...");
                log.debug("credential getExpiresInSeconds before refresh " + GApiManager.credential.getExpiresInSeconds());
                boolean result = GApiManager.credential.refreshToken();
                log.debug("refresh token : " + result);
            }
            log.debug("credential getExpiresInSeconds " + GApiManager.credential.getExpiresInSeconds());
            messageMap.put("oauthToken", GApiManager.credential.getAccessToken());
            StudentManager.get().sendMessageIfWindowOpenSync(messageMap);
        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "raiseHand")) {
            if (!StringUtils.equalsIgnoreCase((String) messageMap.get("source"), "androidApp")) {
                SessionManager.get().handRaisedState = !SessionManager.get().handRaisedState;
            }

        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "doLogout")) {
            try {
                File storedCredential = new File(GApiManager.DATA_STORE_DIR + "/StoredCredential");
                if (storedCredential.exists()) {

                    boolean successOrFail = storedCredential.delete();
                    if (!successOrFail)
                        Toast.makeText(StudentManager.get().context, "ERROR: LOGOUT FAILED..", Toast.LENGTH_LONG).show();
                    else {
                        GApiManager.personME = null;
                        StudentManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(getUrl());
                            }
                        });

                    }
                }

            } catch (Exception e) {
                Toast.makeText(StudentManager.get().context, "ERROR: LOGOUT FAILED..", Toast.LENGTH_LONG).show();
                log.error("", e);
            }

        } else if (StringUtils.equalsIgnoreCase((String) messageMap.get("command"), "checkNativeCamApprovals")) {
            String[] mediaPermissionsNeeded = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECORD_AUDIO};
            boolean havePermissions = PermissionTools.checkAndRequest(activity, mediaPermissionsNeeded);
            messageMap.put("hasPermissions", true);
            if (havePermissions)
                StudentManager.get().sendMessageIfWindowOpenSync(messageMap);
        }
        if (messageMap.containsKey("dataToServer")) {
            HashMap dataToServer = (HashMap) messageMap.get("dataToServer");
            if (!dataToServer.containsKey("deviceID"))
                dataToServer.put("deviceID", StudentManager.get().deviceID);
            Manager.get().threadExecutor.execute(new sendMessageToAllRoomsRunnable(messageMap));
        }
    }

    public void setWindowState(WindowState windowState) {
        String stackTrace = ExceptionUtils.getStackTrace(new Exception());
        this.windowState = windowState;
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == REQUEST_CODE_FILE_PICKER) {
            pauseMinimize = false;

            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    if (mFileUploadCallbackFirst != null) {
                        mFileUploadCallbackFirst.onReceiveValue(intent.getData());
                        mFileUploadCallbackFirst = null;
                    } else if (mFileUploadCallbackSecond != null) {
                        Uri[] dataUris = null;
                        try {
                            if (intent.getDataString() != null) {
                                dataUris = new Uri[]{Uri.parse(intent.getDataString())};
                            } else {
                                if (intent.getClipData() != null) {
                                    final int numSelectedFiles = intent.getClipData().getItemCount();

                                    dataUris = new Uri[numSelectedFiles];

                                    for (int i = 0; i < numSelectedFiles; i++) {
                                        dataUris[i] = intent.getClipData().getItemAt(i).getUri();
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        mFileUploadCallbackSecond.onReceiveValue(dataUris);
                        mFileUploadCallbackSecond = null;
                    }
                }
            } else {
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                    mFileUploadCallbackSecond = null;
                }
            }
        }
    }

    public int getFloatSmallWidth() {
        if (floatSmall == 0) {
            WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display mDisplay = mWindowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            mDisplay.getMetrics(metrics);

            int smallerSize = metrics.widthPixels;

            if (smallerSize < metrics.heightPixels)
                smallerSize = metrics.heightPixels;

            smallerSize /= 6;
            floatSmall = smallerSize;
        }
        return floatSmall;
    }

    public void removeFromActivity() {


        try {
            ViewParent parent = getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
            if (activity == null)
                return;
            try {
                activity.finish();
            } catch (Exception e) {

            }

        } catch (Exception e) {
            log.error("", e);
        }
    }

    class sendMessageToAllRoomsRunnable implements Runnable {
        HashMap messageMap;

        public sendMessageToAllRoomsRunnable(HashMap messageMap) {
            this.messageMap = messageMap;
        }

        @Override
        public void run() {
            try {
                StudentManager.get().sendToTeacher(messageMap);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        log.debug("view onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        log.debug("view  onDetachedFromWindow");
    }

    private OnTouchListener newSimpleOnTouchListener() {
        return new OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private final int touchSlop;
            private int[] overlayViewLocation = new int[]{0, 0};
            private boolean isOverRemoveView;
            private int[] removeViewLocation = new int[]{0, 0};

            {
                ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
                touchSlop = viewConfiguration.getScaledTouchSlop();
            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (windowState == WindowState.NOT_FLOATING)
                    return false;
                gestureDetector.onTouchEvent(event);
                mScaleGestureDetector.onTouchEvent(event);
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) StudentView.this.getLayoutParams();
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) StudentView.this.getLayoutParams();
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        mWindowManager.updateViewLayout(StudentView.this, params);
                        StudentView.this.getLocationOnScreen(overlayViewLocation);
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public void setWebViewContainerRadius(int radius) {
        webViewContainer.setRadius(radius);
    }
}
