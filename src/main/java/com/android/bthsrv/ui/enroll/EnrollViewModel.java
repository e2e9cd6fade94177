/*
 * Runs an enrollment step that checks for, downloads and installs an SC manager component, and
 * reports each stage through one ResultStatus LiveData bound to the SavedStateHandle. The public
 * async methods queue work on a single-thread executor, so check, download and install tasks run
 * one at a time, in the order they were submitted, on a worker thread. Each task posts its outcome
 * with postValue, and any outcome that is not an error is also stored through saveHandleState.
 * Failures become ERROR statuses tagged with the stage that failed. After creation, callers use
 * checkLastStatus to either replay a saved status or start the check.
 */
package com.android.bthsrv.ui.enroll;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.android.bthsrv.ui.enroll.datamodel.ResultStatus;
import com.bellalia.scmanager.SCManagerClient;
import com.bellalia.scmanager.SCManagerHelper;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;

public class EnrollViewModel extends AndroidViewModel {
    static Logger log =  LoggerFactory.getLogger(EnrollViewModel.class);

    private static final String KEY_STATUS = "key_status";

    /**
     * saveHandleState uses this handler to move state writes from worker threads to the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private SavedStateHandle handle;
    private MutableLiveData<ResultStatus> status;
    private ExecutorService executorService;

    /**
     * Holds the data map from the latest FOUND_SERVICE_TO_INSTALL result. It is volatile because a
     * worker thread writes it while callers read it through the getter.
     */
    private volatile Map lastFoundServiceData;

    public EnrollViewModel(@NonNull Application application, SavedStateHandle handle) {
        super(application);
        this.handle = handle;
        // Binding status to the handle's LiveData for KEY_STATUS lets a saved status reach
        // observers again after the view model is recreated.
        this.status = handle.getLiveData(KEY_STATUS) != null ? handle.getLiveData(KEY_STATUS) : new MutableLiveData<>();
        log.debug("EnrollViewModel created, status: " + status.getValue());
        try {
            executorService = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
            log.error("Error initializing executor service: ", e);
        }
    }


    @Override
    protected void onCleared() {
        super.onCleared();
        try {
            if (executorService != null) {
                executorService.shutdown();
            }
        } catch (Exception e) {
            log.error("Error shutting down executor service: ", e);
        }
    }

    public LiveData<ResultStatus> getStatus() {
        return status;
    }

    public Map getLastFoundServiceData() {
        return lastFoundServiceData;
    }

    /**
     * Null is ignored. This method calls setValue, so it must run on the main thread; worker tasks
     * use postValue instead.
     */
    public void setStatus(ResultStatus status) {
        if (status == null) {
            return;
        }
        saveHandleState(status);
        this.status.setValue(status);
    }

    /**
     * With no saved status, this starts the check. Otherwise it re-posts the saved status so
     * observers handle it again, and restores lastFoundServiceData from its data map. Only
     * FOUND_SERVICE_TO_INSTALL statuses built here carry a data map.
     */
    public void checkLastStatus() {
        if (status != null) {
            ResultStatus lastStatus = status.getValue();
            if (lastStatus == null) {
                log.warn("Last status is empty");
                checkAsyncFoundService();
                return;
            }
            lastFoundServiceData = status.getValue().getData();
            log.debug("Last status: " + lastStatus.getStatus());
            status.postValue(lastStatus);
        } else {
            log.warn("Status is empty");
        }
    }

    public void removeLastStatus() {
        if (handle != null) {
            handle.remove(KEY_STATUS);
        }
    }

    private void checkAsyncFoundService() {
        try {
            // If the executor rejects the task, for example after onCleared has shut it down, the
            // failure becomes a CHECK error and is not thrown to the caller.
            executorService.execute(this::checkFoundServiceToInstall);
        } catch (Exception e) {
            log.error("Error scheduling check task: ", e);
            postError(ResultStatus.ErrorStage.CHECK);
        }
    }

    public void downloadAsyncSCManager(String url) {
        try {
            executorService.execute(() -> downloadSCManager(url));
        } catch (Exception e) {
            log.error("Error scheduling download task: ", e);
            postError(ResultStatus.ErrorStage.DOWNLOAD);
        }
    }

    /**
     * The executor has a single thread, so an install queued after a download starts only when the
     * download task has returned.
     */
    public void installAsyncSCManager() {
        try {
            executorService.execute(this::installSCManager);
        } catch (Exception e) {
            log.error("Error scheduling install task: ", e);
            postError(ResultStatus.ErrorStage.INSTALL);
        }
    }

