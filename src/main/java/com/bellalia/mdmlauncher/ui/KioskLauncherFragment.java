/*
 * Kiosk home screen that shows two grids, installed apps and web bookmarks, and reads their rows
 * live from the LauncherManager singleton. onCreateView hands off to initView, which does several
 * things: it binds views, applies the boot-package and persist-boot rules, builds both adapters,
 * registers two observers that refresh the grids, loads the background bitmap and sizes the grids.
 * handleChangePolicy repeats most of those steps on the UI thread, while onDestroy removes the
 * observers and any pending boot-delay callback. The static flags firstRun and isFirstLaunch are
 * shared with LauncherMainActivity. The background bitmap is cached on the policy's kiosk-general
 * object and decoded on a shared two-thread pool.
 */
package com.bellalia.mdmlauncher.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryKioskGeneral;
import com.bellalia.kiosk.commons.tools.CommonsHelper;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.R;
import com.bellalia.mdmlauncher.URLMetaDataResolver;
import com.bellalia.mdmlauncher.model.AppBasicData;
import com.bellalia.mdmlauncher.model.UrlBasicData;
import com.bellalia.mdmlauncher.tools.BrowserTool;
import com.bellalia.mdmlauncher.tools.ScaleTool;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ImageTools;
import org.bellalia.common.tools.android.oem.OEMHelper;

import radix.android.tools.UITools;

/**
 * Implements the BaseLauncherFragment hooks (home press, policy change, back press). Inner
 * adapters and the bitmap loader call the fragment's private helpers, so they depend on its views
 * and context.
 */
public class KioskLauncherFragment extends Fragment implements BaseLauncherFragment{

    static Logger log = LoggerFactory.getLogger(KioskLauncherFragment.class);
    /**
     * These view fields stay null until initView runs from onCreateView. Every helper that touches
     * them must run after that point.
     */
    private LinearLayout                containerRecyclerview;
    private RecyclerView                recycleInstallApps;
    private AppListAdapter              appsListAdapter;
    private RecyclerView                recycleBookmarks;
    private UrlListAdapter              urlListAdapter;
    private ImageView                   imageViewBG;

    /**
     * Multipliers used only when the "kiosk_density_scaling" preference is off. An icon base of
     * 120 becomes 120 * 2.5 = 300, and a font size of 10 becomes 10 * 1.2 = 12, before ScaleTool
     * sees them.
     */
    private static final float          LEGACY_PX_FACTOR   = 2.5f;
    private static final float          LEGACY_FONT_FACTOR = 1.2f;

    /**
     * Static pool shared by every KioskBitmapLoader instance. At most two background image loads
     * run at once across all instances of this fragment.
     */
    private static final ExecutorService BITMAP_IO_POOL = Executors.newFixedThreadPool(2);

