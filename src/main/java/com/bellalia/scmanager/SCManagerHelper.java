package com.bellalia.scmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.radix.CertData;
import com.bellalia.commons.tools.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.PackageInstaller;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.SecurityTools;
import org.bellalia.common.tools.android.UscCommonObservable;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class SCManagerHelper {
	static Logger log = LoggerFactory.getLogger(SCManagerHelper.class);
	public static UscCommonObservable onSCManagerInstalled = new UscCommonObservable();
	public static boolean installingSCManager = false;
	public static boolean detectAndInstallSCManagerInProgress = false;
	private static boolean newPackageInstalledRegistered = false;
	private static ProgressDialog progressDialog;

	public static CertData checkCurrentDevice(final Context context) throws PackageManager.NameNotFoundException {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					checkSCManager(context);
				}
				catch (Exception ex) {
					log.error("", ex);
				}
			}
		});
		thread.setName("check scmanager");
		thread.start();
		return null;
	}

	public static Map checkSCManager(Context context) throws Exception {
		String cert = getCert(context);
		return checkSert(cert, context);
	}


	// Asks the server for a system service matching the platform certificate modulus
	private static Map checkSert(String cert, Context context) throws Exception {
		long curTime = Calendar.getInstance().getTimeInMillis();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		sharedPref.getLong("last_certificate_check", 0);


		final String url = sharedPref.getString("scmanager_check_url", "https://util1.service.example/webtools/api/getscmanager");
		String ret = NetworkTools.get().sendStringToServer(cert, url, 60000, 60000);
		log.debug("ret: " + ret);

		sharedPref.edit().putLong("last_certificate_check", curTime).commit();

		if (StringUtils.isEmpty(ret)) {
			log.debug("cert not found in server");
			return null;
		}
		String json = ProcessTools.sanitizeJSON(ret);
		Map map = (Map)JsonTools.get().StrToObj(json, Map.class);
		map = (Map)map.get("com.radix.CertData");
		Boolean fromAppStore = (Boolean)map.get("fromAppStore");
		String pkgName = (String)map.get("pkgName");
		log.debug("found scmanager: " + map.get("name"));

		return map;
	}

	private static void installSCManager(Context context, Map scmData) throws Exception {
		log.debug("installSCManager");
		String filename = FilenameUtils.normalize(context.getApplicationInfo().dataDir + "/" + scmData.get("name") + ".apk");
		if (!ProcessTools.sanitizeIsValidPath(filename))
			return;
		NetworkTools.get().DownloadFile(scmData.get("url").toString(), filename);
		try {
			SecurityTools.sanitizeValidPath(filename);
			ProcessTools.chmod(context, filename, "644");
		}
		catch (IOException ex) {
			log.error("", ex);
		}

		Bundle b = new Bundle();
		b.putBoolean("isscmanager", true);

		PackageInstaller.InstallPackageWithResult(context, FilenameUtils.normalize(filename), b);

		waitForScmanager(context);
	}

	private static void waitForScmanager(final Context context) {
		log.debug("waitForScmanager");
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 60 * 100; i++) {
					if (SCManagerClient.get().isSystemAvailable(context))
						break;
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException ex) {
						log.error("", ex);
					}
				}
				if (SCManagerClient.get().isSystemAvailable(context))
					log.debug("waitForScmanager found");
				else
					log.debug("waitForScmanager not found");

				try {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								SCManagerClient.get().connectToSCManagerAndDOWhenReady(context, new Runnable() {
									@Override
									public void run() {
										try {
											onSCManagerInstalled.notifyObservers(context);
										}
										catch (Exception ex) {
											log.error("", ex);
										}
									}
								});
							}
							catch (Exception ex) {
								log.error("", ex);
							}
						}
					});
				}
				catch (Exception ex) {
					log.error("", ex);
				}
			}
		});
		th.start();
	}

	private static void downloadFromPlay(Context context, String scmanagerPackage) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + scmanagerPackage));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(browserIntent);
		} catch (ActivityNotFoundException anfe) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + scmanagerPackage));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(browserIntent);
		}
	}


	// Hex modulus of the platform signing key, taken from the system UI package
	private static String getCert(Context context) throws Exception {
		PackageInfo pi = context.getPackageManager().getPackageInfo("com.android.systemui", PackageManager.GET_SIGNATURES);
		Signature signature = pi.signatures[0];
		byte[] cert1 = signature.toByteArray();
		InputStream input = new ByteArrayInputStream(cert1);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Certificate c = cf.generateCertificate(input);
		RSAPublicKey pb = (RSAPublicKey)c.getPublicKey();
		BigInteger modulus = pb.getModulus();
		String modulusHex = modulus.toString(16);
		log.debug("modulus: " + modulusHex);
		return modulusHex;
	}


	public static void checkCurrentDeviceNoProgress(final Context context) {
		final AsyncTask<Void, Void, Object> asyncTask = new AsyncTask<Void, Void, Object>() {
			public Map ret;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Object doInBackground(Void... voids) {
				try {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
					sharedPref.edit().putLong("last_certificate_check", 0).commit();
					ret = checkSCManager(context);
				}
				catch (Exception ex) {
					log.error("", ex);
				}
				try {
					return true;
				}
				catch (Exception ex) {
					log.error("", ex);
					return ex;
				}
			}

			@Override
			protected void onPostExecute(Object res) {
				if (ret != null) {
					String msg = context.getString(R.string.auto_found_system_service_named, (String)ret.get("name"));
					showAutoFoundSCMDialog(context, true, msg, ret, true);
				}
			}


		};
		asyncTask.execute();
	}

	public static void checkCurrentDeviceWithProgress(Activity activity) {
		checkCurrentDeviceWithProgress(activity, null);
	}

	public static void checkCurrentDeviceWithProgress(final Activity activity, final Runnable onDetectDoneRunnable) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		if (!pref.getBoolean("debug_skip_scmanager_check", false)) {
			if (ProcessTools.system) {
				Toast.makeText(activity, activity.getString(R.string.system_service_already_installed), Toast.LENGTH_LONG).show();
				return;
			}
		}

		final AsyncTask<Void, Void, Object> asyncTask = new AsyncTask<Void, Void, Object>() {
			public Map ret;
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(activity, "", activity.getText(R.string.checking_for_system_service));
			}

			@Override
			protected Object doInBackground(Void... voids) {
				try {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
					sharedPref.edit().putLong("last_certificate_check", 0).commit();
					ret = checkSCManager(activity);
				}
				catch (Exception ex) {
					log.error("", ex);
				}
				try {
					return true;
				}
				catch (Exception ex) {
					log.error("", ex);
					return ex;
				}
			}

			@Override
			protected void onPostExecute(Object res) {
				progressDialog.dismiss();
				if (res instanceof Exception) {
					Exception ex = (Exception)res;
					showAutoFoundSCMDialog(activity, false, ex.getMessage(), this.ret, false);
				}
				else if (ret != null) {
					String msg = activity.getString(R.string.auto_found_system_service_named, (String)ret.get("name"));
					if (OEMHelper.get().oEMManager.isATV(activity)) {
						msg = activity.getString(R.string.auto_found_system_service_named_atv, (String)ret.get("name"));
					}
					showAutoFoundSCMDialog(activity, true, msg, this.ret, false, onDetectDoneRunnable);
				}
				else {
					showAutoFoundSCMDialog(activity, false, activity.getString(R.string.system_service_not_found), this.ret, false, onDetectDoneRunnable);
				}
			}
		};
		asyncTask.execute();
	}

	public static void showAutoFoundSCMDialog(final Context context, final boolean isSuccess, String message, final Map ret, final boolean showDontShowAgain) {
		showAutoFoundSCMDialog(context, isSuccess, message, ret, showDontShowAgain, null);
	}

	public static void showAutoFoundSCMDialog(final Context context, final boolean isSuccess, String message, final Map ret, final boolean showDontShowAgain, final Runnable onDetectDoneRunnable) {
		if (installingSCManager) {
			showToastOnUi(context, context.getString(R.string.installing_system_service_please_wait), Toast.LENGTH_SHORT);
			return;
		}

		final int title;
		final int icon;
		if (!isSuccess) {
			title = R.string.system_service_not_found;
			icon = android.R.drawable.ic_dialog_alert;
		}
		else {
			title = R.string.system_service_found;
			icon = android.R.drawable.ic_dialog_info;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(title));
		alert.setMessage(message);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final CheckBox checkBox = new CheckBox(context);
		checkBox.setText(context.getString(R.string.dont_show_again));
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("scmanager_auto_detect_dont_show_again", ((CheckBox)v).isChecked()).commit();
			}
		});
		LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linLayoutParam.setMargins(30, 30, 0, 0);
		if (showDontShowAgain)
			linearLayout.addView(checkBox, linLayoutParam);
		alert.setView(linearLayout);
		alert.setIcon(icon);

		int buttonTitleId = R.string.button_install;
		if (OEMHelper.get().oEMManager.isATV(context)) {
			buttonTitleId = R.string.button_install;
		}
		else if (OEMHelper.get().oEMManager.useBrowserToDownloadSCManager()) {
			buttonTitleId = R.string.button_download;
		}

		alert.setPositiveButton(context.getString(buttonTitleId), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (isSuccess) {
					final String scmanagerApkURL = (String)ret.get("url");
					if (!OEMHelper.get().oEMManager.isATV(context) && OEMHelper.get().oEMManager.useBrowserToDownloadSCManager()) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scmanagerApkURL));
						context.startActivity(browserIntent);
					}
					else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Handler mainHandler = new Handler(Looper.getMainLooper());
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											try {
												progressDialog = ProgressDialog.show(context, "", context.getText(R.string.installing_system_service));
											}
											catch (Exception ex) {
												log.error("", ex);
											}
										}
									});
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										if (!context.getPackageManager().canRequestPackageInstalls()) {
											Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
													.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
											context.startActivity(intent);
											// wait up to 30 seconds for the user to allow installs
											for (int i = 0; i < 300; i++) {
												if (context.getPackageManager().canRequestPackageInstalls())
													break;
												Thread.sleep(100);
											}
										}
									}

									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											try {
												progressDialog.dismiss();
											}
											catch (Exception ex) {
												log.error("", ex);
											}
										}
									});

									installingSCManager = true;


									if (onDetectDoneRunnable != null) {
										onDetectDoneRunnable.run();
									}

									File path = new File(context.getCacheDir(), "sharedcachefiles");
									path.mkdirs();
									String scmanagerApkPath = path.getAbsolutePath() + "/scm.apk";

									SCManagerHelper.showToastOnUi(context, context.getString(R.string.downloading_please_wait), Toast.LENGTH_LONG);
									try {
										File file = new File(scmanagerApkPath);
										if (file.exists())
											file.delete();
									}
									catch (Exception ex) {
										log.error("failed to delete " + scmanagerApkPath, ex);
									}
									NetworkTools.get().DownloadFile(scmanagerApkURL, scmanagerApkPath);


									File file = new File(scmanagerApkPath);

									if (Build.VERSION.SDK_INT <= 30 && !OEMHelper.get().oEMManager.isATV(context)) {
										Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

										Uri fileUri = FileProvider.getUriForFile(context, "com.belrorel.fileprovider", file);
										intent.setData(fileUri);
										intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										context.startActivity(intent);
									}
									else {
										Intent installIntent = new Intent(Intent.ACTION_VIEW);
										Uri fileUri = FileProvider.getUriForFile(context, "com.belrorel.fileprovider", file);

										installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
										installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
											context.grantUriPermission("com.android.packageinstaller", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
										}
										else
											context.grantUriPermission("com.google.android.packageinstaller", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
										context.startActivity(installIntent);
									}


									installingSCManager = false;


								}
								catch (Exception ex) {
									log.error("", ex);
									SCManagerHelper.showToastOnUi(context, context.getString(R.string.download_failed) + "\n" + ex.getMessage(), Toast.LENGTH_LONG);
									installingSCManager = false;
								}
							}
						}).start();
					}


				}
				return;
			}

		});
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(android.content.DialogInterface dialog) {
				if (onDetectDoneRunnable != null) {
					onDetectDoneRunnable.run();
				}
			}
		});
		alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
		if (!isSuccess) {
			Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveButton != null)
				positiveButton.setVisibility(View.GONE);

			Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (button != null)
				button.setText(context.getString(R.string.close));
		}
	}

	public static void __showFoundSCMDialog(final Context context, final boolean isSuccess, String message, Map ret) {
		final int title;
		final int icon;
		if (!isSuccess) {
			title = R.string.system_service_not_found;
			icon = android.R.drawable.ic_dialog_alert;
		}
		else {
			title = R.string.system_service_found;
			icon = android.R.drawable.ic_dialog_info;
		}
		final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);

		WebView wv = new WebView(context);
		String data = getHtml(ret);

		wv.loadData(data, "text/html", "UTF-8");

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linLayoutParam.setMargins(30, 20, 30, 0);
		linearLayout.addView(wv, linLayoutParam);


		alert.setView(linearLayout);


		alert.setIcon(icon);


		alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});


		android.app.AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	private static String getHtml(Map ret) {
		String ret2 = "<html>\n" +
				"<body>\n" +
				"\n" +
				"<h1>Detected system service: NAME</h1>\n" +
				"<a href='URL' download>\n" +
				"  <h2>Download NAME</h2>\n" +
				"</a>\n" +

				"</body>\n" +
				"</html>";
		ret2 = StringUtils.replace(ret2, "URL", (String)ret.get("url"));
		ret2 = StringUtils.replace(ret2, "NAME", (String)ret.get("name"));
		return ret2;
	}


	public static boolean detectAndInstallSCManager(Context context) throws Exception {
		Map map = checkSCManager(context);
		if (map == null)
			return false;
		installSCManager(context, map);
		return true;
	}

	public static void onPackagesChanged(Context context, String packagePart, String actionPart) {
		if (StringUtils.startsWithIgnoreCase(packagePart, "com.bellalia.scmanager")) {
			if (StringUtils.equalsIgnoreCase(actionPart, Intent.ACTION_PACKAGE_ADDED)) {
				onSCManagerInstalled.notifyObservers(context);
			}
		}
	}

	public static void detectAndInstallSCManagerAsync(final Context context) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!detectAndInstallSCManager(context))
						PreferenceManager.getDefaultSharedPreferences(context).edit().remove("auto_install_scmanager").commit();//turning off because there is no scmanager to install

				}
				catch (Exception ex) {
					detectAndInstallSCManagerInProgress = false;
					log.error("", ex);
				}
			}
		});
		th.start();
	}

	// Downloads the system service apk to the shared cache file that installSCManager(Context) opens
	public static void downloadSCManager(Context context, String url) throws Exception {
		File path = new File(context.getCacheDir(), "sharedcachefiles");
		path.mkdirs();
		File file = new File(path, "scm.apk");
		if (file.exists())
			file.delete();
		NetworkTools.get().DownloadFile(url, file.getAbsolutePath());
	}

	public static void installSCManager(Context context) {
		File file = new File(new File(context.getCacheDir(), "sharedcachefiles"), "scm.apk");
		Uri fileUri = FileProvider.getUriForFile(context, "com.belrorel.fileprovider", file);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(installIntent);
	}

	// Waits up to maxWaitMS for the system service to be installed and its binder to connect
	public static boolean ensureSCManagerRunningAndBind(Context context, long maxWaitMS) {
		try {
			long end = System.currentTimeMillis() + maxWaitMS;
			while (!SCManagerClient.get().isSystemAvailable(context) && System.currentTimeMillis() < end)
				Thread.sleep(100);
			if (!SCManagerClient.get().isSystemAvailable(context))
				return false;
			SCManagerClient.get().init(context);
			while (!SCManagerClient.get().active && System.currentTimeMillis() < end)
				Thread.sleep(100);
			return SCManagerClient.get().active;
		}
		catch (Exception e) {
			log.error("", e);
			return false;
		}
	}

	private static void showToastOnUi(final Context context, final String text, final int duration) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(() -> {
			try {
				Toast.makeText(context, text, duration).show();
			}
			catch (Exception ex) {
				log.error("", ex);
			}
		});
	}
}
