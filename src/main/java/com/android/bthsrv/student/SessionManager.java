/*
 * Tracks the student's classroom session and reports it to the student window as a session_status
 * message. connectToClassID posts the student's profile and approvals to the server, then either
 * stores pending data when the class has no current room or builds a RoomData and hands it to
 * StudentManager.connectToRoom. getStateMessage folds the main room's flags, pendingData, defState
 * and identity into one status string, later checks overriding earlier ones. init starts a thread
 * that resends this status every few seconds while the window is not hidden. Approvals sit in
 * studentApprovalsData, tagged with their classid, and changeApproval pushes edits to the server
 * through the current main room.
 */
package com.android.bthsrv.student;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.gapi.GApiManager;
import com.bellalia.uscmedia.UscMediaProjectionManager;
import com.belrorel.agent.commons.tools.SecurityTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

@SuppressWarnings("ALL")
public class SessionManager {
	static Logger log = LoggerFactory.getLogger(SessionManager.class);

	/**
	 * Reported as msg.wbState; disconnectFromRoom, clearPendingState and clearStateStartOfClass
	 * each reset it to false.
	 */
	public boolean wbState;
	/**
	 * Reported as AttentionState; disconnectFromRoom clears it and maximizes the student view.
	 */
	public boolean isLockedByTeacher = false;
	public boolean disableRefresh = false;
	public boolean handRaisedState = false;
	public boolean isTeacherNoMicNoCam = false;

	volatile boolean firstTime = true;
	/**
	 * When non-empty, overrides the computed state in getStateMessage; each sendStateToWindow call
	 * replaces it, so the no-argument form clears it.
	 */
	private String defState;
	public StudentApprovalsData studentApprovalsData;	// Approvals for current class student is in
	/**
	 * Non-null forces the state to "Pending" with its classid; set by startPending, cleared by
	 * disconnectFromRoom and clearPendingState.
	 */
	private HashMap pendingData;								// Waiting for teacher
	private HashMap currentClassroomDetails;					// When connected, keeping classoom details

	private SessionManager() {
	}

	/**
	 * The instance is built when Holder is first loaded, which the JVM does once.
	 */
	public static SessionManager get() {
		return Holder.INSTANCE;
	}

	public static class Holder {
		static final SessionManager INSTANCE = new SessionManager();
	}

	public void init() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						try {
							// The sleep comes before the hidden check, so the loop keeps waking up
							// but skips sending while hidden; an interrupt is logged and the loop
							// carries on.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							log.error("", e);
						}

						if (StudentView.WindowState.HIDDEN == StudentManager.get().studentView.windowState) {
							continue;
						}