    /**
     * Posts to the main looper, so the delayed boot re-check runs on the UI thread, where starting
     * activities and changing views is allowed.
     */
    private final Handler bootDelayHandler = new Handler(Looper.getMainLooper());
    private final Runnable bootDelayExpiryRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can fire after the fragment is detached or the activity is finishing.
            // In that case it returns without touching views or starting activities.
            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
            handleBootPkg();
        }
    };

    private AlertDialog qrDialog;

    /**
     * All wiring happens in initView before the view is returned. Code in initView may therefore
     * rely on getActivity() being available.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kiosk_launcher_frag, container, false);
        initView(view);
        log.debug("onCreateView");
        return view;
    }

    /**
     * The incoming intent is not read. A home press always goes through the same boot-package
     * check.
     */
    @Override
    public void handleHomeButtonPress(Intent intent) {
        handleHomeLaunch();
    }

    /**
     * updatePolicy posts its work to the UI thread, so this may be called from any thread.
     */
    @Override
    public void handleChangePolicy() {
        updatePolicy();
    }
    /**
     * No action is taken here for back presses.
     */
    @Override
    public void handleOnBackPressed() {

    }

    /**
     * Undoes the registrations made in initView and cancels a pending boot-delay re-check, so none
     * of them fire against a destroyed fragment. Each step has its own try, so a failure in one
     * does not skip the rest.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            LauncherManager.get().onLauncherIconsChanged.deleteObserver(onLauncherIconsChanged);
        }catch (Exception e){
            log.error("",e);
        }
        try{
            URLMetaDataResolver.get().urlMetaDatasMapDatasChanged.deleteObserver(installedUrlBasicDatasChanged);
        }catch (Exception e){
            log.error("",e);
        }
        try {
            bootDelayHandler.removeCallbacks(bootDelayExpiryRunnable);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * The order matters. imageViewBG and containerRecyclerview are looked up before handleBootPkg
     * runs, because it calls setBG and setVisibleRecyclerViews, which use them.
     */
    private void initView(View view) {
        imageViewBG = view.findViewById(R.id.imageViewBG);
        containerRecyclerview = view.findViewById(R.id.container_recyclerview);
        // Boot-package handling runs only when a policy is already loaded, because handleBootPkg
        // reads currPolicyData without a null check of its own.
        if(LauncherManager.get().currPolicyData != null)handleBootPkg();
        recycleInstallApps = view.findViewById(R.id.gridViewApps);
        setRecycleScrollBar(recycleInstallApps);
        // When the scroll state changes and a child holds focus, the list scrolls to that child's
        // position. This keeps the focused item in view.
        recycleInstallApps.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                View focusedView = recyclerView.getFocusedChild();
                if (focusedView != null) {
                    int pos = recyclerView.getChildAdapterPosition(focusedView);
                    recyclerView.smoothScrollToPosition(pos);
                }
            }
        });
        // Forwards every touch on the app grid to the host activity. Returning false leaves
        // scrolling and item clicks to the RecyclerView.
        recycleInstallApps.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                log.debug("onTouch");
                // The cast assumes the host is a LauncherMainActivity. If the fragment is
                // detached, getActivity() returns null and the forward is skipped.
                LauncherMainActivity launcherMainActivity = (LauncherMainActivity) getActivity();
                if(launcherMainActivity != null)launcherMainActivity.handleTouch(event);
                return false;
            }
        });

        recycleBookmarks = view.findViewById(R.id.gridViewBookmarks);
        setRecycleScrollBar(recycleBookmarks);
        recycleBookmarks.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                View focusedView = recyclerView.getFocusedChild();
                if (focusedView != null) {
                    int pos = recyclerView.getChildAdapterPosition(focusedView);
                    recyclerView.smoothScrollToPosition(pos);
                }
            }
        });

        // getActivity() is used without a check here. This works because initView only runs inside
        // onCreateView.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean multiKiosk = prefs.getBoolean("multi_kiosk", false);
        // The static flag is cleared before the selector starts, so later view creations in the
        // same process do not open it again.
        if(LauncherMainActivity.firstRun && multiKiosk)
        {
            // On the first run in multi kiosk mode, open the kiosk selector once
            LauncherMainActivity.firstRun = false;
            Intent intent = new Intent(getContext(), MultiKioskSelectorActivity.class);
            startActivity(intent);
        }

        View buttonBack = view.findViewById(R.id.imageButtonBack);

        // The back button is shown only in multi-kiosk mode. bringToFront lifts it above its
        // sibling views so it is not hidden by the grids.
        if(multiKiosk)
        {
            buttonBack.setVisibility(View.VISIBLE);
            buttonBack.bringToFront();
        }
        else
        {
            buttonBack.setVisibility(View.GONE);
        }

        // The listener is attached even when the button is GONE, but a GONE view cannot be
        // clicked.
        buttonBack.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MultiKioskSelectorActivity.class);
                startActivity(intent);
            }
        });

        // This early hide is later overridden by the check that also counts URLs, which sets the
        // final visibility.
        boolean hideWebBookmarks = prefs.getBoolean("hide_kiosk_web_bookmarks", false);
        if(hideWebBookmarks)
        {
            recycleBookmarks.setVisibility(View.GONE);
        }


        // A click uses the app's own launch intent. If getLaunchIntent returns null, the click
        // does nothing.
        appsListAdapter = new AppListAdapter(new OnItemClickListener<AppBasicData>() {
            @Override
            public void onItemClick(AppBasicData object) {
                Intent launchIntent = object.getLaunchIntent(getContext());
                if(launchIntent != null){
                    startActivity(launchIntent);
                }
            }
        });
        recycleInstallApps.setAdapter(appsListAdapter);


        urlListAdapter = new UrlListAdapter(new OnItemClickListener<UrlBasicData>() {
            @Override
            public void onItemClick(UrlBasicData data) {
                handleUrlBookMarkClick(data);
            }
        });
        recycleBookmarks.setAdapter(urlListAdapter);


        // The stored value is a hex string without '#'. For example, the default "dbdbdb" becomes
        // "#dbdbdb" before parsing. An empty value or a parse failure leaves both adapters without
        // a custom focus selector.
        try{
            String kioskIconSelectColor = prefs.getString("kiosk_icon_select_color", "dbdbdb");
            if(StringUtils.isNotEmpty(kioskIconSelectColor)){
                try{
                    int intcolor = Color.parseColor("#"+kioskIconSelectColor);
                    appsListAdapter.setSelector(intcolor);
                    urlListAdapter.setSelector(intcolor);
                }catch (Exception e){
                    log.error("failed to convert color from prefs",e);
                }
            }
        }catch (Exception e){
            log.error("",e);
        }

        // Registration is paired with deleteObserver in onDestroy. Each observer only calls
        // notifyDataSetChanged on its adapter.
        try{
            URLMetaDataResolver.get().urlMetaDatasMapDatasChanged.addObserver(installedUrlBasicDatasChanged);
        }catch (Exception e){
            log.error("",e);
        }
        try{
            LauncherManager.get().onLauncherIconsChanged.addObserver(onLauncherIconsChanged);
        }catch (Exception e){
            log.error("",e);
        }
        // A cached bitmap makes the callback run at once on this thread. Otherwise the callback
        // arrives later on the main thread. A null result keeps the background from the layout.
        if(LauncherManager.get().currPolicyData != null){
            new KioskBitmapLoader().loadBKBitmap(LauncherManager.get().currPolicyData.getKioskGeneral(), new BitmapCallback() {

                @Override
                public void onBitmapReady(@Nullable Bitmap bitmap) {
                    if (bitmap != null) {
                        setBG(bitmap);
                    } else {
                        log.debug("No background image found");
                    }
                }
            });
        }

        try {
            // Bookmarks are shown only when the preference does not hide them and LauncherManager
            // reports at least one URL. For example, a URL count of 0 gives GONE even with the
            // preference off.
            if (hideWebBookmarks || LauncherManager.get().getUrlCount() == 0) {
                recycleBookmarks.setVisibility(View.GONE);
            } else {
                recycleBookmarks.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The grid layout depends on the final visibility. In landscape with bookmarks shown, the
        // values passed are 4 columns and 3 rows for apps and 4 columns and 1 row for bookmarks.
        // Every other case passes 1 and 1.
        if(recycleBookmarks.getVisibility() == View.VISIBLE){
            //this makes the horizontal line between apps and web apps
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                updateGridLayoutByDisplaySize(recycleInstallApps, 120, 4, 3);
                updateGridLayoutByDisplaySize(recycleBookmarks, 120, 4, 1);
            }else{
                updateGridLayoutByDisplaySize(recycleInstallApps, 120, 1, 1);
                updateGridLayoutByDisplaySize(recycleBookmarks, 120, 1, 1);

            }
        }else{
            updateGridLayoutByDisplaySize(recycleInstallApps, 120, 1, 1);
        }
    }

    /**
     * Called from handleChangePolicy. It needs getActivity() to be non-null. It repeats the
     * boot-package, refresh, background, visibility and grid-size steps of initView, but does not
     * re-create adapters or re-register observers.
     */
    private void updatePolicy() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    log.debug("onPolicyChanged 2");
                    handleBootPkg();
                    appsListAdapter.notifyDataSetChanged();
                    urlListAdapter.notifyDataSetChanged();

                    // Any cached bitmap on the new policy's kiosk-general object is returned at
                    // once. A new object without one triggers a fresh load.
                    new KioskBitmapLoader().loadBKBitmap(LauncherManager.get().currPolicyData.getKioskGeneral(), new BitmapCallback() {

                        @Override
                        public void onBitmapReady(@Nullable Bitmap bitmap) {
                            if (bitmap != null) {
                                setBG(bitmap);
                            } else {
                                log.debug("No background image found");
                            }
                        }
                    });

                    boolean hideWebBookmarks;
                    try {
                        // If reading the preference fails, the bookmarks are treated as not
                        // hidden.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        hideWebBookmarks = prefs.getBoolean("hide_kiosk_web_bookmarks", false);
                    }catch (Exception e) {
                        log.error("",e);
                        hideWebBookmarks = false;
                    }

                    try {
                        if (hideWebBookmarks || LauncherManager.get().getUrlCount() == 0) {
                            recycleBookmarks.setVisibility(View.GONE);
                        } else {
                            recycleBookmarks.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){
                        log.error("",e);
                    }

                    if(recycleBookmarks.getVisibility() == View.VISIBLE){
                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                            updateGridLayoutByDisplaySize(recycleInstallApps, 120, 4, 3);
                            updateGridLayoutByDisplaySize(recycleBookmarks, 120, 4, 1);
                        }else{
                            updateGridLayoutByDisplaySize(recycleInstallApps, 120, 1, 1);
                            updateGridLayoutByDisplaySize(recycleBookmarks, 120, 1, 1);
                        }
                    }else{
                        updateGridLayoutByDisplaySize(recycleInstallApps, 120, 1, 1);
                    }
                }catch (Exception e){

                    log.error("",e);
                }
            }
        });
    }

    /**
     * Runs on every home press. While the boot persist delay is active, nothing is launched.
     */
    private void handleHomeLaunch(){
        if (LauncherManager.get().isBootPersistDelayActive()) {
            log.info("handleHomeLaunch: skipping, boot persist delay active (remaining={}ms)",
                    LauncherManager.get().getBootPersistDelayRemainingMs());
            return;
        }
        // The boot package is relaunched only when all of these hold: the policy is in whitelist
        // mode, a whitelist exists, it names a boot package, and isLauncherPackage is true. If no
        // launch intent resolves, a warning is logged and the kiosk screen stays.
        if(LauncherManager.get().currPolicyData != null && LauncherManager.get().currPolicyData.isAppWhite()){
            if(LauncherManager.get().currPolicyData.getAppWhiteList() != null){
                if(LauncherManager.get().currPolicyData.getAppWhiteList().hasBootPackage()){
                    boolean isBootPackageIsLauncher = LauncherManager.get().currPolicyData.getAppWhiteList().isLauncherPackage();
                    if(isBootPackageIsLauncher){
                        String bookPackage = LauncherManager.get().currPolicyData.getAppWhiteList().getBootPackage();
                        if(StringUtils.isNotEmpty(bookPackage)) {
                            Intent launchIntent = ActivityTools.getLaunchIntentForPackage(getContext(), bookPackage, OEMHelper.get().isATV(getContext()));
                            if (launchIntent != null) {
                                startActivity(launchIntent);
                                log.debug("handleHomeLaunch, app launch, white, has boot package after click home button");
                            } else {
                                log.warn("handleHomeLaunch: no launchable intent for home launcher package: " + bookPackage);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Scroll bars sit outside the padding and fade when idle. This is applied to both grids.
     */
    private void setRecycleScrollBar(RecyclerView recyclerView){
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setScrollBarStyle(RecyclerView.SCROLLBARS_OUTSIDE_INSET);
        recyclerView.setScrollbarFadingEnabled(true);

    }

    /**
     * Opens a bookmark in a browser chosen by policy. The URL is normalised first, then adjusted
     * for the Chrome and Knox policies. Finally the intent is pinned to one package.
     */
    private void handleUrlBookMarkClick(UrlBasicData urlBasicData) {
        String url = urlBasicData.getUrl();

        // A null or empty URL shows a warning toast and opens nothing.
        if (StringUtils.isEmpty(url)) {
            UITools.AlertToastWarn(getContext(), "Cannot open");
            return;
        }

        // Normalize URL
        String lowerUrl = url.toLowerCase();
        String fixedUrl;
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            // Only the scheme is lowercased; intent filters match schemes case-sensitively.
            int schemeEnd = url.indexOf("://");
            fixedUrl = lowerUrl.substring(0, schemeEnd) + url.substring(schemeEnd);
        } else if (lowerUrl.startsWith("www.")) {
            fixedUrl = "http://" + url;
        } else {
            fixedUrl = "http://www." + url;
        }

        if (LauncherManager.get().isChromePolicy()) {
            String browserUrl = urlBasicData.getUrl();
            if (!urlBasicData.getUrl().startsWith("http://") && !urlBasicData.getUrl().startsWith("https://")) {
                fixedUrl = "http://" + browserUrl;
            }
        }

        if (LauncherManager.get().isKnoxWebFiltering()) {
            fixedUrl = StringUtils.replace(fixedUrl, "*", "");
        }

        String packageName = "";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl));

        boolean isClippedAndCanNotBlock = false;

        // The web-clip check stays false when the policy is missing or any part of the chain
        // throws.
        try {
            if (LauncherManager.get().currPolicyData != null) {
                isClippedAndCanNotBlock = LauncherManager.get().currPolicyData.getPolicySubCatagoryWeb()
                        .getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WEBCLIP");
            }

        } catch (Exception e) {
            log.error("", e);
        }

        // Web-clip mode targets the system default browser if one is found. Otherwise the policy
        // picks this app's own package or Chrome.
        if (isClippedAndCanNotBlock) {
            packageName = "";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl));
            ComponentName defaultBrowser = BrowserTool.getDefaultBrowser(requireContext());
            if (defaultBrowser != null) {
                packageName = defaultBrowser.getPackageName();
            }
        } else {
            if (LauncherManager.get().isUseRadixSecureDefaultBrowser()) {
                packageName = requireContext().getPackageName();
            } else if (LauncherManager.get().isUseChromeDefaultBrowser()) {
                packageName = "com.android.chrome";
            }
        }

        // If no package was chosen, the intent falls back to this app's own package, so it always
        // targets a package.
        if (StringUtils.isEmpty(packageName)) {
            log.warn("no default browser package found");
            packageName = requireContext().getPackageName();
        }

        // setPackage limits the VIEW intent to that one package. NEW_TASK starts it in its own
        // task. If the package cannot handle the URL, startActivity throws, and the error is
        // caught and logged.
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * In persist-boot mode the background is always black and the bitmap is ignored. Otherwise a
     * null bitmap sets the default drawable as background, and a bitmap is set as the image. The
     * scale type follows the policy's stretch flag.
     */
    public void setBG(Bitmap theBitmap) {
        try {
            if (imageViewBG != null) {
                if (LauncherManager.get().isPersistBootLauncher()) {
                    imageViewBG.setImageBitmap(null);
                    imageViewBG.setBackgroundColor(0xFF000000);  // black background
                    return;
                }
                if (theBitmap == null) {
                    imageViewBG.setBackgroundResource(R.drawable.def_background);
                } else {
                    imageViewBG.setImageDrawable(new BitmapDrawable(getResources(), theBitmap));
                }
                if (imageViewBG != null) {
                        // FIT_XY stretches the image to the view's bounds. CENTER keeps its size
                        // and crops or pads it. If currPolicyData is null, the exception is caught
                        // and logged.
                        if (LauncherManager.get().currPolicyData.getKioskGeneral().isBGImageStreach()) {
                            imageViewBG.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            imageViewBG.setScaleType(ImageView.ScaleType.CENTER);
                        }

                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Loads the background for the given kiosk-general object and stores the result on it. Unlike
     * the loader's own caching, this callback stores the result even when it is null.
     */
    void bKBitmap(PolicySubCatagoryKioskGeneral policySubCatagoryKioskGeneral) {
        try {
            new KioskBitmapLoader().loadBKBitmap(policySubCatagoryKioskGeneral, new BitmapCallback() {
                @Override
                public void onBitmapReady(@Nullable Bitmap theBKBitmap) {
                    policySubCatagoryKioskGeneral.thebKBitmap = theBKBitmap;
                }
            });
        } catch (Exception e) {
            log.error("", e);
        }
    }


    /**
     * In persist-boot mode the status-bar area is painted black through the host activity. Other
     * hosts are left unchanged.
     */
    private void updateStatusBarForPersistPackage(){
        try {
            if (getActivity() instanceof LauncherMainActivity){
                LauncherMainActivity activity = (LauncherMainActivity) getActivity();
                activity.setStatusBarAreaColor(Color.BLACK);
            }
        }catch (Exception e){
            log.error(""+e);
        }
    }

    /**
     * Paints the status-bar area red and resets the decor view's system UI flags to 0. This clears
     * any flags set earlier, such as full-screen or hide-navigation flags.
     */
    private void updateStatusBarDefault(){
        try {
            if (getActivity() instanceof LauncherMainActivity) {
                LauncherMainActivity activity = (LauncherMainActivity) getActivity();
                activity.setStatusBarAreaColor(Color.RED);
            }
            getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
        }catch (Exception e){
            log.error(""+e);
        }
    }
    /**
     * Observable.update can arrive on any thread, so the refresh is posted to the UI thread.
     * Updates that arrive while no activity is attached are dropped.
     */
    private Observer onLauncherIconsChanged = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        appsListAdapter.notifyDataSetChanged();
                    }catch (Exception e){
                        log.error("",e);
                    }
                }
            });
        }
    };
    /**
     * Same pattern as the app observer, but it refreshes the bookmark grid after URL metadata
     * changes.
     */
    private Observer installedUrlBasicDatasChanged = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            urlListAdapter.notifyDataSetChanged();
                        }catch (Exception e){
                            log.error("",e);
                        }
                    }
                });

            }
            }
    };

    /**
     * Toggles the container that holds both grids, so apps and bookmarks are hidden or shown
     * together.
     */
    private void setVisibleRecyclerViews(boolean visible){
        try {
            if(containerRecyclerview != null){
                int visibility = View.GONE;
                if(visible) visibility = View.VISIBLE;
                containerRecyclerview.setVisibility(visibility);
            }
        }catch (Exception e){
            log.error("Error setVisibleRecyclerViews, reason: ",e);
        }
    }

    /**
     * Reads "kiosk_density_scaling" on each call, with a default of false. Any failure, such as a
     * missing context, also gives false and selects the legacy path.
     */
    private boolean useDensityScaling(){
        boolean useDensityScaling = false;
        try {
            useDensityScaling = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("kiosk_density_scaling", false);
        }catch (Exception e){
            useDensityScaling = false;
        }
        return useDensityScaling;
    }

    /**
     * Computes the cell size from the policy's icon display size. With density scaling the context
     * and base are passed. Otherwise the base times 2.5 is used, so 120 becomes 300f. A new
     * AutoFitGridLayoutManager replaces the old one on each call.
     */
    private void updateGridLayoutByDisplaySize(RecyclerView recyclerView, int baseSize, int maxCol, int maxRows){
        try {
            ScaleTool.DisplaySize displaySize = ScaleTool.DisplaySize.fromInt(LauncherManager.get().currPolicyData.getKioskGeneral().getIconDisplaySize());

            int size = 0;
            if(useDensityScaling()){
                size =  ScaleTool.getScaleWidthByDisplaySize(getContext(), displaySize, baseSize);
            }else{
                size =  ScaleTool.getScaleWidthByDisplaySize(displaySize, baseSize * LEGACY_PX_FACTOR);
            }

            recyclerView.setLayoutManager(new AutoFitGridLayoutManager(getContext(), size, maxCol, maxRows));

        }catch (Exception e){
            log.error("Error to update grid layout, reason: "+e);
        }
    }

    /**
     * True only when the policy names a non-empty boot package and a launch intent resolves for it
     * on this device. Any exception, including a missing policy, gives false.
     */
    private boolean isBootPackageLaunchable(){
        boolean retval = false;
        try{
            String bootPackage = LauncherManager.get().currPolicyData.getAppWhiteList().getBootPackage();
            if(StringUtils.isNotEmpty(bootPackage)){
                Intent launchIntentForPackage = ActivityTools.getLaunchIntentForPackage(getContext(), bootPackage, OEMHelper.get().isATV(getContext()));
                retval = launchIntentForPackage != null;
            }
        }catch (Exception e){
            log.error("isBootPackageLaunchable", e);
        }
        return retval;
    }

    /**
     * Synchronized, so overlapping calls from initView, updatePolicy and the delay runnable run
     * one at a time.
     */
    private synchronized void handleBootPkg(){
        try{
            log.debug("handleBootPkg");
            boolean delayActive = LauncherManager.get().isBootPersistDelayActive();
            // getAndSet clears the static first-launch flag in the same step as reading it, so the
            // boot package is launched at most once while the flag stays false. During the delay
            // the flag is not touched, so the launch is deferred rather than lost.
            if (!delayActive && LauncherMainActivity.isFirstLaunch.getAndSet( false)){
                log.debug("handleBootPkg, first launch");
                if(LauncherManager.get().currPolicyData.isAppWhite()){
                    log.debug("handleBootPkg, first launch, white");
                    if(LauncherManager.get().currPolicyData.getAppWhiteList().hasBootPackage()){
                        log.debug("handleBootPkg, first launch, white, hasBootPackage");
                        String bookPackage = LauncherManager.get().currPolicyData.getAppWhiteList().getBootPackage();
                        log.debug("handleBootPkg, first launch, white, hasBootPackage "+bookPackage);
                        // Launching is skipped while persist boot lock is paused. In that case the
                        // flag is already cleared, so a later call will not retry the launch.
                        if(StringUtils.isNotEmpty(bookPackage) && !LauncherManager.get().isPausePersistBootLockApp()){
                            Intent launchIntent = ActivityTools.getLaunchIntentForPackage(getContext(), bookPackage, OEMHelper.get().isATV(getContext()));
                            // When no launch intent resolves, the grids and default status bar are
                            // shown and the method returns. This skips both the persist-boot check
                            // and the delay rescheduling below.
                            if (launchIntent != null) {
                                startActivity(launchIntent);
                                log.debug("handleBootPkg, first launch, white, hasBootPackage after start activity");
                            } else {
                                log.warn("handleBootPkg: no launchable intent for boot package: " + bookPackage);
                                setVisibleRecyclerViews(true);
                                updateStatusBarDefault();
                                return;
                            }
                        }
                    }
                }
            } else if (delayActive && LauncherMainActivity.isFirstLaunch.get()){
                log.info("handleBootPkg: first launch deferred, boot persist delay active (remaining={}ms)",
                        LauncherManager.get().getBootPersistDelayRemainingMs());
            }
            // Persist-boot hides the grids and blacks out the background only when the boot app
            // can actually be launched. Otherwise the normal kiosk screen is restored.
            boolean persistBootCondition = LauncherManager.get().isPersistBootLauncher()
                    && isBootPackageLaunchable();
            if(persistBootCondition){
                setVisibleRecyclerViews(false);
                updateStatusBarForPersistPackage();
                setBG(null);
            }else{
                setVisibleRecyclerViews(true);
                updateStatusBarDefault();
            }
            // Re-evaluate when the persist boot delay expires.
            bootDelayHandler.removeCallbacks(bootDelayExpiryRunnable);
            if (delayActive) {
                long delayMs = LauncherManager.get().getBootPersistDelayRemainingMs();
                if (delayMs > 0) {
                    bootDelayHandler.postDelayed(bootDelayExpiryRunnable, delayMs + 100);
                }
            }
        }catch (Exception e){
            log.error("",e);
        }
    }

    /**
     * Unlike the selector preference, the value is passed to Color.parseColor as is, so it needs
     * its own '#' prefix, as in "#RRGGBB". Empty values keep the current color, and parse errors
     * are logged.
     */
    private void setFontColor(TextView textView, String value){
        try {
            if(StringUtils.isNotEmpty(value)) {
                int intcolor = Color.parseColor(value);
                textView.setTextColor(intcolor);
            }
        }catch (Exception e){
            log.error("Error set font color, reason: "+e);
        }
    }

    /**
     * Takes the font color from the current policy. A missing policy is caught and leaves the text
     * color unchanged.
     */
    private void setFontColor(TextView textView){
        try {
            String value = LauncherManager.get().currPolicyData.getKioskGeneral().getFontColor();
            setFontColor(textView, value);
        }catch (Exception e){
            log.error("Error set font color, reason: "+e);
        }
    }
    /**
     * The density path passes the size and the policy's font scale factor. The legacy path passes
     * size * 1.2 without the factor, so size 10 becomes 12.
     */
    private void scaleFont(TextView textView, float size){
        try {
            ScaleTool.DisplaySize displaySize = ScaleTool.DisplaySize.fromInt(LauncherManager.get().currPolicyData.getKioskGeneral().getFontDisplaySize());
            Float factor = LauncherManager.get().currPolicyData.getKioskGeneral().getFontDisplaySizeScale();
            if(useDensityScaling()){
                ScaleTool.scaleTextViewByDisplaySize(textView, displaySize, size, factor);
            }else{
                ScaleTool.scaleTextViewByDisplaySize(textView, displaySize, size * LEGACY_FONT_FACTOR);
            }
        }catch (Exception e){
            log.error("Error scale text view, reason: "+e);
        }
    }

    /**
     * Icons use the policy's icon display size. The density path also passes the context and the
     * icon scale factor. The legacy path passes size * 2.5, so size 80 becomes 200.
     */
    private void scaleImageView(float size, ImageView imageView){
        try {
            ScaleTool.DisplaySize displaySize = ScaleTool.DisplaySize.fromInt(LauncherManager.get().currPolicyData.getKioskGeneral().getIconDisplaySize());
            Float factor = LauncherManager.get().currPolicyData.getKioskGeneral().getIconDisplaySizeScale();
            if(useDensityScaling()){
                ScaleTool.scaleImageViewByDisplaySize(imageView, displaySize, size, getContext(), factor);
            }else{
                ScaleTool.scaleImageViewByDisplaySize(imageView, displaySize, size * LEGACY_PX_FACTOR);
            }
        }catch (Exception e){
            log.error("Error scale icon, reason: "+e);
        }
    }

    /**
     * Click callback that hands the bound item back to the fragment.
     */
    interface OnItemClickListener<T>{
        public void onItemClick(T t);
    }

    /**
     * Holds no list of its own. Each bind and count asks LauncherManager directly, so the grid
     * changes only after notifyDataSetChanged, which the observer and updatePolicy call.
     */
    class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppItemViewHolder>{

        /**
         * The selector color applies only after setSelector has set isHandleColorSelector. Until
         * then, items keep their own background.
         */
        private int                     colorSelector               = Color.WHITE;
        private OnItemClickListener     onItemClickListener;
        private boolean                 isHandleColorSelector       = false;

        AppListAdapter(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public AppListAdapter.AppItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            InstalledAppItemView view = new InstalledAppItemView(getContext());
            return new AppItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AppListAdapter.AppItemViewHolder holder, int position) {
            AppBasicData data = LauncherManager.get().getInstallAppMetaData(position);
            holder.bindView(data);
        }

        @Override
        public int getItemCount() {
            try {
                // A failure while counting is logged and reported as 0 items, so the grid shows
                // empty instead of failing.
                return LauncherManager.get().getAppsCount();
            }catch (Exception e){
                log.error("",e);
            }
            return 0;
        }

        public void setSelector(int color){
            colorSelector = color;
            isHandleColorSelector = true;
        }

        class AppItemViewHolder extends RecyclerView.ViewHolder{
            private InstalledAppItemView installedAppItemView;

            public AppItemViewHolder(InstalledAppItemView installedAppItemView) {
                super(installedAppItemView);
                this.installedAppItemView = installedAppItemView;
            }

            /**
             * Shows the selector color while the item is focused and transparent otherwise. A new
             * drawable is built on each bind.
             */
            private StateListDrawable createSelector(){
                StateListDrawable selector = new StateListDrawable();
                selector.addState(new int[]{android.R.attr.state_focused},
                        new ColorDrawable(colorSelector));
                selector.addState(new int[]{},
                        new ColorDrawable(itemView.getContext().getResources().getColor(android.R.color.transparent)));
                return selector;
            }

            /**
             * Font and icon size are applied on every bind, so a policy change takes effect on the
             * next refresh. The metadata is kept on the view so that a click reads the latest
             * bound item.
             */
            public void bindView(AppBasicData installedAppMetaData){
                scaleFont(installedAppItemView.installedAppItemViewTextView, 10);
                setFontColor(installedAppItemView.installedAppItemViewTextView);
                installedAppItemView.installedAppItemViewTextView.setText(installedAppMetaData.getAppName());
                installedAppItemView.installedAppItemViewImageView.setImageBitmap(installedAppMetaData.getIconBitmap());
                scaleImageView(80, installedAppItemView.installedAppItemViewImageView);
                installedAppItemView.setInstalledAppMetaData(installedAppMetaData);
                if(isHandleColorSelector){
                    itemView.setBackground(createSelector());
                    // Touch-mode focusability is needed so requestFocus succeeds on touch. It lets
                    // the focused color appear when touched. Returning false still lets the click
                    // listener fire.
                    itemView.setFocusableInTouchMode(true);
                    itemView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN){
                                if(v != null){
                                    if(!v.isFocused()){
                                        v.requestFocus();
                                    }
                                }
                            }
                            return false;
                        }
                    });
                }

                // The click reads the item from the view, not from the bind argument. This means
                // the app sent to the fragment is always the last one bound to this view.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppBasicData data = installedAppItemView.getInstalledAppMetaData();
                        onItemClickListener.onItemClick(data);
                    }
                });
            }
        }
    }

    /**
     * Mirrors AppListAdapter for web bookmarks, with rows read live from LauncherManager's URL
     * list.
     */
    class UrlListAdapter extends RecyclerView.Adapter<UrlListAdapter.BookMarkItemViewHolder>{

        private int                     colorSelector               = Color.WHITE;
        private boolean                 isHandleColorSelector       = false;
        private OnItemClickListener onItemClickListener;

        UrlListAdapter(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public UrlListAdapter.BookMarkItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BookmarkItemView view = new BookmarkItemView(getContext());
            return new BookMarkItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BookMarkItemViewHolder holder, int position) {
            UrlBasicData data;
            // If the row lookup fails, a placeholder titled "unknown" with no icon is bound, so
            // the grid keeps its count.
            try{
                data = LauncherManager.get().getUrl(position);
            }catch (Exception e){
                data = new UrlBasicData();
                data.setFavIcon(null);
                data.setTitle("unknown");
                data.setUrl("unknown");
                log.error("",e);
            }
            holder.bindView(data);
        }

        @Override
        public int getItemCount() {
            try{
                return LauncherManager.get().getUrlCount();
            }catch (Exception e){
                log.error("",e);
            }
            return 0;
        }

        public void setSelector(int color){
            colorSelector = color;
            isHandleColorSelector = true;
        }

        class BookMarkItemViewHolder extends RecyclerView.ViewHolder{
            private BookmarkItemView bookmarkItemView;

            public BookMarkItemViewHolder(BookmarkItemView bookmarkItemView) {
                super(bookmarkItemView);
                this.bookmarkItemView = bookmarkItemView;
            }

            private StateListDrawable createSelector(){
                StateListDrawable selector = new StateListDrawable();
                selector.addState(new int[]{android.R.attr.state_focused},
                        new ColorDrawable(colorSelector));
                selector.addState(new int[]{},
                        new ColorDrawable(itemView.getContext().getResources().getColor(android.R.color.transparent)));
                return selector;
            }

            /**
             * The metadata is stored on the view before and after scaling, so a click always sees
             * the bound bookmark.
             */
            public void bindView(UrlBasicData installedAppMetaData){
                bookmarkItemView.setInstalledAppMetaData(installedAppMetaData);
                scaleFont(bookmarkItemView.installedAppItemViewTextView, 10);
                setFontColor(bookmarkItemView.installedAppItemViewTextView);
                bookmarkItemView.setInstalledAppMetaData(installedAppMetaData);
                bookmarkItemView.installedAppItemViewImageView.setImageBitmap(installedAppMetaData.getFavIcon());
                bookmarkItemView.installedAppItemViewTextView.setText(installedAppMetaData.getTitle());
                scaleImageView(80, bookmarkItemView.installedAppItemViewImageView);

                if(isHandleColorSelector){
                    itemView.setBackground(createSelector());
                    itemView.setFocusableInTouchMode(true);
                    itemView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN){
                                if(v != null){
                                    if(!v.isFocused()){
                                        v.requestFocus();
                                    }
                                }
                            }
                            return false;
                        }
                    });
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UrlBasicData data = bookmarkItemView.getInstalledAppMetaData();
                        onItemClickListener.onItemClick(data);
                    }
                });
            }
        }
    }


    /**
     * Loads the kiosk background in one of three ways. A cached bitmap is returned at once on the
     * caller's thread. With no hash and no URL, null is returned at once. Otherwise the work runs
     * on the shared pool and the result is posted to the main thread.
     */
    class KioskBitmapLoader {

        private final ExecutorService ioPool = BITMAP_IO_POOL;
        /**
         * Results are posted through the main looper, so callbacks that touch views run on the UI
         * thread.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public void loadBKBitmap(PolicySubCatagoryKioskGeneral gk, BitmapCallback callback) {

            if (gk.thebKBitmap != null) {
                callback.onBitmapReady((Bitmap)gk.thebKBitmap);
                return;
            }

            String hash = gk.getBkBmpHash();
            String url = gk.getBkImgUrl();

            if (StringUtils.isEmpty(hash) && StringUtils.isEmpty(url)) {
                callback.onBitmapReady(null);
                return;
            }

            ioPool.execute(() -> {
                Bitmap bitmap = null;

                // --- Try URL first ---
                if (StringUtils.isNotEmpty(url)) {
                    try {
                        bitmap = loadFromUrl(url);
                    } catch (Exception e) {
                        log.error("KioskBitmapLoader", "Error loading bitmap", e);
                    }
                }

                // --- Decode hash as fallback ---
                if (bitmap == null && StringUtils.isNotEmpty(hash)) {
                    try {
                        bitmap = (Bitmap) CommonsHelper.imageConverterImpl
                                .strToImage(hash);
                    } catch (Exception e) {
                        log.error("KioskBitmapLoader", "Error decoding bitmap", e);
                    }
                }

                // Only a successful bitmap is cached on the policy object. A failed load will be
                // tried again on the next call.
                if (bitmap != null) {
                    gk.thebKBitmap = bitmap;
                }

                Bitmap result = bitmap;
                mainHandler.post(() -> callback.onBitmapReady(result));
            });
        }

        /**
         * Uses the application context, sized to the current screen width and height. If the
         * fragment is already detached, it returns null instead of loading.
         */
        private Bitmap loadFromUrl(String bitmapUrl) throws IOException {

            Context appContext = getContext() != null
                    ? getContext().getApplicationContext()
                    : null;

            if (appContext == null) return null;

            DisplayMetrics metrics =
                    appContext.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            return ImageTools.loadBitmapFromUrl(
                    appContext,
                    bitmapUrl,
                    screenWidth,
                    screenHeight
            );
        }
    }

    /**
     * The bitmap is null when no background is configured or when every load attempt failed.
     */
    interface BitmapCallback {
        void onBitmapReady(@Nullable Bitmap bitmap);
    }


}
