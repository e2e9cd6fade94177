/*
 * Holds the result of one enrollment step: a Status, an optional data map and an ErrorStage. It is
 * Parcelable so it can be stored in saved state, and its data map travels through the parcel as
 * JSON text produced by JsonTools and parsed back as a plain Map.
 */
package com.android.bthsrv.ui.enroll.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

public class ResultStatus implements Parcelable {
    static Logger log =  LoggerFactory.getLogger(ResultStatus.class);

    public enum Status {
        FOUND_SERVICE_TO_INSTALL,
        SKIP,
        DOWNLOAD_SUCCESS,
        INSTALLING,
        INSTALLED_AND_RUNNING,
        ERROR;
    }

    public enum ErrorStage {
        CHECK, DOWNLOAD, INSTALL, UNKNOWN;
    }

    private Map data;
    private Status status;

    private ErrorStage errorStage;

    public ResultStatus(Status status) {
        this(status, null, null);
    }

    public ResultStatus(Status status, Map data) {
        this(status, data, null);
    }

    public ResultStatus(Status status, ErrorStage errorStage) {
        this(status, null, errorStage);
    }

    private ResultStatus(Status status, Map data, ErrorStage errorStage) {
        this.status = status;
        this.data = data;
        // A missing stage becomes UNKNOWN, so objects built through these constructors always have
        // a non-null errorStage.
        this.errorStage = errorStage == null ? ErrorStage.UNKNOWN : errorStage;
    }

    /**
     * Fields are read in the same order writeToParcel writes them: status name, stage name, a size
     * marker, and then the JSON only when the marker is not negative. For example, null data is
     * written as -1 and read back as null, while a two-entry map is written as 2 followed by its
     * JSON. The size value only signals that data is present.
     */
    protected ResultStatus(Parcel in) {
        String statusStr = in.readString();
        this.status = statusStr == null ? null : Status.valueOf(statusStr);

        statusStr = in.readString();
        this.errorStage = statusStr == null ? null : ErrorStage.valueOf(statusStr);

        int size = in.readInt();
        if (size >= 0) {
            try {
                // If the JSON cannot be parsed, data stays null and the error is logged, so the
                // rest of the read still succeeds.
                this.data = JsonTools.get().StrToObj(in.readString(), Map.class);
            } catch (Exception e) {
                data = null;
                log.error("", e);
            }
        } else {
            data = null;
        }
    }

    public static final Creator<ResultStatus> CREATOR = new Creator<ResultStatus>() {
        @Override
        public ResultStatus createFromParcel(Parcel in) {
            return new ResultStatus(in);
        }

        @Override
        public ResultStatus[] newArray(int size) {
            return new ResultStatus[size];
        }
    };

    public Status getStatus() {
        return status;
    }

    public Map getData() {
        return data;
    }

    public ErrorStage getErrorStage() {
        return errorStage;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        try {
            dest.writeString(this.status.name());
            dest.writeString(errorStage == null ? null : errorStage.name());
            if (data == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(data.size());
                dest.writeString(JsonTools.get().ObjToString(this.data));
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