						updateStatus();

					} catch (IOException e) {
						log.error("", e);
					}
				}
			}
		});
		thread.setName("SessionManager init thread");
		thread.start();

		UscMediaProjectionManager.get().onMediaProjectionDenied.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object o) {
				SessionManager.this.onMediaProjectionDenied();
			}
		});
		UscMediaProjectionManager.get().onMediaProjectionPreRequest.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object o) {
				// pauseMinimize stays true from the pre-request event until the post-request
				// event, spanning the projection permission request.
				StudentManager.get().studentView.pauseMinimize = true;
			}
		});
		UscMediaProjectionManager.get().onMediaProjectionPostRequest.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object o) {
				StudentManager.get().studentView.pauseMinimize = false;
			}
		});
	}

	/**
	 * A denied screen capture is stored as a refused approval locally, shown, then reported
	 * through changeApproval; any exception from that report is ignored.
	 */
	private void onMediaProjectionDenied() {
		studentApprovalsData.studentApprovals.put("students_screen_on_selection", false);
		sendStateToWindow();
        HashMap params = new HashMap();
        params.put("command", "changeApproval");
        params.put("permissionName", "students_screen_on_selection");
        params.put("isApproved", false);
        try {
            changeApproval(params);
        } catch (Exception e) {
        }
	}

	private void updateStatus() throws IOException {
		StatusMsg stateMessage = getStateMessage();
		StudentManager.get().sendMessageIfWindowOpenSync(stateMessage);
	}

	/**
	 * A non-null roomData supplies the classid, password and approvals, replacing the matching
	 * arguments; the password travels under the key "i".
	 */
	public void acceptInvite(RoomData roomData, Boolean accept, String classid, String password, HashMap studentApprovals) throws Exception {
		if (roomData != null) {
			password = roomData.adhoc.password;
			classid = roomData.adhoc.classid;
		}

		HashMap<String, Object> classConnectMoreData = new HashMap<>();
		classConnectMoreData.put("i", password);
		if (roomData != null) {
			classConnectMoreData.put("studentApprovals", roomData.studentApprovals);
		} else {
			classConnectMoreData.put("studentApprovals", studentApprovals);
		}

		// "Connecting" stays as defState until the next sendStateToWindow call replaces it.
		sendStateToWindow("Connecting");
		connectToClassID(classid, null, classConnectMoreData);
	}

	/**
	 * Approvals are rebound to the new classid before the request, so they are replaced even if
	 * the connect fails. On a 401 the wrong password is shown and the method returns. Other HTTP
	 * errors are logged, clear defState and return, while non-HTTP exceptions propagate. With no currentRoom it
	 * goes pending; otherwise it joins the room.
	 */
	void connectToClassID(final String classid, String captcha, final HashMap classConnectMoreData) throws Exception {
		studentApprovalsData = new StudentApprovalsData();
		studentApprovalsData.classid = classid;
		studentApprovalsData.studentApprovals = (HashMap) classConnectMoreData.get("studentApprovals");
		// The request carries the signed-in profile, app version, push ID and stored regId along
		// with the connect data.
		HashMap params = new HashMap() {
			{
				put("classid", classid);
				put("email", GApiManager.personME.getEmail());
				put("fullname", GApiManager.personME.getName());
				put("device_base_id", GApiManager.personME.getId());
				put("profileImage", GApiManager.personME.getPicture());
				put("classConnectMoreData", classConnectMoreData);
                put("version", ConfigManager.get().getVersion());
				put("os", "ANDROID");
                put("pushID", ConfigManager.get().getID(StudentManager.get().context));
                put("regid", ConfigManager.get().getString("regId", ""));
			}
		};

		String json = JsonTools.get().ObjToString(params);

		HashMap classroomDetails = null;
		String resp = null;
		try {
			String curl = ConfigManager.get().getBaseUri() + "/sl/connecttoclass";
			// The response is sanitized before parsing; deviceID is stored on StudentManager
			// before the room details are examined.
			resp = SecurityTools.sanitizeJSON(RestClient.get().SendStringToServer(json, curl));
			HashMap retMap = JsonTools.get().StrToObj(resp, HashMap.class);

			log.debug(resp);
			HashMap data = (HashMap) retMap.get("data");
			HashMap classroomDetails1 = (HashMap) data.get("classroomDetails");
			StudentManager.get().deviceID = (String) classroomDetails1.get("deviceID");
			classroomDetails = classroomDetails1;
		} catch (HttpResponseException e) {
			log.error("", e);
			// Clears defState first; for 401 an existing main room handles the wrong password
			// itself, otherwise the window gets "Wrong password" and a wrong_lesson_password
			// command.
			sendStateToWindow();
			if (e.getStatusCode() == 401) {
				if (StudentManager.get().currentMainRoom != null) {
					StudentManager.get().onWrongPwd();
				} else {
					get().sendStateToWindow("Wrong password");
					HashMap wrongPwdMap = new HashMap();
					wrongPwdMap.put("command", "wrong_lesson_password");
					StudentManager.get().sendMessageIfWindowOpenSync(wrongPwdMap);
				}
			}
			return;
		}
		// Kept so every later status message carries the classroom details.
		currentClassroomDetails = classroomDetails;

		// If all is OK
		if (!classroomDetails.containsKey("currentRoom")) {
			log.debug("class is closed, do wait for teacher");
			startPending(classid, classConnectMoreData);
			return;
		}
		
		HashMap currentRoom = (HashMap) classroomDetails.get("currentRoom");
		Adhoc adhoc = new Adhoc();
		adhoc.groupid = (String) classroomDetails.get("groupid");
		adhoc.classid = classid;
		adhoc.deviceID = (String) classroomDetails.get("deviceID");
		adhoc.classConnectMoreData = classConnectMoreData;
		RoomData roomData = new RoomData();
		roomData.room_id = (String) currentRoom.get("roomID");
		roomData.url = (String) currentRoom.get("url");
		roomData.force = true;
		roomData.adhoc = adhoc;
		HashMap teacherInfo = (HashMap) currentRoom.get("teacherInfo");
		adhoc.teacherInfo = teacherInfo;

        // teacherInfo is read here, so a currentRoom without it throws NullPointerException before
        // the room is joined.
        HashMap map = new HashMap();
        map.put("command", "save_class_data_in_window");
		map.put("className", classroomDetails.get("name"));
        map.put("teacherName", teacherInfo.get("fullname"));
        map.put("classid", classid);
        StudentManager.get().sendMessageIfWindowOpenSync(map);

		log.debug("connecting ad-hoc room : " + currentRoom.get("roomID") + " url: " + currentRoom.get("url"));
		// The wake lock is taken before joining; getStateMessage releases it once the state
		// becomes Disconnected or Unidentified.
		StudentManager.get().wakeLock.acquire();
		StudentManager.get().connectToRoom(roomData);
	}

	/**
	 * Tells the app to show wait_for_teacher, then clears defState so the next status reads
	 * "Pending" for this classid.
	 */
	void startPending(final String classid, final HashMap classConnectMoreData) {
		HashMap params = new HashMap() {{ put("command", "adhoc"); put("op", "wait_for_teacher"); }};
		StudentManager.get().startAppAndSendMessageSync(params);
		pendingData = new HashMap() {
			{
				put("classid", classid);
				put("classConnectMoreData", classConnectMoreData);
			}
		};
		sendStateToWindow(null);
	}

	/**
	 * The clearPendingData flag decides whether approvals are dropped; pendingData is cleared in
	 * every case.
	 */
	void disconnectFromRoom(boolean clearPendingData) {
		pendingData = null;
		wbState = false;
		if (clearPendingData) {
			studentApprovalsData = null;
		}
		if (isLockedByTeacher) {
			isLockedByTeacher = false;
			StudentManager.get().maximizeStudent(StudentManager.get().context);
		}

		// Stops any running screen projection so capture does not outlive the session.
		if (UscMediaProjectionManager.get().mediaProjection != null) {
			UscMediaProjectionManager.get().mediaProjection.stop();
		}
	}

	/**
	 * Precedence rises down the method: room flags, room status, "Wrong password", pending,
	 * defState, then missing identity. Example: a connected room, pendingData set, defState null
	 * and identity present yields "Pending" with the pending classid; a null identity turns any of
	 * these into "Unidentified".
	 */
	StatusMsg getStateMessage() {
		StatusMsg msg = new StatusMsg();
		msg.command = "session_status";
		String state = "Disconnected";
		String classid = "";
		if (StudentManager.get().currentMainRoom != null) {
			classid = StudentManager.get().currentMainRoom.roomData.adhoc != null ? StudentManager.get().currentMainRoom.roomData.adhoc.classid : "";
			if (StudentManager.get().currentMainRoom.stopped) {
				state = "Disconnected";
			} else if (StudentManager.get().currentMainRoom.connected) {
				state = "Connected";
			} else if (StudentManager.get().currentMainRoom.inReconnectAttempts) {
				state = "Reconnecting";
			} else {
				state = "Connecting";
			}

			// The room's own status text replaces the flag-derived state unless the room is
			// stopped.
			if (!StudentManager.get().currentMainRoom.stopped && StringUtils.isNotEmpty(StudentManager.get().currentMainRoom.status)) {
				state = StudentManager.get().currentMainRoom.status;
			}

			// Some erros cause to change the state
			if (StringUtils.equals(StudentManager.get().currentMainRoom.status, "Wrong password")) {
				state = "Wrong password";
			}
		}

		// Shown for pending status
		if (pendingData != null) {
			classid = (String) pendingData.get("classid");
			state = "Pending";
		}

		if (StringUtils.isNotEmpty(defState)) {
			state = defState;
		}

		if (StudentManager.get().identity == null) {
			state = "Unidentified";
		}

		// ensure we do un-wake up on failures
		if (StringUtils.equals(state, "Disconnected") || StringUtils.equals(state, "Unidentified")) {
			if (StudentManager.get().wakeLock.isHeld()) StudentManager.get().wakeLock.release();
		}

		msg.status = state;
		msg.classid = classid;
		msg.deviceID = StudentManager.get().deviceID;
		msg.identity = StudentManager.get().identity;
		// Drops "/rest" from the base URI, e.g. "host/rest" becomes "host".
		msg.server_url = StringUtils.replace(ConfigManager.get().getBaseUri(), "/rest", "");
		msg.currentClassroomDetails = currentClassroomDetails;
		msg.AttentionState = SessionManager.get().isLockedByTeacher;
		msg.disableRefresh = disableRefresh;
		msg.wbState = wbState;
		msg.handRaisedState = handRaisedState;
		msg.studentApprovals = null;
		msg.isTeacherNoMicNoCam = isTeacherNoMicNoCam;
		msg.windowState = StudentManager.get().studentView.windowState;

		// only for the active class we attach student approvals
		if (studentApprovalsData != null && StringUtils.equalsIgnoreCase(studentApprovalsData.classid, classid))
			msg.studentApprovals = studentApprovalsData.studentApprovals;
		return msg;
	}

	/**
	 * Storing defState before sending means the override also applies to later polled messages.
	 */
	void sendStateToWindow(String defState) {
		this.defState = defState;
		_sendStateToWindow();
	}

	void sendStateToWindow() {
		sendStateToWindow(null);
	}

	/**
	 * Sends without touching defState, so an existing override remains.
	 */
	void _sendStateToWindow() {
		StatusMsg stateMessage = getStateMessage();
		StudentManager.get().sendMessageIfWindowOpenSync(stateMessage);
	}

	void clearPendingState() {
		this.pendingData = null;
		wbState = false;
	}

	void clearStateStartOfClass() {
		wbState = false;
	}

	/**
	 * Needs studentApprovalsData and currentMainRoom to be set; the local map is updated and shown
	 * before the change goes out as a monitor_data command nesting the approvals under
	 * monitorData.handshakeData.
	 */
	public void changeApproval(HashMap params) throws Exception {
		final String permissionName = (String) params.get("permissionName");
		Boolean isApproved = (Boolean) params.get("isApproved");

		studentApprovalsData.studentApprovals.put(permissionName, isApproved);
		sendStateToWindow();

		boolean doRestart = StringUtils.equalsIgnoreCase(permissionName, "students_screen_on_selection") && (isApproved);
		if (doRestart) {
		}

		HashMap handshakeData = new HashMap() {
			{
				put("approvals", studentApprovalsData.studentApprovals);
			}
		};
		HashMap monitorData = new HashMap() {
			{
				put("handshakeData", handshakeData);
			}
		};

		HashMap monitorCommand = new HashMap() {
			{
				put("@class", "monitor_data");
				put("deviceID", StudentManager.get().deviceID);
				put("monitorData", monitorData);
			}
		};
		StudentManager.get().currentMainRoom.sendToBackSrv(monitorCommand);
	}

	/**
	 * Returns false unless a main room with a non-empty adhoc classid exists, the approvals belong
	 * to that class ignoring case, and the permission has an entry; otherwise returns the stored
	 * value.
	 */
	public boolean checkApproval(String permission) {
		if (StudentManager.get().currentMainRoom == null ||
				StudentManager.get().currentMainRoom.roomData == null ||
				StudentManager.get().currentMainRoom.roomData.adhoc == null ||
				!StringUtils.isNotEmpty(StudentManager.get().currentMainRoom.roomData.adhoc.classid)) {
			return false;
		}
		if (studentApprovalsData == null ||
				!StringUtils.equalsIgnoreCase(studentApprovalsData.classid, StudentManager.get().currentMainRoom.roomData.adhoc.classid)) {
			return false;
		}

		if (studentApprovalsData.studentApprovals == null || studentApprovalsData.studentApprovals.get(permission) == null) {
			return false;
		}

		Boolean approved = (Boolean) studentApprovalsData.studentApprovals.get(permission);
		return approved;
	}

}
