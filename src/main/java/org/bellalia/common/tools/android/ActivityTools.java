/*
 * Static helpers that find which app and activity are in the foreground and start activities,
 * files and URLs from a service context. The foreground lookup in getCurrentRunningPckAndClass
 * tries a chain of sources in order, stopping at the first that yields a result: SCManagerClient
 * when ProcessTools.system is set, then usage events from the last day, then
 * ActivityManager.getRunningTasks or a root "dumpsys activity recents" parse, depending on the
 * ProcessTools flags. getCurrentRunningClassName and getCurrentRunningPackage read from that
 * result and add their own fallbacks when it is empty. The start methods use it to skip a launch
 * that is already on top, and they choose the intent flags from the foreground package, the knox
 * flag and the SDK level.
 */
package org.bellalia.common.tools.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.bellalia.samsung.scmanager.KnoxAdapter;
import com.bellalia.scmanager.SCManagerClient;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityTools {
	static Logger log = LoggerFactory.getLogger(ActivityTools.class);

	/**
	 * Does nothing when the foreground class already equals the activity's canonical name,
	 * ignoring case. If the lookup throws, current stays "" and the launch goes ahead.
	 */
	public static void startActivityFromService(final Context context, Class<?> activity, Bundle extras,
												boolean replace) throws Exception {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String current = "";
		try {
			current = ActivityTools.getCurrentRunningClassName(context);
		} catch (Exception e) {
			log.error("failed to getCurrentRunningClassName");
		}
		if (!StringUtils.equalsIgnoreCase(current, activity.getCanonicalName())) {
			Intent intent = new Intent(context, activity);
			if (extras != null) {
				intent.putExtras(extras);
			}
			String currentRunningPackage = ActivityTools.getCurrentRunningPackage(context);
			// setFlags replaces every flag already on the intent with NEW_TASK alone. This branch
			// is taken when this app's own package is in front.
			if (currentRunningPackage.equalsIgnoreCase(context.getPackageName())) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				// NEW_TASK|CLEAR_TASK is added unless knox is set and the SDK is in the range [N,
				// O). For example, a knox device on API 25 gets no flags here.
				if (!ProcessTools.knox
						|| (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
						|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
			}
			if (replace) {
				// An int under "flags" in the extras is OR-ed into the intent and takes the place
				// of the default NEW_TASK|CLEAR_TASK.
				if (extras != null && extras.containsKey("flags")) {
					intent.addFlags(extras.getInt("flags"));
				} else {
					if (!ProcessTools.knox
							|| (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
							|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
				}
			}
			context.startActivity(intent);
		}
	}

	public static void startActivityFromService(boolean root, final Context context, String currentActivityToIgnore,
												Intent intent) throws Exception {
		startActivityFromService(root, context, currentActivityToIgnore, intent, true);
	}

	/**
	 * Unlike the overload above, this one lets an exception from the foreground lookup propagate.
	 * Its knox exclusion covers SDK levels from N up to, but not including, P.
	 */
	public static void startActivityFromService(boolean root, final Context context, String currentActivityToIgnore,
												Intent intent, boolean replace) throws Exception {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String current = ActivityTools.getCurrentRunningClassName(context);
		if (!current.equalsIgnoreCase(currentActivityToIgnore)) {
			if (replace) {
				String currentRunningPackage = ActivityTools.getCurrentRunningPackage(context);
				if (currentRunningPackage.equalsIgnoreCase(context.getPackageName())) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					if (!ProcessTools.knox
							|| (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
							|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
				}
			}
			// Needs both the caller's root argument and ProcessTools.root. Under knox, an intent
			// that carries extras goes through context.startActivity. Without extras, KnoxAdapter
			// is given only the package and currentActivityToIgnore, so any data or flags on the
			// intent are not used.
			if (root && ProcessTools.root) {
				if (ProcessTools.knox) {
					if (intent.getExtras() != null) {
						context.startActivity(intent);
					} else {
						KnoxAdapter.get().startApp(context.getPackageName(), currentActivityToIgnore);
					}
				} else {
					ActivityTools.startFromPM(intent);
				}
			} else {
				context.startActivity(intent);
			}
		}
	}

	private static void startFromPM(Intent intent) throws Exception {
		SCManagerClient.get().startIntent(intent);
	}

	@SuppressWarnings("unused")
	private static void oldstartFromPM(Intent intent, final Context context) throws RemoteException, IOException,
			InterruptedException, TimeoutException {
		// Builds an "am start" argument list. For example, a component with flags 0x10000000 gives
		// ["am","start","-n","pkg/cls","-f","268435456"]. The intent must have an explicit
		// component, or getComponent() is null.
		ArrayList<String> args = new ArrayList<String>();
		args.add("am");
		args.add("start");
		args.add("-n");

		String cmp = intent.getComponent().flattenToString();
		args.add(cmp);

		Uri data = intent.getData();
		if (data != null) {
			args.add("-d");
			args.add(data.toString());
		}
		String type = intent.getType();
		if (type != null) {
			args.add("-t");
			args.add(type);
		}
		String action = intent.getAction();
		if (action != null) {
			args.add("-a");
			args.add(action);
		}

		int flags = intent.getFlags();
		if (flags != 0) {
			args.add("-f");
			args.add(Integer.toString(flags));
		}

		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Each extra is passed as a string through value.toString(), so typed values arrive as
			// text. Keys whose value is null are skipped.
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value == null) {
					continue;
				}
				args.add("-e");
				args.add(key);
				args.add(value.toString());
			}
		}

		ProcessTools.runAsRootSync(args.toArray(new String[args.size()]), cmp);
	}

	public static boolean isActivityRunning(Context context, String activity) throws Exception {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return getCurrentRunningClassName(context).equalsIgnoreCase(activity);
	}

	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		// Falls back to the bare extension when no MIME type is known. An unknown "x.abc" yields
		// "abc", and a URL without an extension yields "".
		return StringUtils.isEmpty(type) ? extension : type;
	}

	public static void openFile(final Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		Uri data = Uri.fromFile(new File(url));
		String mimeType = getMimeType(data.toString());
		intent.setDataAndType(data, mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void dumpIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Iterator<String> keys = extras.keySet().iterator();
			log.debug("Dumping Intent start");
			while (keys.hasNext()) {
				String key = keys.next();
				log.debug("[" + key + "=" + extras.get(key) + "]");
			}
			log.debug("Dumping Intent end");
		}
	}

    public static boolean isLauncherDefault(Context context, String packageName) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        intentFilter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<>();
        filters.add(intentFilter);

        final String myPackageName = packageName;
        List<ComponentName> activities = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();

        // Fills activities with the components set as preferred for the MAIN/HOME filter. When no
        // default launcher is chosen, the list stays empty and the method returns false.
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

	public static String getCurrentRunningClassName(Context context) throws Exception {
		return ActivityTools.getCurrentRunningClassName(context, false);
	}

	public static String getCurrentRunningClassName(Context context, boolean noRootCheck) throws Exception {
		String current = "";
		String currentPckNClass[] = getCurrentRunningPckAndClass(context, noRootCheck);

		// Index 1 holds the class in the array from getCurrentRunningPckAndClass, which is ordered
		// {package, class}. A null result counts as empty.
		current = currentPckNClass != null ? currentPckNClass[1] : "";
		if (StringUtils.isNotEmpty(current))
			return current;

		// Runs only when the main lookup gave no class. Rooted non-knox devices scan dumpsys for
		// the first "Activities=" line that contains " t", and element 0 of
		// getClassNameAndPkgFromLine is the class. Other devices read the top task from
		// ActivityManager.
		if (!noRootCheck && !(ProcessTools.knox) && ProcessTools.root) {
			current = "";
			ProcessOutput out = ProcessTools.runAsRootGetOutput("dumpsys activity recents");
			StringReader reader = new StringReader(out.stdout);
			List<String> lines = IOUtils.readLines(reader);
			for (String line : lines) {
				if (line.contains("Activities=")) {
					int openBraket = line.lastIndexOf(" t");
					if (openBraket == -1)
						continue;
					current = getClassNameAndPkgFromLine(line, openBraket)[0];
					break;
				}
			}
		} else {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			current = taskInfo.get(0).topActivity.getClassName();
		}

		return current;
	}

	public static String getCurrentRunningPackage(Context context) throws Exception {
		String current = "";
		String currentTaskDetails[] = getCurrentRunningPckAndClass(context, false);

		current = currentTaskDetails != null ? currentTaskDetails[0] : "";
		if (StringUtils.isNotEmpty(current))
			return current;

		// Unlike getCurrentRunningClassName, this fallback takes the package straight from the
		// third dumpsys line.
		if (!(ProcessTools.knox) && ProcessTools.root) {
			ProcessOutput out = ProcessTools.runAsRootGetOutput("dumpsys activity recents");
			StringReader reader = new StringReader(out.stdout);
			List<String> lines = IOUtils.readLines(reader);
			return getPackageNameFromLines(lines);
		}

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		return taskInfo.get(0).topActivity.getPackageName();
	}

	private static String getPackageNameFromLines(List<String> lines) {
		// Takes the text after "A=" on the third line, up to the next space. For example, "x
		// A=com.foo U=0" gives "com.foo". Fewer than three lines throws IndexOutOfBoundsException,
		// and no space after "A=" throws StringIndexOutOfBoundsException.
		String intentLine = lines.get(2);
		String intentPart = intentLine.substring(intentLine.indexOf("A=") + 2);
		return intentPart.substring(0, intentPart.indexOf(" "));
	}

	public static String[] getCurrentRunningPckAndClass(Context context, boolean noRootCheck) throws Exception {
		if (ProcessTools.system) {
			try {
				// Used only when the reported SCManager version is at least the threshold and the
				// task list is not empty. Any exception is logged, and the lookup falls through to
				// usage events.
				if (SCManagerClient.get().getSCManagerVersion(context) >= 11010920) {
					List<ActivityManager.RunningTaskInfo> runningTasks = SCManagerClient.get().getRunningTasks();
					if (runningTasks != null && runningTasks.size() > 0) {
						String currentClass = runningTasks.get(0).topActivity.getClassName();
						String currentPackage = runningTasks.get(0).topActivity.getPackageName();

						return new String[]{currentPackage, currentClass};
					}
				}
			} catch (Exception e2) {
				log.error("", e2);
			}
		}
		long startTime = System.currentTimeMillis();
		long lastUsedTime = 0;
		String currentPackage = "";
		String currentActivity = "";

		// most recent foreground event within the last day
		UsageStatsManager usageManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		// The window is 24 × 60 × 60 × 1000 = 86 400 000 ms back from now. Only MOVE_TO_FOREGROUND
		// events count, and because the comparison is strict, the first event seen wins when
		// timestamps are equal.
		UsageEvents events = usageManager.queryEvents(startTime - (24 * 60 * 60 * 1000), startTime);
		while (events.hasNextEvent()) {
			UsageEvents.Event event = new UsageEvents.Event();
			events.getNextEvent(event);
			if ((event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
					&& (event.getTimeStamp() > lastUsedTime)) {
				lastUsedTime = event.getTimeStamp();
				currentPackage = event.getPackageName();
				currentActivity = event.getClassName();
			}
		}

		if (StringUtils.isNotEmpty(currentPackage) || StringUtils.isNotEmpty(currentActivity)) {
			return new String[]{currentPackage, currentActivity};
		}

		// Devices that cannot or must not use root dumpsys read the top task from
		// getRunningTasks(1). That call assumes at least one task is returned.
		if (noRootCheck || ProcessTools.knox || ProcessTools.vendorsdk || !ProcessTools.root) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			String currentClass = taskInfo.get(0).topActivity.getClassName();
			String topPackage = taskInfo.get(0).topActivity.getPackageName();

			return new String[]{topPackage, currentClass};
		}

		ProcessOutput out = ProcessTools.runAsRootGetOutput("dumpsys activity recents");

		StringReader reader = new StringReader(out.stdout);
		List<String> lines = IOUtils.readLines(reader);

		// Starts from the package on the third line, then overrides it with the package parsed
		// from the first usable "Activities=" line when that is not blank. Returns null when no
		// such line exists.
		String recentsPackage = getPackageNameFromLines(lines);

		for (String line : lines) {
			if (line.contains("Activities=")) {
				int openBraket = line.lastIndexOf(" t");
				if (openBraket == -1)
					continue;

				String pakNClass[] = getClassNameAndPkgFromLine(line, openBraket);
				String current = pakNClass[0];
				if (StringUtils.isNotBlank(pakNClass[1])) {
					recentsPackage = pakNClass[1];
				}

				return new String[]{recentsPackage, current};
			}
		}
		return null;
	}

	/**
	 * Returns {class, package}, the reverse of the order used by getCurrentRunningPckAndClass. The
	 * component is the last space-separated token before openBraket. For example, "...u0
	 * com.foo/.Main t12" gives component "com.foo/.Main", which yields class "com.foo.Main" and
	 * package "com.foo". "com.foo/com.foo.Main" keeps the part after the slash as the class.
	 */
	private static String[] getClassNameAndPkgFromLine(String line, int openBraket) {
		String current;
		String currentPk = "";
		String substring = line.substring(0, openBraket);
		String component = substring.substring(substring.lastIndexOf(" ") + 1);

		if (component.contains("/.")) {
			current = StringUtils.replace(component, "/.", ".");
		} else {
			current = component.substring(component.indexOf("/") + 1);
		}

		int packIndex = component.indexOf("/");
		if (packIndex != -1) {
			currentPk = component.substring(0, packIndex);
		}

		return new String[]{current, currentPk};
	}

	public static boolean enableActivity(Context context, String activityCanonicalName, boolean replace,
										 boolean externalActivity) {
		PackageManager pm = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, activityCanonicalName);
		// replace enables the component and false disables it. For an external activity, flags 0
		// is passed instead of DONT_KILL_APP, so the package manager may stop the app when the
		// state changes. The return value reads the state back.
		pm.setComponentEnabledSetting(componentName,
				replace ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				externalActivity ? 0 : PackageManager.DONT_KILL_APP);

		return pm.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	public static void changeLocale(String uiLanguage) throws Exception {
		if (!ProcessTools.system) {
			throw new Exception("System level permission is required for changing locale");
		}
		SCManagerClient.get().changeLocale(uiLanguage);
	}

	public static boolean isPhone(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Pixels divided by dpi give inches on each side, and the diagonal follows by Pythagoras.
		// For example, 1080×1920 at 420 dpi gives sqrt(2.571² + 4.571²) ≈ 5.25 inches, which is
		// below 6.5, so the device counts as a phone.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

		double screenInches = Math.sqrt(x + y);

		return (screenInches < 6.5);
	}

	public static void openUrl(HashMap params, Context context) {
		String url = (String) params.get("url");
		if (!url.contains("http")) {
			url = "http://" + url;
		}

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		context.startActivity(browserIntent);
	}

	/**
	 * Opens the URL in a browser; a device without one (for example a TV) only logs it.
	 */
	public static void openUrlSafely(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			log.error("cannot open " + url, e);
		}
	}

	public static Intent getLaunchIntentForPackage(final Context context, final String packageName, final Boolean tvDevice){
		Intent intent = null;
		final PackageManager packageManager = context.getPackageManager();
		// tvDevice is unboxed, so it must not be null. The leanback launch intent is tried first,
		// then the normal one, and the result is null if the package has neither.
		if(tvDevice){
			intent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
		}
		if(intent == null){
			intent = packageManager.getLaunchIntentForPackage(packageName);
		}
		return intent;
	}

    public static String getCurrentActivityName() throws IOException, RemoteException, InterruptedException {
        // Reads the focused window from dumpsys through sh and grep, and returns the third token
        // inside Window{...}. For example, "mCurrentFocus=Window{41a1 u0 com.foo/com.foo.Main}"
        // gives "com.foo/com.foo.Main". Returns null when there is no output or no match.
        ProcessOutput out = ProcessTools.runUsingSh("dumpsys activity activities | grep \"mCurrentFocus\"");
        StringReader reader = new StringReader(out.getStdout());
        List<String> lines = IOUtils.readLines(reader);
        if (lines != null && lines.size() > 0) {
            String line = lines.get(0);
            Pattern pattern = Pattern.compile("mCurrentFocus=Window\\{[^ ]+ [^ ]+ ([^}]+)\\}");
            Matcher matcher = pattern.matcher(line);
            if (!matcher.find())
                return null;

            return StringUtils.trim(matcher.group(1));
        }
        return null;
    }
}