    /**
     * INSTALLING is posted only after the install call returns without throwing. This worker
     * thread then blocks until the service is confirmed or the wait ends.
     */
    private void installSCManager () {
        try {
            SCManagerHelper.installSCManager(getApplication());

        } catch (Exception e) {
            log.error("Error installing SC Manager: ", e);
            postError(ResultStatus.ErrorStage.INSTALL);
            return;
        }

        ResultStatus newStatus = new ResultStatus(ResultStatus.Status.INSTALLING);
        saveHandleState(newStatus);
        status.postValue(newStatus);

        waitingForInstalling();
    }

    private void waitingForInstalling () {
        log.debug("waiting for installing thread started");
        // 30 seconds converts to 30000 ms, the limit passed to the running-and-bind check.
        long maxWaitMS = TimeUnit.SECONDS.toMillis(30);
        boolean success = SCManagerHelper.ensureSCManagerRunningAndBind(getApplication(), maxWaitMS);

        // The three branches only choose a log message that narrows down the cause; each of them
        // ends in the same INSTALL error.
        if (!success) {
            if (!SCManagerClient.get().isSystemAvailable(getApplication())) {
                log.error("SCManager not installed after waiting!");
            } else if (!SCManagerClient.get().active) {
                log.error("SCManager installed but service not active");
            } else {
                log.error("SCManager verification failed");
            }
            postError(ResultStatus.ErrorStage.INSTALL);
            return;
        }

        log.debug("SCManager installed and service active");
        ResultStatus newStatus = new ResultStatus(ResultStatus.Status.INSTALLED_AND_RUNNING);
        saveHandleState(newStatus);
        status.postValue(newStatus);
    }

    /**
     * SavedStateHandle.set updates the key's LiveData with setValue, which must not run on a
     * worker, so the write is posted to the main thread. It therefore takes effect after this
     * method returns.
     */
    private void saveHandleState(ResultStatus status) {
        if (handle == null) return;

        mainHandler.post(() -> {
            handle.set(KEY_STATUS, status);
        });
    }

    private void downloadSCManager(String url) {
        try {
            SCManagerHelper.downloadSCManager(getApplication(), url);
        } catch (Exception e) {
            log.error("Error downloading SCManager: ", e);
            postError(ResultStatus.ErrorStage.DOWNLOAD);
            return;
        }
        ResultStatus newStatus = new ResultStatus(ResultStatus.Status.DOWNLOAD_SUCCESS);
        saveHandleState(newStatus);
        status.postValue(newStatus);
    }

    /**
     * The checks run in this order: a root process gets SKIP; a system process, or one where the
     * manager is available at system level, gets INSTALLED_AND_RUNNING; otherwise a non-null map
     * from checkSCManager gives FOUND_SERVICE_TO_INSTALL with that map, and null gives SKIP.
     */
    private void checkFoundServiceToInstall() {
        Map resultCheck = null;
        // The flag moves the error post outside the try, so only an exception from the check
        // itself causes a CHECK error.
        boolean error=false;

        try {
            log.debug("Checking SCManager...");
            if (ProcessTools.root) {
                log.debug("skipping SCManager check.");
                ResultStatus newStatus = new ResultStatus(ResultStatus.Status.SKIP);
                saveHandleState(newStatus);
                status.postValue(newStatus);
                return;
            }

            boolean isSystemProcess = ProcessTools.system || SCManagerClient.get().isSystemAvailable(getApplication());
            if(isSystemProcess){
                log.debug("Running as system, skipping SCManager check.");
                ResultStatus newStatus = new ResultStatus(ResultStatus.Status.INSTALLED_AND_RUNNING);
                saveHandleState(newStatus);
                status.postValue(newStatus);
                return;
            }
            resultCheck = SCManagerHelper.checkSCManager(getApplication());
        } catch (Exception e) {
            log.error("Error checking SCManager: ", e);
            error = true;
        }

        if (error) {
            postError(ResultStatus.ErrorStage.CHECK);
            return;
        }

        if (resultCheck != null) {
            lastFoundServiceData = resultCheck;
            ResultStatus newStatus = new ResultStatus(ResultStatus.Status.FOUND_SERVICE_TO_INSTALL, resultCheck);
            saveHandleState(newStatus);
            status.postValue(newStatus);
        } else {
            lastFoundServiceData =null;
            ResultStatus newStatus = new ResultStatus(ResultStatus.Status.SKIP);
            saveHandleState(newStatus);
            status.postValue(newStatus);
        }
    }

    /**
     * Error statuses are posted here without calling saveHandleState.
     */
    private void postError (ResultStatus.ErrorStage stage) {
        status.postValue(new ResultStatus(ResultStatus.Status.ERROR, stage));
    }
}
