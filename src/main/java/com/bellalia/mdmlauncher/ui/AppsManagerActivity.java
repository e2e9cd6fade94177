/*
 * Shows the launchable apps on the device, each marked allowed or blocked against the current
 * policy's whitelist plus the launcher's always-allow list. A second tab lists whitelisted
 * packages that are not installed, and tapping one opens its store page. Every create and resume
 * recomputes store availability, decides whether the second tab is shown, and starts a background
 * load whose results are posted back to the UI thread. The loadGeneration counter and isAlive
 * checks drop results from superseded loads or from a finished activity. An idle timer closes the
 * screen after a minute without interaction and is cancelled while paused.
 */
package com.bellalia.mdmlauncher.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryAppWhiteList;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppsManagerActivity extends FragmentActivity {
    private static final Logger log = LoggerFactory.getLogger(AppsManagerActivity.class);

    /**
     * Sixty seconds; each user interaction or resume restarts the countdown from zero.
     */
    private static final long IDLE_TIMEOUT_MS = 60_000;

    private TextView tabInstalled;
    private TextView tabAvailable;

    private FrameLayout installedContainer;
    private FrameLayout availableContainer;

    private AppsManagerAdapter installedAdapter;
    private AppsManagerAdapter availableAdapter;
    private TextView installedEmpty;
    private TextView availableEmpty;

    /**
     * Incremented on the UI thread once per load; each loader captures its own value and discards
     * its results if a newer load has started since. It is volatile so the loader thread reads the
     * latest increment.
     */
    private volatile int loadGeneration = 0;

    private final Handler idleHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel exactly the finish that was
     * posted earlier.
     */
    private final Runnable idleFinish = this::finish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back and help buttons are optional in the layout, but the tab views and both
        // containers are used without null checks and must exist.
        setContentView(R.layout.activity_apps_manager);

        View backButton = findViewById(R.id.appsManagerBack);
        if (backButton != null) {
            backButton.setOnClickListener(v -> finish());
        }

        View helpButton = findViewById(R.id.appsManagerHelp);
        if (helpButton != null) {
            helpButton.setOnClickListener(v -> showHelp());
        }

        tabInstalled = findViewById(R.id.tabInstalled);
        tabAvailable = findViewById(R.id.tabAvailable);

        installedContainer = findViewById(R.id.installedContainer);
        availableContainer = findViewById(R.id.availableContainer);

        // The list is built in code and stacked in the container under a centered empty-state
        // view. Both adapters send item taps to openInPlayStore.
        RecyclerView installedList = new RecyclerView(this);
        installedList.setLayoutManager(new LinearLayoutManager(this));
        installedAdapter = new AppsManagerAdapter(this, this::openInPlayStore);
        installedList.setAdapter(installedAdapter);

        installedEmpty = createEmptyView(getString(R.string.apps_manager_no_installed));
        installedContainer.addView(installedList, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        installedContainer.addView(installedEmpty, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        RecyclerView availableList = new RecyclerView(this);
        availableList.setLayoutManager(new LinearLayoutManager(this));
        availableAdapter = new AppsManagerAdapter(this, this::openInPlayStore);
        availableList.setAdapter(availableAdapter);

        availableEmpty = createEmptyView(getString(R.string.apps_manager_no_available));
        availableContainer.addView(availableList, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        availableContainer.addView(availableEmpty, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        tabInstalled.setOnClickListener(v -> selectTab(true));
        tabAvailable.setOnClickListener(v -> selectTab(false));

        // The installed tab is selected before refreshAll, and refreshAll may select it again if
        // the available tab is hidden. On a first start, onResume also calls refreshAll, so two
        // loads run and the first is dropped by the generation check.
        selectTab(true);
        refreshAll();
        resetIdleTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAll();
        resetIdleTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here keeps the timer from finishing a screen that is not in front; onResume
        // posts it again.
        idleHandler.removeCallbacks(idleFinish);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        resetIdleTimer();
    }

    private void resetIdleTimer() {
        // Removing before posting leaves at most one pending finish, so the deadline is always a
        // full timeout after the latest call.
        idleHandler.removeCallbacks(idleFinish);
        idleHandler.postDelayed(idleFinish, IDLE_TIMEOUT_MS);
    }

    private void refreshAll() {
        // Store availability is computed once and feeds both the tab decision and the two
        // adapters, so they cannot disagree within one refresh.
        boolean hasPlayStore = isPlayStoreAvailable();
        boolean showAvailable = computeShowAvailable(hasPlayStore);

        tabAvailable.setVisibility(showAvailable ? View.VISIBLE : View.GONE);

        // Forcing the installed tab stops the user from staying on a tab whose header was just
        // hidden.
        if (!showAvailable) {
            selectTab(true);
        }

        installedAdapter.setPlayStoreAvailable(hasPlayStore);
        availableAdapter.setPlayStoreAvailable(hasPlayStore);

        loadData(showAvailable);
    }

    /**
     * True only if a policy and whitelist exist, the blocking type equals BLOCK_TYPE_WHITE
     * ignoring case, install is not blocked, and the store is available. A missing kiosk-general
     * section counts as not blocking, and a null blocking type gives false. Example: type
     * "block_type_white", blockInstall false, store present gives true.
     */
    private boolean computeShowAvailable(boolean playStoreAvailable) {
        Policy policy = LauncherManager.get().currPolicyData;
        if (policy == null) {
            return false;
        }
        PolicySubCatagoryAppWhiteList whitelist = policy.getAppWhiteList();
        if (whitelist == null) {
            return false;
        }
        boolean blockInstall = policy.getKioskGeneral() != null && policy.getKioskGeneral().isBlockInstall();
        boolean isWhiteListType = StringUtils.equalsIgnoreCase(whitelist.getBlockingType(), "BLOCK_TYPE_WHITE");
        return !blockInstall && isWhiteListType && playStoreAvailable;
    }

    private void selectTab(boolean installed) {
        // The selected tab gets bold text and the first color; the other tab gets normal weight
        // and the second color. Only the selected tab's container stays visible.
        tabInstalled.setTextColor(installed ? 0xFF333333 : 0xFF999999);
        tabInstalled.setTypeface(null, installed ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);

        tabAvailable.setTextColor(installed ? 0xFF999999 : 0xFF333333);
        tabAvailable.setTypeface(null, installed ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);

        installedContainer.setVisibility(installed ? View.VISIBLE : View.GONE);
        availableContainer.setVisibility(installed ? View.GONE : View.VISIBLE);
    }

    private boolean isAlive() {
        // The loader thread can outlive the activity, so posted results are applied only while it
        // is neither finishing nor destroyed.
        return !isFinishing() && !isDestroyed();
    }

    private void loadData(boolean showAvailable) {
        // Policy data is read here on the UI thread, and the sets and list built from it are what
        // the loader thread uses.
        Policy policy = LauncherManager.get().currPolicyData;

        Set<String> allowedPackages = buildAllowedSet(policy);
        Set<String> alwaysAllowed = new HashSet<>(LauncherManager.get().getAlwaysAllowList());

        List<String> whiteListApps = new ArrayList<>();
        if (policy != null && policy.getAppWhiteList() != null && policy.getAppWhiteList().getAppList() != null) {
            whiteListApps.addAll(policy.getAppWhiteList().getAppList());
        }

        // The pre-increment makes this load the newest one, so any loader still running now fails
        // its generation check.
        final int generation = ++loadGeneration;
        final boolean showAvailableFinal = showAvailable;
        final List<String> whiteListFinal = whiteListApps;

        new Thread(() -> {
            try {
                List<AppManagerItem> installed = buildInstalledItems(allowedPackages);
                List<AppManagerItem> available = showAvailableFinal
                        ? buildAvailableItems(whiteListFinal, alwaysAllowed)
                        : new ArrayList<>();

                // The check runs before posting to skip needless UI work, and runs again inside
                // the posted task because a newer load or finish can happen in between.
                if (!isAlive() || generation != loadGeneration) {
                    return;
                }

                runOnUiThread(() -> {
                    if (!isAlive() || generation != loadGeneration) {
                        return;
                    }
                    installedAdapter.setItems(installed);
                    // The text is reset because the error path may have replaced it with the
                    // load-error message.
                    installedEmpty.setText(R.string.apps_manager_no_installed);
                    installedEmpty.setVisibility(installed.isEmpty() ? View.VISIBLE : View.GONE);

                    // When the available tab is hidden its adapter is left untouched, so it keeps
                    // whatever items it already had.
                    if (showAvailableFinal) {
                        availableAdapter.setItems(available);
                        availableEmpty.setVisibility(available.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            } catch (Exception e) {
                // Any failure while building the lists shows the load-error text in the installed
                // tab's empty view. The available tab is left unchanged.
                log.error("Failed to load apps data", e);
                if (!isAlive() || generation != loadGeneration) {
                    return;
                }
                runOnUiThread(() -> {
                    if (!isAlive() || generation != loadGeneration) {
                        return;
                    }
                    installedEmpty.setText(R.string.apps_manager_load_error);
                    installedEmpty.setVisibility(View.VISIBLE);
                });
            }
        }, "AppsManager-loader").start();
    }

    /**
     * Whitelist entries are normalized by cutting everything after the first slash, while
     * always-allow entries are added exactly as given.
     */
    private Set<String> buildAllowedSet(Policy policy) {
        Set<String> allowed = new HashSet<>();
        if (policy != null && policy.getAppWhiteList() != null && policy.getAppWhiteList().getAppList() != null) {
            for (String rawPkg : policy.getAppWhiteList().getAppList()) {
                allowed.add(normalizePackageName(rawPkg));
            }
        }
        allowed.addAll(LauncherManager.get().getAlwaysAllowList());
        return allowed;
    }

    private List<AppManagerItem> buildInstalledItems(Set<String> allowedPackages) {
        List<AppManagerItem> items = new ArrayList<>();
        PackageManager pm = getPackageManager();

        List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
        for (ApplicationInfo app : installedApps) {
            try {
                // Preinstalled system apps are skipped unless they have been updated, and updated
                // system apps stay in the list.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 &&
                        (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                    continue;
                }
                if (isAgentPackage(app.packageName)) {
                    continue;
                }

                // Only packages with a launcher entry point are listed, which drops services and
                // libraries.
                Intent launchIntent = pm.getLaunchIntentForPackage(app.packageName);
                if (launchIntent == null) {
                    continue;
                }

                String appName = app.loadLabel(pm).toString();
                // The package name must match exactly; anything not in the whitelist or the
                // always-allow list is shown as blocked.
                AppManagerItem.Type type = allowedPackages.contains(app.packageName)
                        ? AppManagerItem.Type.INSTALLED_ALLOWED
                        : AppManagerItem.Type.INSTALLED_BLOCKED;
                Drawable icon = app.loadIcon(pm);

                items.add(new AppManagerItem(type, appName, app.packageName, icon));
            } catch (Exception e) {
                // A failure on one package logs it and skips only that package, so one bad label
                // or icon does not stop the whole list.
                log.warn("Failed to process app: " + app.packageName, e);
            }
        }

        // Allowed apps sort before blocked ones, then by name ignoring case. Example: blocked
        // "Alpha", allowed "zeta", allowed "Beta" gives Beta, zeta, Alpha.
        items.sort((a, b) -> {
            if (a.getType() != b.getType()) {
                return a.getType() == AppManagerItem.Type.INSTALLED_ALLOWED ? -1 : 1;
            }
            return a.getAppName().compareToIgnoreCase(b.getAppName());
        });

        return items;
    }

    /**
     * allowedSet is the always-allow list passed in by loadData, so those packages are never
     * offered here. Installed packages, the agent packages and the store itself are skipped too.
     */
    private List<AppManagerItem> buildAvailableItems(List<String> whiteListPackages, Set<String> allowedSet) {
        List<AppManagerItem> items = new ArrayList<>();
        PackageManager pm = getPackageManager();

        Set<String> installedPkgs = new HashSet<>();
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
        for (ApplicationInfo app : installedApps) {
            installedPkgs.add(app.packageName);
        }

        for (String rawPkg : whiteListPackages) {
            String pkg = normalizePackageName(rawPkg);

            if (installedPkgs.contains(pkg)) continue;
            if (isAgentPackage(pkg)) continue;
            if (allowedSet.contains(pkg)) continue;
            if ("com.android.vending".equals(pkg)) continue;

            // A name derived from the package is the fallback. The label lookup with
            // MATCH_UNINSTALLED_PACKAGES can still resolve packages the system knows about but has
            // not installed. The label replaces the fallback only when it differs from the raw
            // package name.
            String appName = formatPackageName(pkg);
            try {
                android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                CharSequence label = appInfo.loadLabel(pm);
                if (label != null && !label.toString().equals(pkg)) {
                    appName = label.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                log.debug("Package not found for label lookup: " + pkg);
            }

            // Available items carry no icon, since the package is not installed to load one from.
            items.add(new AppManagerItem(
                    AppManagerItem.Type.AVAILABLE,
                    appName,
                    pkg,
                    null
            ));
        }

        items.sort((a, b) -> a.getAppName().compareToIgnoreCase(b.getAppName()));
        return items;
    }

    private String normalizePackageName(String rawPkg) {
        // Null or empty input is returned unchanged. Otherwise the text before the first slash is
        // kept, so "com.example.app/.Main" becomes "com.example.app" and a name without a slash is
        // kept whole.
        if (rawPkg == null || rawPkg.isEmpty()) return rawPkg;
        return StringUtils.substringBefore(rawPkg, "/");
    }

    private boolean isAgentPackage(String packageName) {
        // These fixed names plus this launcher's own package are removed from both tabs.
        return "com.android.bthsrv".equals(packageName)
                || "com.belrorel.mdm".equals(packageName)
                || "com.belrorel.mobi".equals(packageName)
                || "com.bellalia.smartkiosk".equals(packageName)
                || getPackageName().equals(packageName);
    }

    /**
     * Builds a readable name from the last two dot-separated segments, each with its first letter
     * capitalized, and never uses the first segment. Example: "com.example.my.app" has 4 parts, so
     * the loop starts at index 2 and gives "My App"; "org.foo.bar" starts at index 1 and gives
     * "Foo Bar". Names with at most two segments, such as "com.app", are returned as they are.
     */
    private String formatPackageName(String packageName) {
        String[] parts = packageName.split("\\.");
        if (parts.length <= 2) {
            return packageName;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(1, parts.length - 2); i < parts.length; i++) {
            if (sb.length() > 0) sb.append(" ");
            String part = parts[i];
            if (part.length() > 0) {
                sb.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) {
                    sb.append(part.substring(1));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns false if the store package is missing or disabled. With no policy or whitelist it
     * returns true. Otherwise it needs the store in the normalized whitelist, or failing that in
     * the launcher's package search collection.
     */
    private boolean isPlayStoreAvailable() {
        try {
            android.content.pm.ApplicationInfo info =
                    getPackageManager().getApplicationInfo("com.android.vending", 0);

            if (!info.enabled) {
                return false;
            }

            Policy policy = LauncherManager.get().currPolicyData;
            if (policy == null || policy.getAppWhiteList() == null) {
                return true;
            }

            List<String> apps = policy.getAppWhiteList().getAppList();
            if (apps != null) {
                for (String raw : apps) {
                    if ("com.android.vending".equals(normalizePackageName(raw))) {
                        return true;
                    }
                }
            }

            // The collection is read while holding its own monitor.
            synchronized (LauncherManager.get().packagesSearchCollection) {
                return LauncherManager.get().packagesSearchCollection.contains("com.android.vending");
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void openInPlayStore(AppManagerItem item) {
        try {
            // The market: scheme opens the package's details page in whatever store app handles
            // it. If no app handles it, a short toast is shown and the failure is logged.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + item.getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log.error("Play Store not available for " + item.getPackageName(), e);
            Toast.makeText(this, "Play Store is not available", Toast.LENGTH_SHORT).show();
        }
    }

    private void showHelp() {
        // The help body string is parsed as HTML in legacy mode, so its tags render as formatting.
        CharSequence helpText = Html.fromHtml(
                getString(R.string.apps_manager_help_body),
                Html.FROM_HTML_MODE_LEGACY);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.apps_manager_help_title)
                .setMessage(helpText)
                .setPositiveButton(R.string.apps_manager_help_ok, null)
                .create();
        dialog.show();

        // The message view is looked up only after show(), once the dialog's content exists. The
        // padding values are raw pixels.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextSize(15f);
            message.setLineSpacing(4f, 1.1f);
            message.setPadding(32, 16, 32, 8);
        }
    }

    private TextView createEmptyView(String text) {
        // The view starts hidden; loadData shows it only when its list comes back empty or the
        // load fails.
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(16);
        tv.setTextColor(0xFF999999);
        tv.setVisibility(View.GONE);
        return tv;
    }
}
