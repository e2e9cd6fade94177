/*
 * Runs the device enrollment screen. It shows a device ID and an enrollment QR code, lets the user
 * switch between QR and manual account entry, and steps through an optional SCManager
 * download-and-install flow when the view model reports one. Enrollment progress arrives four
 * ways: LiveData from EnrollViewModel, observers on SCManagerClient, RestClient and
 * ProfilesManager, and a background thread that polls the server for a passcode and the enroll
 * status. A second thread rechecks connectivity every ten seconds and redraws the screen through
 * showNetworkOrModeUI whenever connectivity changes. onDestroy stops both threads and removes the
 * three observers attached to shared Observable objects.
 */
package com.android.bthsrv.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.ViewModelProvider;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.atv.ATVManager;
import com.android.bthsrv.profiles.ProfilesManager;
import com.android.bthsrv.ui.enroll.EnrollViewModel;
import com.android.bthsrv.ui.enroll.datamodel.ResultStatus;
import com.android.bthsrv.ui.wizard.ChipsMultiAutoCompleteTextview;
import com.android.bthsrv.ui.wizard.RegisterAsyncTask;
import com.android.bthsrv.ui.wizard.WizardMainActivityImpl;
import com.bellalia.mdmlauncher.tools.QRTools;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.entities.ResponseMetaData;
import com.belrorel.lib.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ScheduledExecutorService;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.commontools.ui.EdgeToEdgeTools;

/**
 * getFocusRecoveryCandidates, near the end, overrides a hook of RemoteFocusActivity and lists the
 * views that can take focus back on this screen.
 */
public class EnrollActivity extends RemoteFocusActivity {

    static Logger log = LoggerFactory.getLogger(EnrollActivity.class);

    private EditText editTextAccountName;

    /**
     * Set by the language selector callback. onSaveInstanceState saves it so that onCreate can
     * reselect the same language after the activity is recreated.
     */
    private String selectedLanguageLocaleCode;

    /**
     * Holds the "group" preference as read in onCreate. onSync2Response treats any later group
     * that is non-empty and differs from it, ignoring case, as proof that the device is now
     * enrolled.
     */
    private String defaultAccount;

    private Button firstProgressCardButton;
    private Button secondProgressCardButton;

    private LinearLayout containerButtons;

    private LinearLayout containerProgress;

    /**
     * Both values are in seconds. Once 300 s have passed since polling started or was last reset,
     * each polling cycle adds 10 s to the interval, up to 900 s.
     */
    private static final long POLLING_INCREASE_THRESHOLD = 300L;
    private static final long POLLING_MAX_INTERVAL = 900L;

    /**
     * Checks connectivity in a loop. It is started by startNetworkPollingThread and cleared by
     * stopNetworkPollingThread.
     */
    private Thread networkPollingThread;

    private ScheduledExecutorService pollingExecutor;

    private TextView titleSecTextView;

    private LinearLayout enrollCardView;

    private LinearLayout progressCardView;

    private Button buttonEnroll;
    private Button buttonWizard;

    private EnrollViewModel enrollViewModel;

    /**
     * Written by onCreate, handleInstallFlowError and the network polling thread. Read by the
     * enroll polling thread, which skips server calls while it is false, and by setControlsState.
     */
    private boolean isNetworkAvailable = false;
    /**
     * Guard flags that let each register and unregister method be called repeatedly while
     * attaching or removing its observer at most once.
     */
    private boolean isRegisteredScManagerObserver = false;
    private boolean isRegisteredAfterRegisteredSuccessObserver = false;

    /**
     * Notified when SCManagerClient reports a service connection. handleScManagerConnected moves
     * its own work onto the UI thread, so the notifying thread does not matter here.
     */
    private final Observer scManagerServiceObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            handleScManagerConnected();
        }
    };

    /**
     * Runs on whichever thread notifies RestClient, so the work is posted to the UI thread. It
     * unregisters itself after the first event, so each registration leads to a single success
     * screen.
     */
    private final Observer afterRegisteredSuccessObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            runOnUiThread(() -> {
                log.debug("Received after registered success event");
                showEnrollSuccess();
                unregisterAfterRegisteredSuccessObserver();
            });
        }
    };

    /**
     * Selects which panel showNetworkOrModeUI draws. The mode is saved by name in the instance
     * state and read back with valueOf.
     */
    private enum EnrollmentMode {
        QR,
        MANUAL,
        INSTALL_SCMANAGER
    }

    /**
     * onCreate always replaces this initial value, with the restored mode or with
     * INSTALL_SCMANAGER.
     */
    private EnrollmentMode lastChosenMode = EnrollmentMode.QR;


    /**
     * Wall-clock time in milliseconds at which the current passcode expires. At 0 no passcode has
     * been fetched yet, and fetchPasscodeIfNeeded's refill time is then negative, so the first
     * cycle fetches at once.
     */
    private volatile long passcodeExpiresAtMillis = 0;
    /**
     * Both startPollingLoop and stopPolling increment this value. An older polling thread exits at
     * its next loop check once the generation it captured no longer matches, even if it never sees
     * the interrupt.
     */
    private volatile long pollGeneration = 0;
    private volatile boolean enrolPollingActive = false;
    /**
     * Monitor that the network polling thread sleeps on. The retry button and
     * stopNetworkPollingThread notify it to cut the 10 s wait short.
     */
    private final Object networkLock = new Object();
    private volatile boolean networkPollingActive = false;
    /**
     * Monitor that the enroll polling thread sleeps on. stopPolling and
     * wakePollingAndResetInterval notify it to end the current sleep early.
     */
    private final Object enrolPollingLock = new Object();
    /**
     * Tracks the ProfilesManager subscription so it is added at most once. It only changes on API
     * 24 and above, matching the guards in the register and unregister methods.
     */
    private boolean syncResponseObserverRegistered = false;




    /**
     * Runs on the thread that notifies ProfilesManager.onSyncResponseArrived. UI changes are
     * therefore posted with runOnUiThread, and polling state is changed under the activity's
     * monitor.
     */
    private Observer onSync2Response = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            try {

                // A device whose account changed from the default is shown as enrolled;
                // otherwise polling is woken up (or restarted).
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EnrollActivity.this);
                // Example: if defaultAccount was "" at creation and the sync stored "abc", the
                // device counts as registered. If the group is still "" or equals defaultAccount
                // in any letter case, polling continues instead.
                String groupAfterSync = prefs.getString("group", defaultAccount);
                boolean isRegistered = !StringUtils.isEmpty(groupAfterSync)
                        && !StringUtils.equalsIgnoreCase(groupAfterSync, defaultAccount);

                if (isRegistered) {
                    log.debug("onSync2Response: already registered");
                    stopPolling();
                    unregisterSyncResponseObserver();
                    // commit writes the flag synchronously, before the success screen is posted
                    // and before the activity finishes five seconds later.
                    PreferenceManager.getDefaultSharedPreferences(EnrollActivity.this).edit().putBoolean("show_wizard", false).commit();
                    runOnUiThread(() -> {
                        unregisterAfterRegisteredSuccessObserver();
                        showEnrollSuccess();
                    });
                    return;
                }

                log.debug("onSync2Response: wake polling and reset interval to 30s");
                // wake polling and reset interval to 30s
                synchronized (EnrollActivity.this) {
                    if (enrolPollingThread == null || !enrolPollingThread.isAlive()) {
                        startPollingLoop();
                    } else {
                        // The thread is still alive, so it is woken and the backoff is reset
                        // instead of a second thread being started.
                        wakePollingAndResetInterval();
                    }
                }
            } catch (Exception e) {
                log.error("Error in onSync2Response handler", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved locale is applied before super.onCreate and setContentView, so the layout is
        // inflated with strings in the chosen language.
        LanguageSelectorView.applyLocaleFromPrefs(this);
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Asks for dark status bar icons, meant for the light background the layout draws behind
        // the system bars.
        androidx.core.view.WindowInsetsControllerCompat wic = androidx.core.view.WindowCompat.getInsetsController(window, window.getDecorView());
        wic.setAppearanceLightStatusBars(true);
        setContentView(R.layout.activity_new_enrollment);
        EdgeToEdgeTools.applySystemBarPadding(this);
        enrollViewModel = new ViewModelProvider(this).get(EnrollViewModel.class);
        Object tag = findViewById(R.id.rootLayout).getTag();
        log.debug("Enroll Layout loaded: {}", tag);

        //set orientation of the activity to landscape on large screens
        if (this.getResources().getConfiguration().smallestScreenWidthDp >= 720) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Manager.get().init(this.getApplicationContext());

        // Snapshot taken before this screen changes any preference. onSync2Response compares later
        // values against it.
        defaultAccount = PreferenceManager.getDefaultSharedPreferences(this).getString("group", "");
        enrollCardView = (LinearLayout) findViewById(R.id.enrollCard);
        progressCardView = (LinearLayout) findViewById(R.id.progressCard);

        buttonEnroll = (Button)findViewById(R.id.buttonEnroll);
        buttonEnroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonEnroll.requestFocus();
                onEnroll();
            }
        });


        buttonWizard = (Button) findViewById(R.id.buttonWizard);
        buttonWizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonWizard.requestFocus();
                onWizard();
            }
        });
        ImageView settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.wizard_action_bar_menu, popupMenu.getMenu());

            // Applies the same item visibility rules as the action bar options menu before the
            // popup is shown.
            if (!onPrepareOptionsMenu(popupMenu.getMenu()))
                return;

            popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
            popupMenu.show();
        });

        editTextAccountName = (EditText) findViewById(R.id.editTextAccountName);

        // In pre-enroll flow, QR mode does not provide account name, so leave empty by default.
        if (!ConfigManager.isOemRegistrationPreEnroll(this)){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String account = prefs.getString("group", "");
            editTextAccountName.setText(account);
        }

        LanguageSelectorView languageSelectorView = (LanguageSelectorView) findViewById(R.id.languageSelector);
        if (languageSelectorView != null) {
            languageSelectorView.setupLanguageSelector(
                    this,
                    LanguageSelectorView.getDefaultLanguages(),
                    language -> selectedLanguageLocaleCode = language.localeCode);
        }

        showTextHyperLink();

        firstProgressCardButton = findViewById(R.id.first_button);
        secondProgressCardButton = findViewById(R.id.second_button);
        OEMManager.get().updateEnrollLayout(this);
        // Passing false draws the ID label without a QR code. The QR code comes later, when the
        // SKIP or connected paths call the no-argument overload, which passes true.
        updateBeforeEnrollUI(false);

        // On recreation a saved mode is restored by name, and a missing one falls back to
        // INSTALL_SCMANAGER. A fresh start also begins in INSTALL_SCMANAGER, which makes the view
        // model check for the service first.
        if (savedInstanceState != null) {
            String modeStr = savedInstanceState.getString("lastChosenMode");
            log.debug("last mode = {}", modeStr);
            if (modeStr != null) {
                lastChosenMode = EnrollmentMode.valueOf(modeStr);
            } else {
                lastChosenMode = EnrollmentMode.INSTALL_SCMANAGER;
            }

            selectedLanguageLocaleCode = savedInstanceState.getString("selectedLanguage");
            if (selectedLanguageLocaleCode != null) {
                // Reselects the saved language in the selector when its locale code matches one of
                // the default languages. An unknown code is ignored.
                for (LanguageSelectorView.LanguageItem language : LanguageSelectorView.getDefaultLanguages()) {
                    if (language.localeCode.equals(selectedLanguageLocaleCode)) {
                        languageSelectorView = (LanguageSelectorView) findViewById(R.id.languageSelector);
                        languageSelectorView.setSelectedLanguage(language);
                        break;
                    }
                }
            }

        } else {
            lastChosenMode = EnrollmentMode.INSTALL_SCMANAGER;
        }
        // Only the install flow listens for the SCManager connection.
        // registerScManagerServiceObserver handles an already active client immediately.
        if(lastChosenMode == EnrollmentMode.INSTALL_SCMANAGER) {
            registerScManagerServiceObserver();
        }
        // The network state is captured before observerEnrollStatus, which asks the view model for
        // its last status only while online.
        isNetworkAvailable = checkInternetConnection(this);
        bindProgressCardView();
        observerEnrollStatus();
        // onCreate already runs on the UI thread, so runOnUiThread runs this at once rather than
        // queuing it.
        runOnUiThread(() -> showNetworkOrModeUI());
        // Started last, so the thread's first "previous" state equals the state the screen was
        // just drawn with, and it redraws only on a later change.
        startNetworkPollingThread();
    }

    private void registerScManagerServiceObserver() {
        if (isRegisteredScManagerObserver) {
            return;
        }
        try {
            SCManagerClient.get().onServiceConnected.addObserver(scManagerServiceObserver);
            isRegisteredScManagerObserver = true;
            log.debug("Registered SCManager service observer");
            // If already active binder is connected on activity creation, re-route immediately.
            if (SCManagerClient.get().active) {
                log.debug("SCManager already active, handling connection immediately");
                handleScManagerConnected();
            }
        } catch (Exception e) {
            log.error("Error registering SCManager service observer: ", e);
        }
    }

    private void unregisterScManagerServiceObserver() {
        if (!isRegisteredScManagerObserver) {
            return;
        }
        try {
            SCManagerClient.get().onServiceConnected.deleteObserver(scManagerServiceObserver);
            log.debug("Unregistered SCManager service observer");
        } catch (Exception e) {
            log.error("Error unregistering SCManager service observer: ", e);
        } finally {
            // The flag is cleared in finally, so a failing deleteObserver still lets a later
            // registration add the observer again.
            isRegisteredScManagerObserver = false;
        }
    }

    /**
     * Leaves the install flow once the service is connected. A MANUAL mode is kept; any other mode
     * becomes QR. Setting SKIP on the view model also reaches handleEnrollStatus through LiveData,
     * whose SKIP case redraws the same enroll card. clearId runs before updateBeforeEnrollUI,
     * which reads the ID for the label and the QR code.
     */
    private void handleScManagerConnected() {
        runOnUiThread(() -> {
            try {
                unregisterScManagerServiceObserver();
                log.debug("SCManager connected, switching back to QR enrollment flow");
                lastChosenMode = (lastChosenMode == EnrollmentMode.MANUAL) ? lastChosenMode : EnrollmentMode.QR;
                enrollViewModel.setStatus(new ResultStatus(ResultStatus.Status.SKIP));
                clearId();
                updateBeforeEnrollUI();
                visibleEnrollCard();
                showNetworkOrModeUI();
            } catch (Exception e) {
                log.error("Error handling SCManager connection event", e);
            }
        });
    }

    private void registerAfterRegisteredSuccessObserver() {
        if (isRegisteredAfterRegisteredSuccessObserver) {
            return;
        }
        try {
            RestClient.get().onAfterRegisteredSuccess.addObserver(afterRegisteredSuccessObserver);
            isRegisteredAfterRegisteredSuccessObserver = true;
            log.debug("Registered after registered success observer");
        } catch (Exception e) {
            log.error("Error registering after registered success observer", e);
        }
    }

    private void unregisterAfterRegisteredSuccessObserver() {
        if (!isRegisteredAfterRegisteredSuccessObserver) {
            return;
        }
        try {
            RestClient.get().onAfterRegisteredSuccess.deleteObserver(afterRegisteredSuccessObserver);
            log.debug("Unregistered after registered success observer");
        } catch (Exception e) {
            log.error("Error unregistering after registered success observer", e);
        } finally {
            isRegisteredAfterRegisteredSuccessObserver = false;
        }
    }



    /**
     * The LiveData observer is tied to this activity's lifecycle, so it is not removed by hand in
     * onDestroy. Offline, no status is requested here, and the screen shows the no-network panel
     * instead.
     */
    private void observerEnrollStatus() {
        enrollViewModel.getStatus().observe(this, this::handleEnrollStatus);
        if(isNetworkAvailable)
            enrollViewModel.checkLastStatus();
    }

    /**
     * Maps each view model status to a screen. A null status falls back to showNetworkOrModeUI.
     */
    private void handleEnrollStatus(ResultStatus status) {
        if (status == null){
            log.warn("Enroll result is empty");
            showNetworkOrModeUI();
            return;
        }
        switch (status.getStatus()) {
            case FOUND_SERVICE_TO_INSTALL:
                showDownloadCard();
                break;
            case DOWNLOAD_SUCCESS:
                showInstallCard();
                break;
            case ERROR:
                handleInstallFlowError(status);
                break;
            case INSTALLED_AND_RUNNING:
            // Whether the service is running or the user skipped, the screen returns to the enroll
            // card. The QR code is regenerated, and MANUAL is kept while any other mode becomes
            // QR.
            case SKIP:
                lastChosenMode = (lastChosenMode == EnrollmentMode.MANUAL) ? lastChosenMode : EnrollmentMode.QR;
                updateBeforeEnrollUI();
                visibleEnrollCard();
                showNetworkOrModeUI();
                break;
            case INSTALLING:
                showInstalling();
                break;
        }
    }

    private void clearId() {
        ConfigManager.get().clearId();
        log.debug("clear id");
    }

    /**
     * Shows a toast for the failed stage and rewinds to the step that can be retried.
     * getMessageResId also resets the view model status. A download or install failure reopens its
     * own card; any other stage rechecks the network and redraws.
     */
    private void handleInstallFlowError(ResultStatus status) {
        ResultStatus.ErrorStage stage = status.getErrorStage();
        log.debug("Install flow error stage: {}", stage);
        int messageRes = getMessageResId(stage);
        Toast.makeText(this, getString(messageRes), Toast.LENGTH_LONG).show();
        lastChosenMode = EnrollmentMode.INSTALL_SCMANAGER;

        if (stage == ResultStatus.ErrorStage.DOWNLOAD) {
            showDownloadCard();
        } else if (stage == ResultStatus.ErrorStage.INSTALL) {
            showInstallCard();
        } else {
            isNetworkAvailable = checkInternetConnection(this);
            showNetworkOrModeUI();
        }
    }

    /**
     * Besides choosing the message, this rewinds the view model status. DOWNLOAD returns to
     * FOUND_SERVICE_TO_INSTALL with the last found service data, so the url is still there for a
     * retry. INSTALL returns to DOWNLOAD_SUCCESS. CHECK and all other stages return to
     * FOUND_SERVICE_TO_INSTALL without data, so a later download click finds no "url" and starts
     * nothing.
     */
    private int getMessageResId(ResultStatus.ErrorStage stage) {
        if (stage == ResultStatus.ErrorStage.DOWNLOAD) {
            int messageRes = R.string.scmanager_error_download;
            enrollViewModel.setStatus(new ResultStatus(ResultStatus.Status.FOUND_SERVICE_TO_INSTALL, enrollViewModel.getLastFoundServiceData()));
            return messageRes;
        }
        if (stage == ResultStatus.ErrorStage.INSTALL) {
            int messageRes = R.string.scmanager_error_install;
            enrollViewModel.setStatus(new ResultStatus(ResultStatus.Status.DOWNLOAD_SUCCESS));
            return messageRes;
        }
        if (stage == ResultStatus.ErrorStage.CHECK) {
            int messageRes = R.string.scmanager_error_check;
            enrollViewModel.setStatus(new ResultStatus(ResultStatus.Status.FOUND_SERVICE_TO_INSTALL));
            return messageRes;
        }

        int messageRes = R.string.scmanager_error_generic;
        enrollViewModel.setStatus(new ResultStatus(ResultStatus.Status.FOUND_SERVICE_TO_INSTALL));
        return messageRes;
    }

    private void showInstalling() {
        showProgressSpinnerCardWithText(getString(R.string.installing_text));
    }

    /**
     * The containers are null until bindProgressCardView runs. An empty text keeps the current
     * title.
     */
    private void showProgressSpinnerCardWithText(String text) {
        if (containerButtons != null) {
            containerButtons.setVisibility(View.GONE);
        }
        if (titleSecTextView != null && StringUtils.isNotEmpty(text)) {
            titleSecTextView.setText(text);
        }
        if (containerProgress != null) {
            containerProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The download and install cards share the second button. handleClick decides which action to
     * start from the view model's current status, not from the button label.
     */
    private void showDownloadCard() {
        if (containerProgress != null) {
            containerProgress.setVisibility(View.INVISIBLE);
        }
        if (secondProgressCardButton != null) {
            secondProgressCardButton.setText(R.string.download_button_text);
            secondProgressCardButton.requestFocus();
        }
        if (titleSecTextView != null) {
            titleSecTextView.setText(R.string.download_text);
        }
        if (containerButtons != null) {
            containerButtons.setVisibility(View.VISIBLE);
        }
        log.debug("showDownloadCard");
    }

    private void showInstallCard() {
        if (containerProgress != null) {
            containerProgress.setVisibility(View.INVISIBLE);
        }
        if (secondProgressCardButton != null) {
            secondProgressCardButton.setText(R.string.install_button_text);
            secondProgressCardButton.requestFocus();
        }
        if (titleSecTextView != null) {
            titleSecTextView.setText(R.string.install_text);
        }
        if (containerButtons != null) {
            containerButtons.setVisibility(View.VISIBLE);
        }
        log.debug("showInstallCard");
    }

    /**
     * Must run after onCreate has assigned firstProgressCardButton and secondProgressCardButton,
     * which are used here without null checks.
     */
    private void bindProgressCardView() {
        containerButtons = findViewById(R.id.buttonsSection);
        containerProgress = findViewById(R.id.progressSection);
        titleSecTextView = findViewById(R.id.titleText);

        firstProgressCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("user selected skip");
                // Stores a preference so that the SCManager prompt is not shown again, then goes
                // straight to the QR panel.
                PreferenceManager.getDefaultSharedPreferences(EnrollActivity.this)
                        .edit()
                        .putBoolean("scmanager_auto_detect_dont_show_again", true)
                        .commit();
                enrollViewModel.setStatus(new ResultStatus(ResultStatus.Status.SKIP));
                updateBeforeEnrollUI();
                visibleEnrollCard();
                showQR();
            }
        });
        secondProgressCardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                handleClick();
            }
        });
    }

    private void hideButtonsProgress() {
        if (containerButtons != null) {
            containerButtons.setVisibility(View.GONE);
        }
    }

    /**
     * The buttons are hidden before any check. A download needs FOUND_SERVICE_TO_INSTALL with a
     * non-empty "url" in the status data. An install needs DOWNLOAD_SUCCESS. Any other status does
     * nothing more.
     */
    private void handleClick() {
        hideButtonsProgress();
        if (enrollViewModel == null) {
            return;
        }
        ResultStatus status = enrollViewModel.getStatus().getValue();
        if (status == null) {
            return;
        }
        if (status.getStatus() == ResultStatus.Status.FOUND_SERVICE_TO_INSTALL) {
            log.debug("user selected download");
            Map<String, Object> data = status.getData();
            if (data != null && data.containsKey("url")) {
                String url = (String) data.get("url");
                if (StringUtils.isEmpty(url)) {
                    log.warn("SCManager url is empty");
                    return;
                }

                showProgressSpinnerCardWithText(getString(R.string.downloading_text));

                enrollViewModel.downloadAsyncSCManager(url);
            }
            return;
        }

        if (status.getStatus() == ResultStatus.Status.DOWNLOAD_SUCCESS) {
            log.debug("user selected install");
            enrollViewModel.installAsyncSCManager();
        }
    }

    private void updateBeforeEnrollUI() {
        updateBeforeEnrollUI(true);
    }

    /**
     * @param generateQR whether to generate the enroll QR code
     */
    private void updateBeforeEnrollUI(boolean generateQR) {
        try {
            // On a system-embedded device the ID comes from SCManager asynchronously through
            // handle10WithSystem. Otherwise it is read directly. An exception is logged, and the
            // QR code and label steps below still run.
            if(ConfigManager.get().is10WithSystem(this) || OEMManager.get().isSystemEmbedded())
                handle10WithSystem();
            else {
                getIDAndGenLabel();
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        if(generateQR){
            generateVisoEnrollQrCode();
        }
        ((TextView) findViewById(R.id.textDeviceId)).setText(ConfigManager.get().getID());
    }

    /**
     * hideEnrollCard does the reverse. Only one of the two cards is visible at a time.
     */
    private void visibleEnrollCard() {
        if (progressCardView != null) {
            progressCardView.setVisibility(View.GONE);
        }
        if (enrollCardView != null) {
            enrollCardView.setVisibility(View.VISIBLE);
        }
    }

    private void hideEnrollCard() {
        if (enrollCardView != null) {
            enrollCardView.setVisibility(View.GONE);
        }
        if (progressCardView != null) {
            progressCardView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * get id and generate label
     */
    private void getIDAndGenLabel(){
        try{
            String id = ConfigManager.get().getID(this);
            genIdLabel(id);
            //in case OEM get ID failed or not implemented
            if(StringUtils.isEmpty(id) && OEMManager.get().isUseOemID()){
                handleOemCantFindID();
            }
        }catch(Exception ex){
            log.error("",ex);
        }
    }

    /**
     * Disables the controls and, if SCManager is not yet active, shows a waiting toast. A named
     * background thread then waits until SCManager is ready, reads the ID and goes back to the UI
     * thread to re-enable the controls and draw the label. The "done" toast appears only when the
     * initial toast was shown.
     */
    private void handle10WithSystem() {
        try {
            setControlsState(false);
            boolean wasActive = true;
            if (!SCManagerClient.get().active) {
                wasActive = false;
                final Toast toast = Toast.makeText(this, getString(R.string.initializing_please_wait), Toast.LENGTH_LONG);
                toast.show();
            }
            genIdLabel(getString(R.string.retrieving_device_id));
            SCManagerClient.get().init(this);
            // A final copy of wasActive, which is reassigned above and so cannot be used inside
            // the anonymous Runnable.
            boolean finalWasActiveAtStart = wasActive;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        SCManagerClient.get().connectToSCManagerAndDOWhenReady(EnrollActivity.this, new Runnable() {
                            public void run() {
                                try {
                                    String id = ConfigManager.get().getID(EnrollActivity.this);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                setControlsState(true);
                                                genIdLabel(id);
                                                if (!finalWasActiveAtStart)
                                                    Toast.makeText(EnrollActivity.this, getString(R.string.initializing_done_and_ready), Toast.LENGTH_LONG).show();
                                            } catch (Exception ex) {
                                                log.error("", ex);
                                            }
                                        }
                                    });
                                } catch (Exception ex) {
                                    log.error("", ex);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        log.error("", ex);
                    }
                }
            });
            t.setName("handle10WithSystem thread");
            t.start();
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * Without a device ID, both buttons are disabled whatever b is. Otherwise the enroll button
     * follows b, and the wizard button is visible only when b is true and the network is up.
     * Example: with an ID, b true and no network, enroll is enabled and the wizard is hidden.
     */
    private void setControlsState(boolean b) {
        boolean noDeviceId = StringUtils.isBlank(ConfigManager.get().getID());
        if (buttonEnroll != null || buttonWizard != null) {
            if (noDeviceId) {
                if (buttonEnroll != null) buttonEnroll.setEnabled(false);
                if (buttonWizard != null) buttonWizard.setEnabled(false);
            } else {
                if (buttonEnroll != null) buttonEnroll.setEnabled(b);
                if (buttonWizard != null) buttonWizard.setVisibility(b && isNetworkAvailable ? View.VISIBLE : View.GONE);
            }
        }
    }


    private void handleOemCantFindID(){
        // Shows a progress dialog while getID(context, true) runs in the background. If the result
        // is empty, the OEM hook runs, and its callback reads the ID again and redraws the label.
        // A non-empty result is drawn at once.
        new AsyncTask<Void, Void, Object>(){
            ProgressDialog progressDialog;

            @Override protected void onPreExecute() {
                progressDialog = ProgressDialog.show(EnrollActivity.this, "", getText(R.string.retrieving_device_id));
            }

            @Override protected Object doInBackground(final Void... unused) {
                return ConfigManager.get().getID(EnrollActivity.this,true);
            }

            @Override protected void onPostExecute(final Object result) {
                progressDialog.dismiss();
                String s = (String) result;
                if(StringUtils.isEmpty(s)){
                    //OEM cannot retrieve the device ID
                    OEMManager.get().onCantFindIDInEnroll(EnrollActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            try{
                                String id = ConfigManager.get().getID(EnrollActivity.this);
                                genIdLabel(id);
                            }catch(Exception ex){
                                log.error("",ex);
                            }
                        }
                    });
                }
                else{
                    //we got id!
                    try {
                        genIdLabel(s);
                    } catch (Exception ex) {
                        log.error("", ex);
                    }
                }
            }
        }.execute();
    }




    /**
     * Writes the device ID to textDeviceId and the app's versionName to textVersion. Callers wrap it because getPackageInfo can
     * throw NameNotFoundException.
     */
    private void genIdLabel(String id) throws PackageManager.NameNotFoundException {
        // An empty ID is shown as the cannot-detect text rather than as a blank label.
        String deviceId = id;
        if (StringUtils.isEmpty(id)) {
            deviceId = getString(R.string.cannot_detect_device_id);
        }

        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        String version = getString(R.string.version);
        ((TextView) findViewById(R.id.textDeviceId)).setText(deviceId);
        ((TextView) findViewById(R.id.textVersion)).setText(packageInfo.versionName);
    }

    /**
     * Needs a non-empty account name. Tags are stored only when at least one is given. The
     * preferences are written with commit, synchronously, before registration starts. The success
     * observer is registered before registerAsync, so the success event cannot arrive before
     * anything listens for it.
     */
    private void onEnroll() {
        String deviceName = String.valueOf(((EditText) findViewById(R.id.editDeviceName)).getText());
        String accountName = editTextAccountName.getText().toString();
        if (StringUtils.isEmpty(accountName)) {
            Toast.makeText(this,getString(R.string.account_name_cannot_be_empty), Toast.LENGTH_LONG).show();
            return;
        }

        HashSet<String> tags = getTags();
        if (tags != null && (!tags.isEmpty())) {
            ConfigManager.get().putStringSet(Manager.get().appContext, "tags", tags);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("profile_name", deviceName).commit();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("group", accountName).commit();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_wizard", false).commit();
        runOnUiThread(() -> {
            registerAfterRegisteredSuccessObserver();
            RegisterAsyncTask.registerAsync(EnrollActivity.this);
        });
    }

    /**
     * Called from pollEnrollStatus on the UI thread once the server reports an account. Polling
     * and the sync observer are stopped, because registration now goes through RegisterAsyncTask
     * and the success observer.
     */
    private void onQrEnroll(String accountName) {
        if (StringUtils.isEmpty(accountName)) {
            Toast.makeText(this,getString(R.string.account_name_cannot_be_empty), Toast.LENGTH_LONG).show();
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("group", accountName).commit();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_wizard", false).commit();
        //stop polling after setting account name
        stopPolling();
        unregisterSyncResponseObserver();
        runOnUiThread(() -> {
            registerAfterRegisteredSuccessObserver();
            RegisterAsyncTask.registerAsync(EnrollActivity.this);
        });
    }

    private void onWizard() {
        Intent i = new Intent(getApplicationContext(), WizardMainActivityImpl.class);
        // With these flags an existing wizard instance is brought to the front and reused instead
        // of being stacked again.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    private void onTerms() {
        // On Android TV, where the shared helper is not used, the terms page is loaded in a
        // WebView inside a dialog. Elsewhere the "landing_terms" preference, when set, overrides
        // the resource and the page is opened with ActivityTools.
        if(ATVManager.get().isATV(this)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            WebView wv;
            wv = new WebView(this);
            wv.loadUrl(getString(R.string.landing_terms));
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParam.setMargins(30, 20, 30, 0);

            linearLayout.addView(wv, linearLayoutParam);
            builder.setView(linearLayout);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    return;

                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
        else{
            String landingTerms = getString(R.string.landing_terms);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String landingTerms2 = sp.getString("landing_terms", landingTerms);
            ActivityTools.openUrlSafely(this, landingTerms2);
        }
    }

    private void onButtonCreateAccountClicked() {
        String def = getString(R.string.landing_createaccount);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The "landing_create_account" preference, when set, overrides the resource value. The
        // same pattern is used for "landing_learn_more_html" below.
        String url = sp.getString("landing_create_account", def);
        ActivityTools.openUrlSafely(this, url);
    }

    private void onLearnMoreClicked() {
        String def = getString(R.string.landing_learn_more_html);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String url = sp.getString("landing_learn_more_html", def);
        ActivityTools.openUrlSafely(this, url);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        log.debug("onCreateOptionsMenu");
        return ActionMenuHelper.get().onCreateOptionsMenu(this,menu, R.menu.wizard_action_bar_menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // After the shared helper prepares the menu, the token session item is made visible when
        // "do_oem_registration" is true. The item is not hidden here when the flag is false.
        ActionMenuHelper.get().onPrepareOptionsMenu(this, menu);
        MenuItem item = menu.findItem(R.id.menu_token_session);
        if (item != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean b = prefs.getBoolean("do_oem_registration", false);
            if (b) {
                item.setVisible(true);
            }
        }
        // Wrapped in a try because findItem returns null when the menu has no privacy item, and
        // the exception is logged rather than thrown.
        try {
            item = menu.findItem(R.id.menu_privacy_policy);
            item.setVisible(StringUtils.equalsIgnoreCase("mdm", "mdmplay"));
        } catch (Exception ex) {
            log.error("", ex);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            // Item handling is left entirely to ActionMenuHelper, so the popup and the action bar
            // behave the same.
            boolean menuItemSelected = ActionMenuHelper.get().onOptionsItemSelected(this, item);

        return menuItemSelected ;
    }


    private void showTextHyperLink() {
        TextView tvSupport = findViewById(R.id.supportText);
        // Each link view is optional in the layout. The support bubble is made visible only when
        // the support text exists.
        if (tvSupport != null) {
            tvSupport.setText(colouredLink(
                    getString(R.string.enroll_need_help),
                    getString(R.string.enroll_link_radix_support_page)
            ));
            tvSupport.setOnClickListener(v -> ActivityTools.openUrlSafely(this,"https://vendor.example/customer-support/"));

            LinearLayout supportBubble = findViewById(R.id.supportBubble);
            supportBubble.setVisibility(View.VISIBLE);
        }

        TextView tvTerms = findViewById(R.id.textViewTerms);
        if (tvTerms != null) {
            tvTerms.setText(colouredLink(
                    getString(R.string.enroll_terms_of_service),
                    getString(R.string.enroll_link_terms_of_service)
            ));
            tvTerms.setOnClickListener(v -> onTerms());
        }

        TextView tvCreateAccount = findViewById(R.id.CreateAccount);
        if (tvCreateAccount != null) {
            tvCreateAccount.setText(colouredLink(
                    getString(R.string.enroll_dont_have_account),
                    getString(R.string.enroll_link_sign_up_now)
            ));
            tvCreateAccount.setOnClickListener(v -> onButtonCreateAccountClicked());
        }
    }

    /**
     * Colours only the first occurrence of linkPart. Example: for "Need help? Visit support" and
     * "Visit support", start is 11 and end is 24. If a translation does not contain linkPart, the
     * text is returned without colour.
     */
    private CharSequence colouredLink(String fullText, String linkPart) {
        SpannableString spannable = new SpannableString(fullText);
        int start = fullText.indexOf(linkPart);
        if (start >= 0) {
            int end = start + linkPart.length();
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#2A7BE4")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    @Override
    protected int[] getFocusRecoveryCandidates() {
        // The views that RemoteFocusActivity's recovery may move focus back to. Every ID here
        // belongs to this activity's layout.
        return new int[]{
                R.id.editTextAccountName,
                R.id.buttonEnroll,
                R.id.manualInputButton,
                R.id.buttonWizard,
                R.id.settingsButton};
    }

    /**
     * Switches to the progress card with loading text and asks the view model for its last status.
     * The answer arrives in handleEnrollStatus.
     */
    private void showInstallSCManager() {
        lastChosenMode = EnrollmentMode.INSTALL_SCMANAGER;
        String loadingText = getString(R.string.loading_text);
        hideEnrollCard();
        showProgressSpinnerCardWithText(loadingText);
        enrollViewModel.checkLastStatus();
    }
    private void showQR() {
        lastChosenMode = EnrollmentMode.QR;
        findViewById(R.id.inputManualSection).setVisibility(View.GONE);
        findViewById(R.id.qrMessageSection).setVisibility(View.VISIBLE);
        findViewById(R.id.successOrFailedSection).setVisibility(View.GONE);
        buttonWizard.setVisibility(View.VISIBLE);
        Button manualInputButton = findViewById(R.id.manualInputButton);
        manualInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualInputButton.requestFocus();
                showManual();
            }
        });
        // startPollingLoop stops any earlier thread first, so calling showQR repeatedly leaves
        // only one poller. The sync observer is registered at most once.
        startPollingLoop();
        registerSyncResponseObserver();
    }

    private void showManual() {
        lastChosenMode = EnrollmentMode.MANUAL;
        findViewById(R.id.inputManualSection).setVisibility(View.VISIBLE);
        findViewById(R.id.qrMessageSection).setVisibility(View.GONE);
        findViewById(R.id.successOrFailedSection).setVisibility(View.GONE);
        editTextAccountName.requestFocus();
        Button backQrButton = findViewById(R.id.backQrButton);
        backQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backQrButton.requestFocus();
                showQR();
            }
        });
        // no polling in manual mode
        stopPolling();
        unregisterSyncResponseObserver();
    }

    private void showNoNetwork(){
        findViewById(R.id.inputManualSection).setVisibility(View.GONE);
        findViewById(R.id.qrMessageSection).setVisibility(View.GONE);
        findViewById(R.id.successOrFailedSection).setVisibility(View.VISIBLE);
        findViewById(R.id.successSection).setVisibility(View.GONE);
        findViewById(R.id.failedSection).setVisibility(View.VISIBLE);
        ImageView imageView = findViewById(R.id.successOrFailedSectionImage);
        imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_internet));
        Button installAgainButton = findViewById(R.id.retryButton);
        // Retry does not check the network itself. It wakes the network polling thread, which
        // redraws the screen only if connectivity has changed since its last check.
        installAgainButton.setOnClickListener(v -> {
            installAgainButton.requestFocus();
            synchronized (networkLock) {
                networkLock.notifyAll();
            }
        });
    }

    private void showEnrollSuccess(){
        findViewById(R.id.inputManualSection).setVisibility(View.GONE);
        findViewById(R.id.qrMessageSection).setVisibility(View.GONE);
        findViewById(R.id.successOrFailedSection).setVisibility(View.VISIBLE);
        findViewById(R.id.successSection).setVisibility(View.VISIBLE);
        findViewById(R.id.failedSection).setVisibility(View.GONE);
        ImageView imageView = findViewById(R.id.successOrFailedSectionImage);
        imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.big_checkmark));
        //close after 5 seconds
        final android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(() -> {
            if (!EnrollActivity.this.isFinishing()) {
                EnrollActivity.this.finish();
            }
        }, 5000);
    }

    private void generateQRCode(String type, String data, String tag) {
        Bitmap bitmap = QRTools.generateQRCodeEnrol(type, data, tag, "#4e8cf9");
        ImageView imageView = findViewById(R.id.qrCodeImage);
        runOnUiThread(() -> imageView.setImageBitmap(bitmap));
    }

    private void generateVisoEnrollQrCode() {
        String deviceId = ConfigManager.get().getID();
        if (StringUtils.isBlank(deviceId)) {
            log.warn("Skipping QR code generation because device ID is missing");
            runOnUiThread(() -> {
                ImageView imageView = findViewById(R.id.qrCodeImage);
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_warning));
                TextView textViewDeviceId = findViewById(R.id.textDeviceId);
                textViewDeviceId.setText("-");
            });
            return;
        }
        String defaultServer = ConfigManager.get().getString("server_uri_A", "https://mdm.example/rest/");
        // Example: a server value ending in /rest/ becomes a base ending in /#/login?deviceid=,
        // and an ID of 123 is appended. An "enroll_url" in configManagerCommon replaces the base
        // before the ID is appended.
        String enrollUrl = defaultServer.replace("/rest/", "/#/login?deviceid=");
        if (Manager.get().configManagerCommon != null) {
            enrollUrl = Manager.get().configManagerCommon.getString("enroll_url", enrollUrl) + deviceId;
        } else {
            enrollUrl =  enrollUrl + deviceId;
        }
        String finalEnrollUrl = enrollUrl;
        runOnUiThread(()->{
            generateQRCode("url", finalEnrollUrl, null);

        });
    }


    /**
     * Splits the tag field on commas, trims each part and drops empty ones. Example: "a, b,,a "
     * gives {a, b}.
     */
    private HashSet<String> getTags() {
        ChipsMultiAutoCompleteTextview view = findViewById(R.id.multiAutoCompleteTextViewTags);
        String tagsStr = view.getText().toString();
        String[] tags = tagsStr.split(",");
        HashSet<String> hashSet = new HashSet<>();
        for (String s:tags){
            s = s.trim();
            if (!s.isEmpty())
                hashSet.add(s);
        }
        return hashSet;

    }

    /**
     * The current sleep between polling cycles, in seconds. It starts at 30 and is reset to 30 by
     * startPollingLoop and wakePollingAndResetInterval.
     */
    private long pollingInterval = 30L;

    // Track start time to implement the >5 minutes rule
    private long pollingStartTime = 0L;

    private Thread enrolPollingThread;

    /**
     * Synchronized on the activity so that starting and stopping never interleave. The previous
     * thread is stopped before state is reset and a new generation is taken.
     */
    private synchronized void startPollingLoop() {
        stopPolling(); // ensure any previous polling thread is stopped
        enrolPollingActive = true;
        pollingInterval = 30L;
        pollingStartTime = System.currentTimeMillis();
        final long generation = ++pollGeneration;

        enrolPollingThread = new Thread(() -> {
            while (enrolPollingActive && generation == pollGeneration) {
                try {
                    // Offline, the loop keeps sleeping without calling the server, so it resumes
                    // by itself once isNetworkAvailable is true again.
                    if (isNetworkAvailable) {
                        fetchPasscodeIfNeeded();
                        pollEnrollStatus();
                    }

                    // The sleep is shortened so a new passcode is fetched 60 s before the old one
                    // expires. Example: with a 30 s interval and 70 s left, timeToRefill is 10000
                    // ms and the sleep is 10 s. With 50 s left, timeToRefill is negative and the
                    // 1000 ms floor applies.
                    long sleepMs = pollingInterval * 1000L;
                    long now = System.currentTimeMillis();
                    if (passcodeExpiresAtMillis > now) {
                        long timeToRefill = passcodeExpiresAtMillis - 60000L - now;
                        sleepMs = Math.min(sleepMs, Math.max(timeToRefill, 1000L));
                    }
                    synchronized (enrolPollingLock) {
                        enrolPollingLock.wait(sleepMs);
                    }

                    // Backoff: after 300 s the interval grows by 10 s per cycle, 40, 50 and so on,
                    // and stays at 900 s once reached.
                    if (((System.currentTimeMillis() - pollingStartTime) / 1000L) >= POLLING_INCREASE_THRESHOLD) {
                        long incremented = Math.min(pollingInterval + 10L, POLLING_MAX_INTERVAL);
                        if (incremented != pollingInterval) {
                            pollingInterval = incremented;
                            log.debug("Polling interval increased to {} seconds", pollingInterval);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt while polling is still active only ends the current sleep.
                    // After stopPolling, the interrupt flag is restored and the loop exits.
                    if (!enrolPollingActive) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } catch (Exception e) {
                    log.error("Unexpected error in polling loop", e);
                    // Any other failure is logged, and the loop waits 10 s before retrying, so an
                    // error that repeats does not spin.
                    synchronized (enrolPollingLock) {
                        try {
                            enrolPollingLock.wait(10000L);
                        } catch (InterruptedException interruptedException) {
                            if (!enrolPollingActive) {
                                break;
                            }
                        }
                    }
                }
            }
        });
        enrolPollingThread.setName("EnrollPollingThread");
        enrolPollingThread.start();
    }

    /**
     * The generation is bumped first, so the old thread exits at its next loop check even if the
     * interrupt lands outside wait. The reference is cleared only when the thread was alive.
     */
    private synchronized void stopPolling() {
        pollGeneration++;
        enrolPollingActive = false;
        if (enrolPollingThread != null && enrolPollingThread.isAlive()) {
            enrolPollingThread.interrupt();
            synchronized (enrolPollingLock) {
                enrolPollingLock.notifyAll();
            }
            enrolPollingThread = null;
        }
    }

    private void fetchPasscodeIfNeeded() {
        long now = System.currentTimeMillis();
        // Fetches only within 60 s of expiry, or at once when no passcode is known. Example: a
        // code valid for 300 s is refreshed after about 240 s.
        long refillAt = passcodeExpiresAtMillis - 60000L;
        if (now < refillAt) {
            return;
        }

        boolean passcodeVisible = false;
        try {
            String id = ConfigManager.get().getID();
            if (StringUtils.isNotBlank(id)) {
                String rp = "/sl/device/passcode/generate/" + id;
                ResponseMetaData r2 = RestClient.get().getDataFromServer(rp, ResponseMetaData.class, "POST");
                if (r2 != null && r2.getData() != null) {
                    Object codeObj = r2.getData().get("code");
                    Object expObj = r2.getData().get("expiresInSeconds");
                    // Unexpected types throw ClassCastException, which the catch below logs at
                    // debug level like any other fetch failure.
                    String codeText = (String) codeObj;
                    Number expText = (Number) expObj;
                    if (StringUtils.isNotBlank(codeText) && expText != null) {
                        long expiresInMs = expText.longValue() * 1000L;
                        passcodeExpiresAtMillis = System.currentTimeMillis() + expiresInMs;
                        passcodeVisible = true;

                        runOnUiThread(() -> {
                            TextView textViewPasscode = findViewById(R.id.textViewPasscode);
                            if (textViewPasscode != null) {
                                textViewPasscode.setText(getString(R.string.enroll_passcode_text, codeText));
                                textViewPasscode.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Passcode generate not available: {}", e.getMessage());
        }

        // The passcode view is hidden only when no new code arrived and a previously fetched code
        // has actually expired. A failed first fetch, with the expiry still 0, leaves the view as
        // it was.
        if (!passcodeVisible && passcodeExpiresAtMillis > 0 && System.currentTimeMillis() >= passcodeExpiresAtMillis) {
            runOnUiThread(() -> {
                TextView textViewPasscode = findViewById(R.id.textViewPasscode);
                if (textViewPasscode != null) {
                    textViewPasscode.setText("");
                    textViewPasscode.setVisibility(View.GONE);
                }
            });
        }
    }

    private void pollEnrollStatus() {
        try {
            String deviceId = ConfigManager.get().getID();
            String requestPath = "/sl/device/getenrollstatus/" + deviceId;

            // Use RestClient to perform GET request
            ResponseMetaData response = RestClient.get().getDataFromServer(requestPath, ResponseMetaData.class);

            if (response != null && response.getData() != null) {
                String status = (String) response.getData().get("status");
                runOnUiThread(() -> {
                    switch (status) {
                    // A pending QR enrollment carries the account name, and onQrEnroll stores it
                    // and starts registration.
                    case "qrEnrollPending":
                        String accountName = (String) response.getData().get("accountName");
                        log.debug("Registered to account {}", accountName);
                        onQrEnroll(accountName);
                        break;

                    case "qrEnrollNotFound":
                        log.debug("Not registered yet.");
                        break;

                    case "qrEnrollError":
                        String errorMessage = (String) response.getData().get("errorMessage");
                        log.error("Enrollment error: {}", errorMessage);
                        break;

                    default:
                        log.warn("Unknown status: {}", status);
                        break;
                    }
                });

            } else {
                log.error("Response or data is null");
            }
        } catch (Exception e) {
            log.error("Error during polling", e);
        }
    }
    @Override
    protected void onDestroy() {
        // Observers and threads are released here, so neither an Observable nor a polling thread
        // keeps using this activity after it is destroyed.
        super.onDestroy();
        unregisterScManagerServiceObserver();
        unregisterAfterRegisteredSuccessObserver();
        try {
            stopPolling();
            stopNetworkPollingThread();
            unregisterSyncResponseObserver();
        } catch (Exception ex) {
            log.error("stopPolling error", ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // lastChosenMode is never null, so name() is always available for onCreate to restore with
        // valueOf.
        outState.putString("lastChosenMode", lastChosenMode.name());
        if (selectedLanguageLocaleCode != null) {
            outState.putString("selectedLanguage", selectedLanguageLocaleCode);
        }
    }

    private boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Counts as online only when the active network both offers internet and is validated. A
        // connection that is up but not validated counts as offline.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void showNetworkOrModeUI() {
        // Started by RegisterAsyncTask after a registration (extra "deviceid"): show the device enrolled.
        if (getIntent().hasExtra("deviceid")) {
            visibleEnrollCard();
            showEnrollSuccess();
            return;
        }
        if (!isNetworkAvailable) {
            visibleEnrollCard();
            showNoNetwork();
            return;
        }

        if (lastChosenMode == EnrollmentMode.MANUAL) {
            showManual();
        } else if (lastChosenMode == EnrollmentMode.QR) {
            showQR();
        } else if (lastChosenMode == EnrollmentMode.INSTALL_SCMANAGER) {
            showInstallSCManager();
        } else {
            log.warn("lastChosenMode not defined");
        }
    }

    /**
     * Replaces any running checker. The loop compares each check with the last state and, only on
     * a change, updates isNetworkAvailable and redraws on the UI thread. It then waits up to 10 s
     * or until networkLock is notified.
     */
    private void startNetworkPollingThread() {
        stopNetworkPollingThread();
        networkPollingActive = true;
        networkPollingThread = new Thread(() -> {
            boolean previousNetworkState = isNetworkAvailable;
            while (networkPollingActive) {
                boolean currentNetworkState = checkInternetConnection(this);
                if (currentNetworkState != previousNetworkState) {
                    isNetworkAvailable = currentNetworkState;
                    previousNetworkState = currentNetworkState;
                    runOnUiThread(this::showNetworkOrModeUI);
                }

                synchronized (networkLock) {
                    try {
                        networkLock.wait(10_000L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        });
        networkPollingThread.setName("NetworkPollingThread");
        networkPollingThread.start();
    }

    /**
     * Clears the flag, interrupts the thread and notifies its monitor, so the thread leaves its
     * wait and exits instead of waiting up to 10 s.
     */
    private void stopNetworkPollingThread() {
        networkPollingActive = false;
        if (networkPollingThread != null && networkPollingThread.isAlive()) {
            networkPollingThread.interrupt();
            synchronized (networkLock) {
                networkLock.notifyAll();
            }
        }
        networkPollingThread = null;
    }

    /**
     * Resets the 30 s interval and the backoff clock, then ends the current sleep, so the next
     * poll runs at once and the 300 s rule restarts.
     */
    private void wakePollingAndResetInterval() {
        pollingInterval = 30L;
        pollingStartTime = System.currentTimeMillis();
        synchronized (enrolPollingLock) {
            enrolPollingLock.notifyAll();
        }
    }

    private void registerSyncResponseObserver() {
        // Both methods act only on API 24 and above. Below that, the sync observer is never added,
        // so the flag stays false and removal is skipped as well.
        if (!syncResponseObserverRegistered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ProfilesManager.get().onSyncResponseArrived.addObserver(onSync2Response);
            syncResponseObserverRegistered = true;
        }
    }

    private void unregisterSyncResponseObserver() {
        if (syncResponseObserverRegistered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ProfilesManager.get().onSyncResponseArrived.deleteObserver(onSync2Response);
            syncResponseObserverRegistered = false;
        }
    }
}
