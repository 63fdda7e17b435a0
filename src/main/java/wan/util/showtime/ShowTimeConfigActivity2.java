/*
 * Preference screen that configures ShowTimeService2, a background service drawing over other
 * apps, and keeps that service in step with the settings. onCreate inflates the preference XML,
 * makes this activity the change or click listener of each entry, fills summaries from string
 * arrays indexed by the stored values, and starts the service when an overlay feature is already
 * on and overlay drawing is allowed. onPreferenceChange and onPreferenceClick route each key to
 * permission requests, service start or stop, editor activities or small dialogs, and
 * onActivityResult applies what those activities return. All settings live in the default
 * SharedPreferences; onResume mirrors several of them back into checkboxes and advances a stored
 * run counter that paces the battery-optimization request. A worker thread fetches a store page,
 * compares version codes and posts the outcome to a main-thread handler that may show an update
 * dialog.
 */
package wan.util.showtime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Implements both listener interfaces itself, so one onPreferenceChange and one onPreferenceClick
 * dispatch on the preference key for every bound entry. A key with no matching branch gets false
 * from either method, so a change to it is not stored and a click on it is reported as not
 * handled.
 */
public class ShowTimeConfigActivity2 extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * The static checkbox references are reassigned by every onCreate, so they refer to the
	 * preferences of the most recently created instance of this screen.
	 */
	static CheckBoxPreference showTimeCheckBox;
	CheckBoxPreference fullscreenCheckBox;
	static CheckBoxPreference timerCheckBox;
	CheckBoxPreference switchOnCheckBox;
	static CheckBoxPreference appListCheckBox;
	CheckBoxPreference ssidCheckBox;
	CheckBoxPreference fpsCheckBox;
	CheckBoxPreference shakeCheckBox;
	CheckBoxPreference darkModeCheckBox;
	CheckBoxPreference rainbowColorCheckBox;
	CheckBoxPreference show24HourCheckBox;
	CheckBoxPreference showAmPmCheckBox;
	Preference emailPreference;
	Preference sharePreference;
	Preference ratePreference;
	Preference otherPreference;
	Preference timerTimePreference;
	ListPreference textGravityPreference;
	ListPreference textRotationPreference;
	ListPreference textFontPreference;
	ListPreference temperaturePreference;
	ListPreference datePreference;
	ListPreference languagePreference;
	ListPreference syncServerPreference;
	ListPreference autoSyncIntervalPreference;
	CheckBoxPreference autoSyncCheckBox;
	ListPreference timePrecisionPreference;
	RingtonePreference timerSoundPreference;
	static CheckBoxPreference syncCheckBox;
	ListPreference shakeLevelPreference;
	ListPreference themePreference;
	ListPreference burnIntervalPreference;
	ListPreference burnDistancePreference;
	ShowTimeColorPickerPreference textColorPicker;
	ShowTimeColorPickerPreference outlineColorPicker;
	ShowTimeColorPickerPreference shadowColorPicker;
	CheckBoxPreference statusCheckBox;
	Preference memoPreference;
	String memoText;
	CheckBoxPreference batteryOptimizationCheckBox;
	CheckBoxPreference iconCheckBox;
	/**
	 * Wall-clock time in milliseconds at which the countdown ends; set when the timer checkbox
	 * turns on and reset to 0 when it turns off.
	 */
	static long timerEndMillis; // for timer countdown
	CheckBoxPreference textDragCheckBox;
	CheckBoxPreference textPosCheckBox;
	ShowTimeProgress textPosXProgress;
	ShowTimeProgress textPosYProgress;
	static ShowTimeProgressFloat adjustSecondProgress;
	static ShowTimeProgressFloat adjustHourProgress;
	Preference prePostDatePreference; // date prefix/postfix
	/**
	 * Prefix and postfix strings for each displayed field are kept in fields so the matching
	 * TwoInputDialog can be prefilled with them and can update them after confirm, alongside the
	 * stored copies.
	 */
	String preDate;
	String postDate;
	Preference prePostTimePreference; // time prefix/postfix
	String preTime;
	String postTime;
	Preference prePostBatteryPreference; // battery prefix/postfix
	String preBattery;
	String postBattery;
	Preference prePostTemperaturePreference; // temperature prefix/postfix
	String preTemperature;
	String postTemperature;
	Preference prePostPlugPreference; // plug prefix/postfix
	String prePlug;
	String postPlug;
	Preference prePostNetworkPreference; // network prefix/postfix
	String preNetwork;
	String postNetwork;
	Preference prePostMemoPreference; // memo prefix/postfix
	String preMemo;
	String postMemo;
	Preference prePostTimerPreference; // timer prefix/postfix
	String preTimer;
	String postTimer;
	Preference prePostMemoryPreference; // memory prefix/postfix
	String preMemory;
	String postMemory;
	Preference prePostVolumePreference; // volume prefix/postfix
	String preVolume;
	String postVolume;
	Preference prePostFpsPreference; // FPS prefix/postfix
	String preFps;
	String postFps;
	Preference reorderPreference; // Drag list reorder
	Preference privacyPolicyPreference;
	CheckBoxPreference plugCheckBox;
	private Button panelButton1;
	private Button panelButton2;
	static Activity activityInstance; // A reference to this Activity
	static int rateCheckInterval = 30; // show rating dialog every 30 runs
	static int runCountReduction = 10; // no network : runCount-runCountReduction
	static int runCountPenalty = 20; // rating later : runCount-runCountPenalty
	static int batteryCheckInterval = 50; // every 50 runs
	/**
	 * Default shared preferences, loaded first in onCreate because theme and language are read
	 * from them before super.onCreate; every handler below reads and writes settings through this
	 * object.
	 */
	SharedPreferences prefs = null;
	/**
	 * One editor field is reassigned from prefs.edit() before each batch of writes and committed
	 * synchronously, so a write finishes before the next line reads prefs again.
	 */
	SharedPreferences.Editor prefsEditor = null;
	/**
	 * Label arrays indexed by the numeric string value of the matching ListPreference; every
	 * summary is looked up as options[Integer.parseInt(value)], so stored values must be digit
	 * strings inside the array bounds.
	 */
	String[] textPositionOptions = null;
	String[] textRotationOptions = null;
	String[] textFontOptions = null; // font type
	String[] temperatureOptions = null; // temperature options
	String[] dateOptions;
	String[] shakeOptions;
	String[] themeOptions;
	String[] burnIntervalOptions;
	String[] burnDistanceOptions;
	String[] languageOptions;
	String[] syncServerOptions;
	String[] autoSyncIntervalOptions;
	String[] timePrecisionOptions;
	/**
	 * Shown sync server: an entry of syncServerOptions, or the user-entered URL stored under
	 * key_sync_server_url2 when the last option is chosen.
	 */
	String syncServerUrl = "";
	/**
	 * 0 selects the white style and 1 the black style; any other value keeps the manifest theme.
	 * onPreferenceClick reads it again to pick the timer picker style.
	 */
	static int themeIndex;
	/**
	 * Custom date pattern, stored under key_date_format2 and shown as the date summary only when
	 * the last date option is selected.
	 */
	String dateFormat = "";
	/**
	 * Countdown length in whole seconds, stored under key_timer_time_sec2 with a default of 600,
	 * which is ten minutes.
	 */
	static int timerSeconds;
	/**
	 * Persisted under the RUN key and advanced once per onResume; multiples of rateCheckInterval
	 * and batteryCheckInterval trigger the paced checks there.
	 */
	int runCount = 1; // run count
	/**
	 * updateRunCount takes the counter modulo this value, so a stored 16777214 advances to
	 * 16777215 % 16777215 = 0 and the count starts over instead of growing toward int overflow.
	 */
	int runCountLimit = 0x00FFFFFF; // usage count limit

	// check update version
	class UpdateCheckThread extends Thread {
		/**
		 * Runs the network version lookup off the main thread. The handler it holds is created on
		 * the main thread in startUpdateCheck, so the result message is handled on the thread
		 * where dialogs may be shown.
		 */
		Handler handler;

		UpdateCheckThread(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Posts one message in every case: what becomes 1 only when the fetched code exceeds both
		 * the installed versionCode and the code saved under UPDATE_DONE by the update dialog's no
		 * button. Example: latest 120, installed 118 and UPDATE_DONE 120 post 0; with UPDATE_DONE
		 * 119 they post 1.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 0;
			try {
				latestVersionCode = fetchLatestVersion();
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				installedVersionCode = packageInfo.versionCode;
				// Any exception in the lookup or the package query is swallowed, leaving what at
				// 0, so a failed check shows nothing.
				if (latestVersionCode > installedVersionCode) {
					int lastUpdateDone = prefs.getInt("UPDATE_DONE", 0);
					if (latestVersionCode > lastUpdateDone)
						msg.what = 1; // update available
				}
			} catch (Exception e) {
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Reads the page named by str_config_etc_google_url line by line into sb. A failed connection
	 * or read is swallowed, leaving sb empty, so the parse below throws and the method returns 0.
	 */
	int fetchLatestVersion() {
		StringBuilder sb = new StringBuilder();
		try {
			URL website = new URL(getResources().getString(R.string.str_config_etc_google_url));
			URLConnection connection = website.openConnection();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				String inputLine;
				while ((inputLine = in.readLine()) != null)
					sb.append(inputLine + "\n");
			}
		} catch (Exception e) {
		}
		int latestVersionCode = 0;
		try {
			// The text is split on a fixed phrase and the second piece is searched for the first
			// "0.8."; the characters from there up to the next "<" are trimmed and parsed.
			// Example: a piece containing "0.8.123</div>" gives start just past the prefix, end at
			// "<", v = "123", result 123. A missing phrase (only one piece), a missing "<" or
			// non-numeric text throws and yields 0.
			String html = sb.toString();
			// get the part which includes the version number
			String[] s = html.split("Data can\u2019t be deleted");
			int start = 0;
			int end = 0;
			start = s[1].indexOf("0.8.") + 4; // skip "0.8."
			end = s[1].indexOf("<", start);
			String v = s[1].substring(start, end).trim();
			latestVersionCode = Integer.parseInt(v);
		} catch (Exception e) {
			latestVersionCode = 0;
		}
		return latestVersionCode;
	}

	// check update version
	int installedVersionCode = 0;
	/**
	 * Both codes are written by the worker thread and read by showUpdateDialog after the message
	 * arrives on the main thread; the dialog prints each as 0.8.<code>.
	 */
	int latestVersionCode = 0;
	UpdateCheckThread updateThread;
	Handler messageHandler;

	/**
	 * Must be called on the main thread, because the no-argument Handler binds to the calling
	 * thread's looper. Each call creates a new handler and starts a new worker; onCreate calls it
	 * once per creation when ShowTimeService.wasStarted is set or a network is connected.
	 */
	public void startUpdateCheck() {
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The dialog is shown only for msg.what 1. Unless ShowTimeService.wasStarted is set,
				// any failure to show it is swallowed.
				if (ShowTimeService.wasStarted && msg.what == 1)
					showUpdateDialog();
				else {
					if (msg.what == 1) {
						try {
							showUpdateDialog();
						} catch (Exception e) {
						}
					}
				}
			}
		};
		// The thread is started at once and delivers a single message; nothing here waits for or
		// cancels it.
		updateThread = new UpdateCheckThread(messageHandler);
		updateThread.start();
	}

	// check internet connection
	public final boolean isNetworkConnected() {
		// Only the mobile and Wi-Fi network types are inspected; any other transport, a missing
		// ConnectivityManager or an exception gives false.
		boolean result = false;

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				boolean m = false;
				if (mobile != null)
					m = mobile.isConnected();
				boolean w = false;
				if (wifi != null)
					w = wifi.isConnected();
				if (w || m)
					result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	// email share
	private void sendFeedbackEmail() {
		// Builds a diagnostic report (package, app version, Android release, model, screen size,
		// permission states and refresh rate) and first tries a mailto URI carrying subject and
		// body. If no activity accepts it, the same text is sent as extras through an
		// ACTION_SENDTO chooser.
		String title = getResources().getString(R.string.str_config_etc_email_subject);
		String message = getResources().getString(R.string.str_config_etc_email_message);
		String emailTitle = getResources().getString(R.string.str_config_etc_email);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		
		// Height is written before width, so a portrait 1080 x 2400 screen reads "2400 x 1080".
		String screen = "Screen Size : " + height + " x " + width + "\n";
		String pack = "";
		String ver = "";
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			pack = "Package : " + packageInfo.packageName + "\n";
			ver = "App Version : " + packageInfo.versionName + "\n";
		} catch (PackageManager.NameNotFoundException e) {
		}
		String android = "Android Version : " + Build.VERSION.RELEASE + "\n";
		String device = "Deivce : " + Build.MODEL + "\n";
		
		String optimized;
		String overlayAllowed;
		String backgroundAllowed;
		String notiAllowed;
		String refreshRate;

		// Each status below is DONE, NO or N/A, where N/A means the API level is under that
		// check's threshold: 23 for battery optimization and background, 29 for overlay, 31 for
		// notifications.
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= 23) {
			if (pm.isIgnoringBatteryOptimizations(this.getPackageName()))
				optimized = "DONE";
			else
				optimized = "NO";
		} else
			optimized = "N/A";

		optimized = "Optimization Setting : " + optimized + "\n";

		if (sdkVersion >= 29) {
			if (Settings.canDrawOverlays(this))
				overlayAllowed = "DONE";
			else
				overlayAllowed = "NO";
		} else
			overlayAllowed = "N/A";
		overlayAllowed = "Overlay Setting : " + overlayAllowed + "\n";

		
		if (sdkVersion >= 31) {
			if(hasNotificationPermission(this))
				notiAllowed = "DONE";
			else
				notiAllowed = "NO";
		} else
			notiAllowed = "N/A";
		notiAllowed = "Notification Setting : " + notiAllowed + "\n";

		if (sdkVersion >= 23) {
			// Background counts as DONE only when the key_background_setting flag is true and
			// notifications are enabled for the app.
			if (prefs.getBoolean("key_background_setting", false) && hasNotificationPermission(this))
				backgroundAllowed = "DONE";
			else
				backgroundAllowed = "NO";
		} else
			backgroundAllowed = "N/A";
		backgroundAllowed = "Background Setting : " + backgroundAllowed + "\n";
		
		try {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// The float refresh rate is truncated to an int, so 59.94 Hz is reported as 59; any
			// failure reading the display reports N/A.
			refreshRate = String.format("%d", (int) windowManager.getDefaultDisplay().getRefreshRate());
		} catch (Exception e) {
			refreshRate = "N/A";
		}
		refreshRate = "Refresh Rate : " + refreshRate + "\n";
		
		String appName = getResources().getString(R.string.str_app_name);

		// Subject and body are encoded separately with Uri.encode so spaces and line breaks
		// survive inside the mailto query string.
		String uriText = "mailto:feedback@mail.example?subject=" + Uri.encode("[" + appName + "] " + title)
				+ "&body=" + Uri.encode("\n" + "************************" + "\n" + message + pack + ver + android + device
						+ screen + optimized + overlayAllowed + notiAllowed + backgroundAllowed + refreshRate + "************************" + "\n");
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(uriText));
		try {
			startActivity(intent);
		} catch (Exception e) {
			// Fallback path: the address goes into the URI and subject and text go into standard
			// extras; a failure to start the chooser is not caught here.
			Intent send = new Intent(Intent.ACTION_SENDTO);
			Uri emailUri = Uri.fromParts("mailto", "feedback@mail.example", null);
			send.setData(emailUri);

			send.putExtra(Intent.EXTRA_SUBJECT, "[" + appName + "] " + title);
			send.putExtra(Intent.EXTRA_TEXT, "\n" + "************************" + "\n" + message + pack + ver + android
					+ device + screen + optimized + overlayAllowed + notiAllowed + backgroundAllowed + refreshRate + "************************" + "\n");
			startActivity(Intent.createChooser(send, emailTitle));
		}
	}

	// share app
	private void shareApp() {
		// The link depends on ShowTimeService.reserved: the tstore URL string when it is set, the
		// google URL string otherwise. A failure to open the chooser is swallowed.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		String storeInfo;
		if (ShowTimeService.reserved) {
			storeInfo = getResources().getString(R.string.str_config_etc_tstore_url) + '\n';
		} else
			storeInfo = getResources().getString(R.string.str_config_etc_google_url) + '\n';

		String appName = getResources().getString(R.string.str_app_name);
		String shareTitle = getResources().getString(R.string.str_config_etc_share_subject);
		String shareMessage = getResources().getString(R.string.str_config_etc_share_message);
		String shareString = getResources().getString(R.string.str_config_etc_share);

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + appName + "] " + shareTitle);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "[" + appName + "]\n" + storeInfo + shareMessage);
		try {
			startActivity(Intent.createChooser(sendIntent, shareString));
		} catch (Exception e) {
		}
	}

	// check SSID read permission
	private boolean hasLocationPermission(){
		// On API 29 and above both fine and background location must be granted; below 29 fine
		// location alone decides. The background permission is queried on every level but only
		// used from 29.
		int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

		int bgLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		
		int sdk = android.os.Build.VERSION.SDK_INT;
		if (sdk >= 29)
			return fineLocation == PackageManager.PERMISSION_GRANTED &&
					bgLocation == PackageManager.PERMISSION_GRANTED;
		else
			return fineLocation == PackageManager.PERMISSION_GRANTED;

	}

	// request location permission for SSID
	private void requestLocationPermission(){
		// When the permissions already pass the same test as hasLocationPermission, an explanation
		// dialog is shown first and its OK button issues the request; otherwise the request is
		// issued at once. Both paths use request code 100, which onRequestPermissionsResult
		// handles.
		int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		boolean fineState = fineLocation == PackageManager.PERMISSION_GRANTED;

		int bgLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		boolean bgState = bgLocation == PackageManager.PERMISSION_GRANTED;

		int sdk = android.os.Build.VERSION.SDK_INT;
		if(sdk >= 29 ? fineState && bgState : fineState){
			AlertDialog.Builder builder = new AlertDialog.Builder(ShowTimeConfigActivity2.this);
			builder.setTitle(getString(R.string.str_showtime_ssid_on));
			if (sdk >= 29) {
				builder.setMessage(getString(R.string.str_grant_location_permission) +
						"\n" + getString(R.string.str_grant_location_permission_using_app) +
						"\n" + getString(R.string.str_grant_location_permission_always));
			} else {
				builder.setMessage(getString(R.string.str_grant_location_permission) +
						"\n");
			}
			builder.setPositiveButton(getResources().getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Background location is requested together with fine location on
							// every API level; onRequestPermissionsResult looks at the second
							// result only from API 29.
							String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
							ActivityCompat.requestPermissions(ShowTimeConfigActivity2.this, permissions, 100);
						}
					}).show();
		}else {
			String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
			ActivityCompat.requestPermissions(ShowTimeConfigActivity2.this, permissions, 100);
		}

	}

	/**
	 * Passes the saved pattern, or the default string, under DATE_FORMAT_EDIT; the editor's result
	 * returns as request 21, where onActivityResult stores it and updates the summary.
	 */
	private void openDateFormatEditor() {
		dateFormat = prefs.getString("key_date_format2", getString(R.string.str_date_format_default));
		Intent i = new Intent(this, ShowTimeDateFormatActivity.class);
		i.putExtra("DATE_FORMAT_EDIT", dateFormat);
		startActivityForResult(i, 21);
	}

	/**
	 * Reuses the memo editor for the custom server URL: MEMO_TEXT carries the title and MEMO_EDIT
	 * the current syncServerUrl. Request 22 stores the returned text and triggers a sync.
	 */
	private void openSyncMemoEditor() {
		ShowTimeService2.loadSyncServer(this);
		Intent i = new Intent(this, ShowTimeMemoActivity.class);
		i.putExtra("MEMO_TEXT", getResources().getString(R.string.str_sync_server));
		i.putExtra("MEMO_EDIT", syncServerUrl);
		startActivityForResult(i, 22);
	}

	/**
	 * Reads the stored RUN value rather than the field, so an adjustment written back by the
	 * rating penalty or the no-network reduction is picked up. Example: stored 29 becomes 30,
	 * which onResume then treats as a rating-check run.
	 */
	public void updateRunCount(Context context) {
		runCount = prefs.getInt("RUN", 1);
		runCount++;
		runCount = runCount % runCountLimit;
		prefsEditor = prefs.edit();
		prefsEditor.putInt("RUN", runCount);
		prefsEditor.commit();
	}

	/**
	 * Stars opens the store through openStoreLink. Later calls cancel, and the cancel listener
	 * subtracts runCountPenalty when runCount exceeds it, so 30 becomes 10 and the next multiple
	 * of 30 is 20 runs away. Done also cancels, so the penalty applies too, and additionally sets
	 * RATING_DONE.
	 */
	public void showRateDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Counts of 20 or less are kept as they are, so the stored value never goes
				// negative here.
				if (runCount > runCountPenalty) {
					runCount -= runCountPenalty;
				}
				prefsEditor = prefs.edit();
				prefsEditor.putInt("RUN", runCount);
				prefsEditor.commit();
			}
		});
		ad.setTitle(getResources().getString(R.string.str_rate_title));
		ad.setMessage(getResources().getString(R.string.str_rate_msg));
		ad.setNegativeButton(getResources().getString(R.string.str_rate_stars),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int resName = 0;
						int resName_b = 0;
						int resName_c = 0;
						resName = R.string.str_config_etc_market_url;
						resName_b = R.string.str_config_etc_google_url;
						resName_c = R.string.str_config_etc_tstore_url;
						openStoreLink(ShowTimeConfigActivity2.this, resName, resName_b, resName_c);
					}
				});
		ad.setPositiveButton(getResources().getString(R.string.str_rate_later),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		ad.setNeutralButton(getResources().getString(R.string.str_rate_done),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						prefsEditor = prefs.edit();
						prefsEditor.putBoolean("RATING_DONE", true);
						prefsEditor.commit();
					}
				});
		ad.show();
	}

	/**
	 * Prints installed and latest codes as 0.8.<n>. Update now opens the store; later only
	 * cancels, so the next check may prompt again.
	 */
	public void showUpdateDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		ad.setTitle(getResources().getString(R.string.str_update_title));
		String updateText = getResources().getString(R.string.str_update_msg) + "\n";
		updateText += getResources().getString(R.string.str_update_device_version) + ": 0.8." + installedVersionCode + "\n";
		updateText += getResources().getString(R.string.str_update_latest_version) + ": 0.8." + latestVersionCode;
		ad.setMessage(updateText);

		ad.setNegativeButton(getResources().getString(R.string.str_update_now),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int resName = 0;
						int resName_b = 0;
						int resName_c = 0;
						resName = R.string.str_config_etc_market_url;
						resName_b = R.string.str_config_etc_google_url;
						resName_c = R.string.str_config_etc_tstore_url;
						openStoreLink(ShowTimeConfigActivity2.this, resName, resName_b, resName_c);
					}
				});
		ad.setPositiveButton(getResources().getString(R.string.str_update_later),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		// Storing latestVersionCode under UPDATE_DONE makes the worker skip this version in later
		// checks, while a higher code still prompts.
		ad.setNeutralButton(getResources().getString(R.string.str_update_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("UPDATE_DONE", latestVersionCode);
						editor.commit();
					}
				});
		ad.show();
	}

	/**
	 * The three ids are string resources tried in order. When ShowTimeService.reserved is false,
	 * resName opens and on failure resName_b; a successful first launch also advances the run
	 * counter. When reserved is true, a dialog offers two stores instead.
	 */
	public void openStoreLink(final Context c, final int resName, final int resName_b, final int resName_c) {
		if (!ShowTimeService.reserved) {
			final String url = getResources().getString(resName);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				updateRunCount(getBaseContext());
			} catch (Exception e) {
				final String urlb = getResources().getString(resName_b);
				Intent ib = new Intent(Intent.ACTION_VIEW, Uri.parse(urlb));
				try {
					ib.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(ib);
				} catch (Exception ex) {
				}
			}
		} else {
			// The first store button tries resName then resName_b; the second tries resName_c,
			// then resName, then resName_b. A failure of the last fallback is swallowed and the
			// dialog is dismissed regardless.
			AlertDialog.Builder dialog = new AlertDialog.Builder(c);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.cancel();
				}
			});
			dialog.setTitle(c.getResources().getString(R.string.str_select));
			dialog.setNegativeButton(c.getResources().getString(R.string.str_google_play),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String urla = getResources().getString(resName);
							Intent ia = new Intent(Intent.ACTION_VIEW, Uri.parse(urla));
							try {
								ia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(ia);
								dialog.cancel();
							} catch (Exception e) {
								final String urlb = getResources().getString(resName_b);
								Intent ib = new Intent(Intent.ACTION_VIEW, Uri.parse(urlb));
								try {
									ib.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(ib);
									dialog.cancel();
								} catch (Exception ex) {
								}
							}
							dialog.dismiss();
						}
					});
			dialog.setPositiveButton(c.getResources().getString(R.string.str_one_store),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String urlc = getResources().getString(resName_c);
							Intent ic = new Intent(Intent.ACTION_VIEW, Uri.parse(urlc));
							try {
								ic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(ic);
								dialog.cancel();
							} catch (Exception e) {
								final String urla = getResources().getString(resName);
								Intent ia = new Intent(Intent.ACTION_VIEW, Uri.parse(urla));
								try {
									ia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(ia);
									dialog.cancel();
								} catch (Exception e2) {
									final String urlb = getResources().getString(resName_b);
									Intent ib = new Intent(Intent.ACTION_VIEW, Uri.parse(urlb));
									try {
										ib.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(ib);
										dialog.cancel();
									} catch (Exception ex) {
									}
								}
							}
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	}

	/**
	 * enabled means drag mode is on: gravity, the fixed-position checkbox, both sliders and the
	 * status checkbox are then disabled, because the dragged offset takes their place.
	 * resetPosition also zeros and persists ShowTimeService2.dragX and dragY; onCreate passes
	 * false so a saved drag offset survives reopening, while the drag checkbox passes true.
	 */
	public void setPositionControlsEnabled(boolean enabled, boolean resetPosition) {
		if (enabled) {
			if (resetPosition) {
				ShowTimeService2.dragX = 0;
				ShowTimeService2.dragY = 0;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("savedLayoutParamsforDragX2", ShowTimeService2.dragX);
				editor.putInt("savedLayoutParamsforDragY2", ShowTimeService2.dragY);
				editor.commit();
			}
			// The sliders are set to 0 whenever drag mode is on, even when the stored drag offset
			// is kept.
			textPosXProgress.setValue(0);
			textPosYProgress.setValue(0);
			textGravityPreference.setEnabled(false);
			textPosCheckBox.setEnabled(false);
			textPosXProgress.setEnabled(false);
			textPosYProgress.setEnabled(false);
			statusCheckBox.setEnabled(false);
		} else {
			textGravityPreference.setEnabled(true);
			textPosCheckBox.setEnabled(true);
			textPosXProgress.setEnabled(true);
			textPosYProgress.setEnabled(true);
			statusCheckBox.setEnabled(true);
		}
	}

	/**
	 * True when either the GPS or the network provider is enabled; a provider whose query throws
	 * counts as disabled.
	 */
	public boolean isLocationEnabled() {
		LocationManager locationManager =
				(LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = false;
		try{
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e){
		}
		boolean networkEnabled = false;
		try{
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}
		
		return gpsEnabled || networkEnabled;
	}

	/**
	 * On API 23 and above with optimization still active, the system is asked to exempt this
	 * package; otherwise, whether already exempt or older, the general battery optimization
	 * settings list opens. The checkbox handler returns false afterwards, and onResume sets the
	 * checkbox from the real exemption state.
	 */
	public void handleBatteryOptimization() {
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= 23 && !pm.isIgnoringBatteryOptimizations(this.getPackageName())) {
			requestIgnoreBatteryOptimization();
		} else {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			startActivity(intent);
		}
	}

	/**
	 * Codes 10 and 11 open the overlay permission screen only when the permission is missing,
	 * passing the code on as the request code; onActivityResult acts on 11. Code 12 requests
	 * location permission for SSID when it is missing, otherwise shows the GPS dialog.
	 */
	public void handlePermissionRequest(int requestCode) {
		switch (requestCode) {
		case 10:
		case 11: // draw over other app permission
			int sdkVersion = Build.VERSION.SDK_INT; // android version
			if (sdkVersion >= 23 && !Settings.canDrawOverlays(this)) {
				startActivityForResult(
						new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())),
						requestCode);
			}
			break;
		case 12: // show SSID
			if (!hasLocationPermission()){
				requestLocationPermission();
			}else{
				showGpsDialog();
			}
            break;
		default:
			break;
		}
	}

	/**
	 * Request codes: 0 quit screen, 1 reorder list, 3 usage access settings, 11 overlay
	 * permission, 20 memo, 21 date format, 22 sync server URL. Only 0, 20, 21 and 22 look at
	 * resultCode; 1, 3 and 11 re-read stored or system state instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		// After reordering, each field's visibility flag is re-read from prefs into its checkbox,
		// and the date and temperature values and summaries are refreshed, so the screen matches
		// what the reorder activity stored. Both stored indexes must lie inside their option
		// arrays.
		case 1: // drag list reorder
			int dateIndex;
			dateIndex = Integer.parseInt(prefs.getString("key_showtime_date_on2", "0"));
			// set date format preference
			datePreference.setValueIndex(dateIndex);
			datePreference.setSummary(dateOptions[dateIndex]);
			CheckBoxPreference timeCheckBoxField = (CheckBoxPreference) findPreference("key_showtime_time_on2");
			timeCheckBoxField.setChecked(prefs.getBoolean("key_showtime_time_on2", false));
			CheckBoxPreference timeSecCheckBoxField = (CheckBoxPreference) findPreference(
					"key_showtime_show_second2");
			timeSecCheckBoxField.setChecked(prefs.getBoolean("key_showtime_show_second2", false));
			CheckBoxPreference batteryCheckBoxField = (CheckBoxPreference) findPreference(
					"key_showtime_show_battery2");
			batteryCheckBoxField.setChecked(prefs.getBoolean("key_showtime_show_battery2", false));
			int temp = Integer.parseInt(prefs.getString("key_showtime_temperature_on2", "0"));
			temperaturePreference.setValueIndex(temp);
			temperaturePreference.setSummary(temperatureOptions[temp]);
			CheckBoxPreference plugCheckBoxField = (CheckBoxPreference) findPreference("key_showtime_plug_on2");
			plugCheckBoxField.setChecked(prefs.getBoolean("key_showtime_plug_on2", false));
			CheckBoxPreference networkCheckBoxField = (CheckBoxPreference) findPreference(
					"key_showtime_network_on2");
			networkCheckBoxField.setChecked(prefs.getBoolean("key_showtime_network_on2", false));
			CheckBoxPreference memoCheckBoxField = (CheckBoxPreference) findPreference("key_showtime_memo_on2");
			memoCheckBoxField.setChecked(prefs.getBoolean("key_showtime_memo_on2", false));
			CheckBoxPreference timerCheckBoxField = (CheckBoxPreference) findPreference("key_timer_on2");
			timerCheckBoxField.setChecked(prefs.getBoolean("key_timer_on2", false));
			CheckBoxPreference memoryCheckBoxField = (CheckBoxPreference) findPreference(
					"key_showtime_memory_on2");
			memoryCheckBoxField.setChecked(prefs.getBoolean("key_showtime_memory_on2", false));
			CheckBoxPreference volumeCheckBoxField = (CheckBoxPreference) findPreference("key_showtime_volume_on2");
			volumeCheckBoxField.setChecked(prefs.getBoolean("key_showtime_volume_on2", false));
			CheckBoxPreference fpsCheckBoxField = (CheckBoxPreference) findPreference("key_showtime_fps_on2");
			fpsCheckBoxField.setChecked(prefs.getBoolean("key_showtime_fps_on2", false));
			break;
		case 3: // re-check usage stats
			// Usage access is inferred by querying daily stats over the last 1,000,000 ms, about
			// 16.7 minutes; a null or empty list is stored as no access under
			// key_showtime_usage_access2.
			UsageStatsManager mUsageStatsManager = (UsageStatsManager) this
					.getSystemService(Context.USAGE_STATS_SERVICE);
			long time = System.currentTimeMillis();
			List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
					time - 1000000, time);
			if (stats == null || stats.size() <= 0)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("key_showtime_usage_access2", false);
				editor.commit();
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("key_showtime_usage_access2", true);
				editor.commit();
			}
			break;
		// Without overlay permission a toast explains it and the main switch is forced off in
		// prefs and checkbox; with it the switch is forced on and the service is started,
		// foreground from API 26, when not already running.
		case 11: // draw over other app permission
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			if (sdkVersion >= 23) {
				if (!Settings.canDrawOverlays(this)) {
					Toast.makeText(this, getResources().getString(R.string.str_overlay_permission),
							Toast.LENGTH_LONG).show();
					if (prefs.getBoolean("key_showtime_on2", false)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("key_showtime_on2", false);
						editor.commit();
						if (showTimeCheckBox.isChecked())
							showTimeCheckBox.setChecked(false); // uncheck
					}
				} else {
					// Both prefs and the checkbox are set because the change did not go through
					// onPreferenceChange, which refused it while permission was missing.
					if (!prefs.getBoolean("key_showtime_on2", false)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("key_showtime_on2", true);
						editor.commit();
						if (!showTimeCheckBox.isChecked())
							showTimeCheckBox.setChecked(true); // check
						// request start showtime
						if (!ShowTimeService2.serviceRunning) {
							if (sdkVersion < 26) {
								startService(new Intent(this, ShowTimeService2.class));
							} else {
								startForegroundService(new Intent(this, ShowTimeService2.class));
							}
							ShowTimeService2.updateWidget(this, true);
						}
					}
				}
			}
			break;
		case 20: // Memo Edit
			// data is read only on RESULT_OK; the edited memo comes back under MEMO_TEXT.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				memoText = extras.getString("MEMO_TEXT");
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_showtime_memo2", memoText);
				prefsEditor.commit();
				memoPreference.setSummary(memoText);
			}
			break;
		case 21: // Date Format Edit
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				dateFormat = extras.getString("DATE_FORMAT_EDIT");
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_date_format2", dateFormat);
				prefsEditor.commit();
				datePreference.setSummary(dateFormat);
			}
			break;
		// The editor returns the URL under MEMO_TEXT, the same key the memo editor uses; storing
		// it is followed by an immediate time sync against the new server.
		case 22: // Sync Server Edit
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				syncServerUrl = extras.getString("MEMO_TEXT");
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_sync_server_url2", syncServerUrl);
				prefsEditor.commit();
				syncServerPreference.setSummary(syncServerUrl);
				ShowTimeService2.syncTime(ShowTimeConfigActivity2.this); // sync time
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A second back press within 2000 ms of the recorded one closes the screen.
	 */
	private final long backPressIntervalMillis = 2000;
	private long lastBackPressMillis = 0;

	@Override
	public void onBackPressed() {
		if (false) { // quit dialog is switched off
			startActivityForResult(new Intent(this, ShowTimeQuitActivity2.class), 0);
		} else {
			// The first press only records its time and shows a toast; a later press whose delta
			// is between 0 and 2000 ms inclusive finishes. Example: presses at 10000 and 11500
			// give delta 1500 and close; a negative delta, as after a clock change, counts as a
			// new first press.
			long nowMillis = System.currentTimeMillis();
			long deltaMillis = nowMillis - lastBackPressMillis;
			if (0 <= deltaMillis && backPressIntervalMillis >= deltaMillis) {
				super.onBackPressed();
			} else {
				lastBackPressMillis = nowMillis;
				Toast.makeText(getApplicationContext(),
						getApplicationContext().getResources().getString(R.string.str_press_back_to_close),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Prefs, theme and language are handled before super.onCreate and setContentView so the
		// chosen style and locale apply when the layout and preference XML are inflated.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The theme value is stored as a string; a non-numeric value makes parseInt throw here.
		themeIndex = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
		ShowTimeApplication.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0"))); // apply language setting

		switch (themeIndex) {
		case 1:
			setTheme(R.style.MyBlackTheme);
			break;
		case 0:
			setTheme(R.style.MyWhiteTheme);
	    	break;
		default:
			break;
		}
		super.onCreate(savedInstanceState);
		// The static reference is set only after super.onCreate has run.
		activityInstance = this;
		setContentView(R.layout.showtime_config);

		addPreferencesFromResource(R.xml.config2);

		// The ad area of the shared layout is hidden on this screen.
		RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.RelativeLayoutAds);
		adContainer.setVisibility(View.GONE);

		showTimeCheckBox = (CheckBoxPreference) findPreference("key_showtime_on2");
		showTimeCheckBox.setOnPreferenceChangeListener(this);
		fullscreenCheckBox = (CheckBoxPreference) findPreference("key_showtime_fullscreen_on2");
		fullscreenCheckBox.setOnPreferenceChangeListener(this);
		shakeCheckBox = (CheckBoxPreference) findPreference("key_showtime_shake_on2");
		shakeCheckBox.setOnPreferenceChangeListener(this);
		show24HourCheckBox = (CheckBoxPreference) findPreference("key_showtime_show_24hour2");
		show24HourCheckBox.setOnPreferenceChangeListener(this);
		showAmPmCheckBox = (CheckBoxPreference) findPreference("key_showtime_show_ampm2");
		// AM/PM only applies to a 12-hour clock, so it starts disabled when 24-hour is on; the
		// 24-hour handler toggles it afterwards.
		if (show24HourCheckBox.isChecked())
			showAmPmCheckBox.setEnabled(false);
		timerCheckBox = (CheckBoxPreference) findPreference("key_timer_on2");
		timerCheckBox.setOnPreferenceChangeListener(this);
		timerTimePreference = findPreference("key_timer_time2");
		timerTimePreference.setOnPreferenceClickListener(this);
		// Example: 3725 seconds shows 01:02:05, since 3725 / 3600 = 1, 3725 % 3600 / 60 = 2 and
		// 3725 % 60 = 5; the default 600 shows 00:10:00.
		timerSeconds = prefs.getInt("key_timer_time_sec2", 600);
		timerTimePreference.setSummary(String.format("%02d", timerSeconds / 3600) + ":"
				+ String.format("%02d", timerSeconds % 3600 / 60) + ":" + String.format("%02d", timerSeconds % 60));
		switchOnCheckBox = (CheckBoxPreference) findPreference("key_showtime_switch_on");
		switchOnCheckBox.setOnPreferenceChangeListener(this);
		appListCheckBox = (CheckBoxPreference) findPreference("key_showtime_app_list_on2");
		appListCheckBox.setOnPreferenceChangeListener(this);
		ssidCheckBox = (CheckBoxPreference) findPreference("key_showtime_ssid_on2");
		ssidCheckBox.setOnPreferenceChangeListener(this);
		// From API 29 the summary names both the while-in-use and the always location grant; from
		// API 27 only the basic grant; below that the XML summary stays.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			ssidCheckBox.setSummary(getString(R.string.str_grant_location_permission) + "\n"
					+ getString(R.string.str_grant_location_permission_using_app) + "\n"
					+ getString(R.string.str_grant_location_permission_always));
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
			ssidCheckBox.setSummary(getString(R.string.str_grant_location_permission));
		}
		fpsCheckBox = (CheckBoxPreference) findPreference("key_showtime_fps_on2");
		fpsCheckBox.setOnPreferenceChangeListener(this);
		textColorPicker = (ShowTimeColorPickerPreference) findPreference("key_showtime_text_color2");
		outlineColorPicker = (ShowTimeColorPickerPreference) findPreference("key_showtime_text_color_outline2");
		shadowColorPicker = (ShowTimeColorPickerPreference) findPreference("key_showtime_text_color_shadow2");
		rainbowColorCheckBox = (CheckBoxPreference) findPreference("key_showtime_text_color_rainbow2");
		rainbowColorCheckBox.setOnPreferenceChangeListener(this);
		// Rainbow color and dark mode each disable the text color picker; dark mode also replaces
		// its summary, and the matching change handlers keep this in step later.
		if (rainbowColorCheckBox.isChecked())
			textColorPicker.setEnabled(false);
		darkModeCheckBox = (CheckBoxPreference) findPreference("key_darkmode_on2");
		darkModeCheckBox.setOnPreferenceChangeListener(this);
		if (darkModeCheckBox.isChecked()) {
			textColorPicker.setEnabled(false);
			textColorPicker.setSummary(getString(R.string.str_darkmode_running));
		}
		emailPreference = findPreference("config_etc_email");
		emailPreference.setOnPreferenceClickListener(this);
		sharePreference = findPreference("config_etc_share");
		sharePreference.setOnPreferenceClickListener(this);
		ratePreference = findPreference("config_etc_rate");
		ratePreference.setOnPreferenceClickListener(this);
		otherPreference = findPreference("config_etc_other");
		otherPreference.setOnPreferenceClickListener(this);
		autoSyncCheckBox = (CheckBoxPreference) findPreference("key_auto_sync_on2");
		autoSyncCheckBox.setOnPreferenceChangeListener(this);

		textGravityPreference = (ListPreference) findPreference("key_showtime_text_gravity2");
		textRotationPreference = (ListPreference) findPreference("key_showtime_text_rotation2");
		textFontPreference = (ListPreference) findPreference("key_showtime_text_font2");
		temperaturePreference = (ListPreference) findPreference("key_showtime_temperature_on2");
		datePreference = (ListPreference) findPreference("key_showtime_date_on2");
		timerSoundPreference = (RingtonePreference) findPreference("key_timer_sound2");
		languagePreference = (ListPreference) findPreference("config_language_type");
		syncCheckBox = (CheckBoxPreference) findPreference("key_showtime_sync_on2");
		syncCheckBox.setOnPreferenceChangeListener(this);
		// With sync on, a time sync starts on every creation of this screen, including the
		// recreate after a theme or language change.
		if (syncCheckBox.isChecked())
			ShowTimeService2.syncTime(ShowTimeConfigActivity2.this); // sync time
		shakeLevelPreference = (ListPreference) findPreference("key_showtime_shake_level2");
		themePreference = (ListPreference) findPreference("key_showtime_theme");
		burnIntervalPreference = (ListPreference) findPreference("key_burn_interval2");
		burnDistancePreference = (ListPreference) findPreference("key_burn_distance2");
		syncServerPreference = (ListPreference) findPreference("key_sync_server2");
		autoSyncIntervalPreference = (ListPreference) findPreference("key_auto_sync_interval2");
		timePrecisionPreference = (ListPreference) findPreference("key_showtime_time_precision2");

		textGravityPreference.setOnPreferenceChangeListener(this);
		textRotationPreference.setOnPreferenceChangeListener(this);
		textFontPreference.setOnPreferenceChangeListener(this);
		temperaturePreference.setOnPreferenceChangeListener(this);
		datePreference.setOnPreferenceChangeListener(this);
		shakeLevelPreference.setOnPreferenceChangeListener(this);
		themePreference.setOnPreferenceChangeListener(this);
		burnIntervalPreference.setOnPreferenceChangeListener(this);
		burnDistancePreference.setOnPreferenceChangeListener(this);
		timerSoundPreference.setOnPreferenceChangeListener(this);
		languagePreference.setOnPreferenceChangeListener(this);
		syncServerPreference.setOnPreferenceChangeListener(this);
		autoSyncIntervalPreference.setOnPreferenceChangeListener(this);
		timePrecisionPreference.setOnPreferenceChangeListener(this);

		textPositionOptions = getResources().getStringArray(R.array.str_array_text_position_options);
		textRotationOptions = getResources().getStringArray(R.array.str_array_text_rotation_options);
		textFontOptions = getResources().getStringArray(R.array.str_array_text_font_options);
		temperatureOptions = getResources().getStringArray(R.array.str_array_temperature_options);
		dateOptions = getResources().getStringArray(R.array.str_array_date_options);
		shakeOptions = getResources().getStringArray(R.array.str_array_shake_options);
		themeOptions = getResources().getStringArray(R.array.str_array_theme_options);
		burnIntervalOptions = getResources().getStringArray(R.array.str_array_burn_interval_options);
		burnDistanceOptions = getResources().getStringArray(R.array.str_array_burn_distance_options);
		languageOptions = getResources().getStringArray(R.array.str_language_type_options);
		syncServerOptions = getResources().getStringArray(R.array.str_array_sync_server_options);
		autoSyncIntervalOptions = getResources().getStringArray(R.array.str_array_auto_sync_interval_options);
		timePrecisionOptions = getResources().getStringArray(R.array.str_array_time_precision_options);

		// Each summary parses the stored value as an index; a value outside its array throws here,
		// unlike the language lookup below, whose failure is swallowed.
		textGravityPreference.setSummary(textPositionOptions[Integer.parseInt(textGravityPreference.getValue())]);
		textRotationPreference.setSummary(textRotationOptions[Integer.parseInt(textRotationPreference.getValue())]);
		textFontPreference.setSummary(textFontOptions[Integer.parseInt(textFontPreference.getValue())]);
		temperaturePreference.setSummary(temperatureOptions[Integer.parseInt(temperaturePreference.getValue())]);
		shakeLevelPreference.setSummary(shakeOptions[Integer.parseInt(shakeLevelPreference.getValue())]);
		themePreference.setSummary(themeOptions[Integer.parseInt(themePreference.getValue())]);
		burnIntervalPreference.setSummary(burnIntervalOptions[Integer.parseInt(burnIntervalPreference.getValue())]);
		burnDistancePreference.setSummary(burnDistanceOptions[Integer.parseInt(burnDistancePreference.getValue())]);
		// The last sync server entry means a user-defined URL, read from key_sync_server_url2 with
		// the first entry as fallback. Example: with four options index 3 shows the saved URL,
		// while index 1 shows option 1 itself.
		int serverIndex = Integer.parseInt(syncServerPreference.getValue());
		if (serverIndex == syncServerOptions.length - 1) // last option : user definition
			syncServerUrl = prefs.getString("key_sync_server_url2", syncServerOptions[0]);
		else
			syncServerUrl = syncServerOptions[serverIndex];
		syncServerPreference.setSummary(syncServerUrl);

		// set date format preference
		int dateIndex = Integer.parseInt(datePreference.getValue());
		// The same last-entry rule applies to dates: the last option shows the saved custom
		// pattern instead of its label.
		if (dateIndex == (dateOptions.length - 1)) // last option : user definition
		{
			dateFormat = prefs.getString("key_date_format2", getString(R.string.str_date_format_default));
			datePreference.setSummary(dateFormat);
		} else
			datePreference.setSummary(dateOptions[dateIndex]);

		autoSyncIntervalPreference.setSummary(
				autoSyncIntervalOptions[Integer.parseInt(autoSyncIntervalPreference.getValue())]);
		timePrecisionPreference.setSummary(timePrecisionOptions[Integer.parseInt(timePrecisionPreference.getValue())]);
		try {
			languagePreference.setSummary(languageOptions[Integer.parseInt(languagePreference.getValue())]);
		} catch (Exception e) {
		}

		// set ring tone option
		if (prefs.getBoolean("key_timer_sound_on2", false)) {
			// The title is resolved only when the timer sound is on: the stored URI or the default
			// notification URI, then the default ringtone when the first yields none; any failure
			// blanks the summary.
			String ringSound = prefs.getString("key_timer_sound2", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			try {
				Uri ringUri = Uri.parse(ringSound.toString());
				Ringtone ringtone = RingtoneManager.getRingtone(this, ringUri);
				if (ringtone == null) {
					ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
				}
				timerSoundPreference.setSummary(ringtone.getTitle(this));
			} catch (Exception e) {
				timerSoundPreference.setSummary("");
			}
		}

		memoPreference = findPreference("key_showtime_memo2");
		memoPreference.setOnPreferenceClickListener(this);
		memoText = prefs.getString("key_showtime_memo2", getResources().getString(R.string.str_memo));
		memoPreference.setSummary(memoText);
		textDragCheckBox = (CheckBoxPreference) findPreference("key_showtime_text_drag_on2");
		textDragCheckBox.setOnPreferenceChangeListener(this);
		statusCheckBox = (CheckBoxPreference) findPreference("key_showtime_status_on2");
		textPosCheckBox = (CheckBoxPreference) findPreference("key_showtime_text_pos_on2");
		textPosCheckBox.setOnPreferenceChangeListener(this);
		textPosXProgress = (ShowTimeProgress) findPreference("key_showtime_text_pos_x2");
		textPosYProgress = (ShowTimeProgress) findPreference("key_showtime_text_pos_y2");
		adjustSecondProgress = (ShowTimeProgressFloat) findPreference("key_showtime_adjust_second2");
		adjustHourProgress = (ShowTimeProgressFloat) findPreference("key_showtime_adjust_hour2");

		int sdkVersion = android.os.Build.VERSION.SDK_INT; // android version

		// Without an accelerometer the shake switch and its level are removed from the service
		// category.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
			PreferenceCategory serviceCategory = (PreferenceCategory) findPreference("config_background_service");
			CheckBoxPreference shakeCheckBox = (CheckBoxPreference) findPreference("key_showtime_shake_on2");
			ListPreference shakeLevelPreference = (ListPreference) findPreference("key_showtime_shake_level2");
			serviceCategory.removePreference(shakeCheckBox);
			serviceCategory.removePreference(shakeLevelPreference);
		}

		// Below API 23 the battery optimization entry is removed and batteryOptimizationCheckBox
		// stays null; onResume touches it only from 23.
		if (sdkVersion < 23) {
			((PreferenceScreen) findPreference("key_config_top_screen")).removePreference((CheckBoxPreference) this
					.findPreference("key_battery_optimization"));
		} else {
			// The checkbox mirrors whether the system currently exempts this package, not a stored
			// choice.
			batteryOptimizationCheckBox = (CheckBoxPreference) findPreference("key_battery_optimization");
			batteryOptimizationCheckBox.setOnPreferenceChangeListener(this);

			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			if (pm.isIgnoringBatteryOptimizations(this.getPackageName())) {
				batteryOptimizationCheckBox.setChecked(true);
			} else {
				batteryOptimizationCheckBox.setChecked(false);
			}
		}

		iconCheckBox = (CheckBoxPreference) findPreference("key_showtime_icon_on");
		iconCheckBox.setOnPreferenceChangeListener(this);

		// Each prefix and postfix pair is loaded with its own default and shown as pre + field
		// label + post, for example "(" + label + ")" for battery; a click opens a TwoInputDialog
		// in onPreferenceClick.
		prePostDatePreference = findPreference("key_prepost_date2");
		prePostDatePreference.setOnPreferenceClickListener(this);
		preDate = prefs.getString("key_pre_date2", "");
		postDate = prefs.getString("key_post_date2", "");
		prePostDatePreference.setSummary(
				preDate + getResources().getString(R.string.str_prepost_date) + postDate);

		prePostTimePreference = findPreference("key_prepost_time2");
		prePostTimePreference.setOnPreferenceClickListener(this);
		preTime = prefs.getString("key_pre_time2", "");
		postTime = prefs.getString("key_post_time2", "");
		prePostTimePreference
				.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);

		prePostBatteryPreference = findPreference("key_prepost_battery2");
		prePostBatteryPreference.setOnPreferenceClickListener(this);
		preBattery = prefs.getString("key_pre_battery2", "(");
		postBattery = prefs.getString("key_post_battery2", ")");
		prePostBatteryPreference.setSummary(
				preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);

		prePostTemperaturePreference = findPreference("key_prepost_temperature2");
		prePostTemperaturePreference.setOnPreferenceClickListener(this);
		preTemperature = prefs.getString("key_pre_temperature2", "[");
		postTemperature = prefs.getString("key_post_temperature2", "]");
		prePostTemperaturePreference
				.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature)
						+ postTemperature);

		prePostPlugPreference = findPreference("key_prepost_plug2");
		prePostPlugPreference.setOnPreferenceClickListener(this);
		prePlug = prefs.getString("key_pre_plug2", "[");
		postPlug = prefs.getString("key_post_plug2", "]");
		prePostPlugPreference
				.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);

		prePostNetworkPreference = findPreference("key_prepost_network2");
		prePostNetworkPreference.setOnPreferenceClickListener(this);
		preNetwork = prefs.getString("key_pre_network2", "(");
		postNetwork = prefs.getString("key_post_network2", ")");
		prePostNetworkPreference.setSummary(
				preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);

		prePostMemoPreference = findPreference("key_prepost_memo2");
		prePostMemoPreference.setOnPreferenceClickListener(this);
		preMemo = prefs.getString("key_pre_memo2", "");
		postMemo = prefs.getString("key_post_memo2", "");
		prePostMemoPreference.setSummary(
				preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);

		prePostTimerPreference = findPreference("key_prepost_timer2");
		prePostTimerPreference.setOnPreferenceClickListener(this);
		preTimer = prefs.getString("key_pre_timer2", "[");
		postTimer = prefs.getString("key_post_timer2", "]");
		prePostTimerPreference.setSummary(
				preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);

		prePostMemoryPreference = findPreference("key_prepost_memory2");
		prePostMemoryPreference.setOnPreferenceClickListener(this);
		preMemory = prefs.getString("key_pre_memory2", "(RAM:");
		postMemory = prefs.getString("key_post_memory2", "MB)");
		prePostMemoryPreference.setSummary(
				preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);

		prePostVolumePreference = findPreference("key_prepost_volume2");
		prePostVolumePreference.setOnPreferenceClickListener(this);
		preVolume = prefs.getString("key_pre_volume2", "(Vol:");
		// The default volume suffix embeds the music stream maximum, so a maximum of 15 gives
		// "/15)".
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		postVolume = prefs.getString("key_post_volume2", "/" + max + ")");
		prePostVolumePreference.setSummary(
				preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);

		prePostFpsPreference = findPreference("key_prepost_fps2");
		prePostFpsPreference.setOnPreferenceClickListener(this);
		preFps = prefs.getString("key_pre_fps2", "[FPS:");
		postFps = prefs.getString("key_post_fps2", "]");
		prePostFpsPreference.setSummary(
				preFps + getResources().getString(R.string.str_prepost_fps) + postFps);

		reorderPreference = findPreference("key_showtime_reorder2");
		reorderPreference.setOnPreferenceClickListener(this);

		privacyPolicyPreference = findPreference("key_privacy_policy");
		privacyPolicyPreference.setOnPreferenceClickListener(this);

		plugCheckBox = (CheckBoxPreference) findPreference("key_showtime_plug_on2");
		plugCheckBox.setSummary("(AC/USB/" + getString(R.string.str_showtime_wireless) + ")");


		// When any overlay feature is already on, the service is started if overlay drawing is
		// allowed and it is not yet running; without the permission only the main checkbox is
		// cleared and nothing is started.
		if (appListCheckBox.isChecked() || showTimeCheckBox.isChecked() || fullscreenCheckBox.isChecked()
				|| shakeCheckBox.isChecked() || switchOnCheckBox.isChecked()) {
			if (sdkVersion >= 23 && (sdkVersion >= 23 && !Settings.canDrawOverlays(this))) {
				// set false
				showTimeCheckBox.setChecked(false);
			} else { 
				// set true
				if (!ShowTimeService2.serviceRunning) {
					if (sdkVersion < 26) {
						startService(new Intent(this, ShowTimeService2.class));
					} else {
						startForegroundService(new Intent(this, ShowTimeService2.class));
					}
					ShowTimeService2.updateWidget(this, true);
				}
			}
		}

		// The first panel button opens ShowTimeConfigActivity and finishes this screen, so the two
		// screens do not stack.
		panelButton1 = (Button) findViewById(R.id.buttonPanel1);
		panelButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(ShowTimeConfigActivity2.this, ShowTimeConfigActivity.class);
				 ShowTimeConfigActivity2.this.startActivity(intent);
				 ShowTimeConfigActivity2.this.finish();
			}
		});
		// The second panel button only gets bold, underlined text; no click listener is set on it
		// here.
		panelButton2 = (Button) findViewById(R.id.buttonPanel2);
		panelButton2.setTypeface(Typeface.DEFAULT_BOLD);
		panelButton2.setPaintFlags(panelButton2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// Applies the saved drag state to the position controls without resetting the stored drag
		// offset.
		setPositionControlsEnabled(textDragCheckBox.isChecked(), false);
		
		// check new version
		if(ShowTimeService.wasStarted || isNetworkConnected())
			startUpdateCheck();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Called before the framework stores newValue; returning true lets it persist, returning false
	 * drops the change and leaves the preference as it was.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The main switch, the status-bar switch and the app-list switch share this branch because
		// each of them depends on the same service.
		if (preference.getKey().equals("key_showtime_on2") || preference.getKey().equals("key_showtime_switch_on")
				|| preference.getKey().equals("key_showtime_app_list_on2")) {
			if (!((Boolean) newValue)) {
				// onPreferenceChange runs before the new value is stored, so prefs still holds the
				// old value of the key being changed. Its clause treats that key as already off,
				// because its stored value is still true at this point. The service stops only
				// when no other overlay feature is still on.
				if ((!prefs.getBoolean("key_showtime_on2", false) || preference.getKey().equals("key_showtime_on2"))
						&& !prefs.getBoolean("key_showtime_shake_on2", false)
						&& !prefs.getBoolean("key_showtime_fullscreen_on2", false)
						&& (!prefs.getBoolean("key_showtime_switch_on", false)
								|| preference.getKey().equals("key_showtime_switch_on"))
						&& (!prefs.getBoolean("key_showtime_app_list_on2", false)
								|| preference.getKey().equals("key_showtime_app_list_on2"))) {
					stopService(new Intent(this, ShowTimeService2.class));
				}
			} else {
				// Turning on the status-bar switch needs notifications enabled; without them a
				// settings dialog is shown and the change is dropped.
				if (preference.getKey().equals("key_showtime_switch_on") && !hasNotificationPermission(this)) {
					showNotificationPermissionDialog(this);
					return false; // DO NOT SAVE
				}

				int sdkVersion = android.os.Build.VERSION.SDK_INT; // android version

				// The app-list switch always goes through handlePermissionRequest(11), which opens
				// the settings screen only when overlay permission is missing; the other two
				// switches call it only in that case.
				if (sdkVersion >= 23) {
					if (preference.getKey().equals("key_showtime_app_list_on2")) {
						handlePermissionRequest(11); // 11 draw over other app permission
					} else if (!Settings.canDrawOverlays(this)) {
						handlePermissionRequest(11); // 11 draw over other app permission
					}
				}

				// The settings screen opens asynchronously, so permission is usually still missing
				// here and the change is refused; the code-11 result branch of onActivityResult
				// turns the main switch on once permission exists.
				if (sdkVersion >= 23 && (sdkVersion >= 23 && !Settings.canDrawOverlays(this))) {
					// set false
					return false; // DO NOT SAVE
				} else { // set true
					if (!ShowTimeService2.serviceRunning) {
						if (sdkVersion < 26) {
							startService(new Intent(this, ShowTimeService2.class));
						} else {
							startForegroundService(new Intent(this, ShowTimeService2.class));
						}
						ShowTimeService2.updateWidget(this, true);
					}
				}

				// The app-list switch also needs usage access: without the stored flag it opens
				// the usage access settings, whose result 3 re-checks, and refuses the change;
				// with it, the app list picker opens under code 2.
				if (preference.getKey().equals("key_showtime_app_list_on2")) {
					// request check usage stats
					if (!prefs.getBoolean("key_showtime_usage_access2", false)) {
						startActivityForResult(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS),
								3);
						Toast.makeText(this, getResources().getString(R.string.str_showtime_usage_stats),
								Toast.LENGTH_LONG).show();
						return false; // DO NOT SAVE
					} else {
						startActivityForResult(new Intent(this, ShowTimeAppListActivity.class), 2);
					}
				}
			}

			return true; // save preference

		} else if (preference.getKey().equals("key_showtime_ssid_on2")) {
			// From API 27 turning SSID on checks location: a disabled location service shows the
			// GPS dialog, and a disabled service or missing permission leads to
			// handlePermissionRequest(12). The change itself is accepted in every case.
			if ((Boolean) newValue && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1){
				if(!isLocationEnabled())
					showGpsDialog();
				if(!isLocationEnabled() || !hasLocationPermission())
					handlePermissionRequest(12); // 12 ssid
			}
			return true;

		} else if (preference.getKey().equals("key_showtime_fps_on2")) {
			// Frame counting is started or stopped on the live service instance when one exists;
			// otherwise only the stored flag changes.
			if ((Boolean) newValue) { // case of true
				if (ShowTimeService2.instance != null)
					ShowTimeService2.instance.startFrameCounter();
			} else { // case of false
				if (ShowTimeService2.instance != null)
					ShowTimeService2.instance.stopFrameCounter();
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_sync_on2")) {
			// Turning sync on syncs at once; turning it off resets key_showtime_sync_sec2 to 0
			// before the flag is stored.
			if ((Boolean) newValue) {
				ShowTimeService2.syncTime(ShowTimeConfigActivity2.this); // sync time
			} else {
				prefsEditor = prefs.edit();
				prefsEditor.putLong("key_showtime_sync_sec2", 0);
				prefsEditor.commit();
				syncCheckBox.setSummary(""); // hide last sync time
			}
			return true;
		} else if (preference.getKey().equals("key_battery_optimization")) {
			handleBatteryOptimization();
			return false;
		} else if (preference.getKey().equals("key_showtime_icon_on")) {
			// Turning the icon on needs notifications enabled. The accepted path writes the
			// negation of the stored flag under the same key, then returns true so the framework
			// stores newValue over it.
			if ((Boolean) newValue && !hasNotificationPermission(this)) {
				showNotificationPermissionDialog(this);
				return false; // DO NOT SAVE
			}else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("key_showtime_icon_on", !prefs.getBoolean("key_showtime_icon_on", false));
				editor.commit();
				return true; // save preference
			}
		} else if (preference.getKey().equals("key_showtime_show_24hour2")) {
			if ((Boolean) newValue)
				showAmPmCheckBox.setEnabled(false);
			else
				showAmPmCheckBox.setEnabled(true);
			return true;
		} else if (preference.getKey().equals("key_showtime_text_drag_on2")) {
			// Turning drag on saves the current gravity and forces option 4; turning it off
			// restores the saved one. Either way the position controls are reset, including the
			// stored drag offset.
			boolean isDrag = (Boolean) newValue;
			if (isDrag)
				saveTextGravity();
			else
				restoreTextGravity();
			setPositionControlsEnabled(isDrag, true);
			return true;
		} else if (preference.getKey().equals("key_showtime_text_pos_on2")) {
			// Toggling the fixed position zeros both slider values in either direction.
			textPosXProgress.setValue(0);
			textPosYProgress.setValue(0);
			return true;
		} else if (preference.getKey().equals("key_showtime_shake_on2")) {
			// Turning shake on needs overlay permission and starts the service when it is not
			// running; unlike the main switches it does not update the widget.
			if ((Boolean) newValue) {
				int sdkVersion = android.os.Build.VERSION.SDK_INT; // android version
				if (sdkVersion >= 23 && (sdkVersion >= 23 && !Settings.canDrawOverlays(this))) {
					return false; // DO NOT SAVE
				} else {
					if (!ShowTimeService2.serviceRunning) {
						if (sdkVersion < 26) {
							startService(new Intent(this, ShowTimeService2.class));
						} else {
							startForegroundService(new Intent(this, ShowTimeService2.class));
						}
					}
				}
			} else {
				// The stored shake value still reads true here, so the main switch is read in its place.
				if (!prefs.getBoolean("key_showtime_on2", false)
						&& !prefs.getBoolean("key_showtime_fullscreen_on2", false)
						&& !prefs.getBoolean("key_showtime_switch_on", false)
						&& !prefs.getBoolean("key_showtime_app_list_on2", false)) {
					stopService(new Intent(this, ShowTimeService2.class));
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_fullscreen_on2")) {
			if ((Boolean) newValue) {
				int sdkVersion = android.os.Build.VERSION.SDK_INT; // android version
				if (sdkVersion >= 23 && (sdkVersion >= 23 && !Settings.canDrawOverlays(this))) {
					return false; // DO NOT SAVE
				} else {
					if (!ShowTimeService2.serviceRunning) {
						if (sdkVersion < 26) {
							startService(new Intent(this, ShowTimeService2.class));
						} else {
							startForegroundService(new Intent(this, ShowTimeService2.class));
						}
					}
				}
			} else {
				// The stored fullscreen value still reads true here, so the main switch is read in its place.
				if (!prefs.getBoolean("key_showtime_shake_on2", false)
						&& !prefs.getBoolean("key_showtime_on2", false)
						&& !prefs.getBoolean("key_showtime_switch_on", false)
						&& !prefs.getBoolean("key_showtime_app_list_on2", false)) {
					stopService(new Intent(this, ShowTimeService2.class));
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_text_gravity2")) {
			// A new gravity zeros both X and Y slider values as well as updating the summary.
			int index = Integer.parseInt(newValue.toString());
			textGravityPreference.setSummary(textPositionOptions[index]);
			textPosXProgress.setValue(0);
			textPosYProgress.setValue(0);
			return true;
		} else if (preference.getKey().equals("key_showtime_text_rotation2")) {
			int index = Integer.parseInt(newValue.toString());
			textRotationPreference.setSummary(textRotationOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_showtime_text_font2")) {
			int index = Integer.parseInt(newValue.toString());
			textFontPreference.setSummary(textFontOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_showtime_temperature_on2")) {
			// Only non-zero temperature choices are written to key_showtime_temperature_prev2, so
			// choosing index 0 leaves the last active choice stored there.
			int index = Integer.parseInt(newValue.toString());
			temperaturePreference.setSummary(temperatureOptions[index]);
			// save previous temperature option
			if (index > 0) {
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_showtime_temperature_prev2", newValue.toString());
				prefsEditor.commit();
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_shake_level2")) {
			int index = Integer.parseInt(newValue.toString());
			shakeLevelPreference.setSummary(shakeOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_showtime_theme")) {
			// Acts only on a real change: recreate() rebuilds this screen, whose onCreate reads
			// the theme, and the service is stopped and started again, foreground from API 26.
			int oldIndex = Integer.parseInt(themePreference.getValue());
			int index = Integer.parseInt(newValue.toString());
			if (oldIndex != index) {
				themePreference.setSummary(themeOptions[index]);
				recreate();

				// restart showtime service with new theme
				stopService(new Intent(this, ShowTimeService2.class));
				int sdkVersion = android.os.Build.VERSION.SDK_INT; // android version
				if (sdkVersion < 26) {
					startService(new Intent(this, ShowTimeService2.class));
				} else {
					startForegroundService(new Intent(this, ShowTimeService2.class));
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_text_color_rainbow2")) {
			if ((Boolean) newValue)
				textColorPicker.setEnabled(false);
			else
				textColorPicker.setEnabled(true);
			return true;
		} else if (preference.getKey().equals("key_darkmode_on2")) {
			if ((Boolean) newValue) {
				textColorPicker.setEnabled(false);
				textColorPicker.setSummary(getString(R.string.str_darkmode_running));
			} else {
				textColorPicker.setEnabled(true);
				textColorPicker.setSummary("");
			}
			return true;
		} else if (preference.getKey().equals("key_timer_on2")) {
			// Example: a 600-second timer started at t ms ends at t + 600000 + 500; turning the
			// timer off resets the end time to 0.
			if ((Boolean) newValue) {
				timerSeconds = prefs.getInt("key_timer_time_sec2", 600); // default 10 minutes
				// plus 500 for milliseconds deviation
				ShowTimeConfigActivity2.timerEndMillis = System.currentTimeMillis() + timerSeconds * 1000 + 500;
			} else
				ShowTimeConfigActivity2.timerEndMillis = 0; // reset timer
			return true;
		} else if (preference.getKey().equals("key_timer_sound2")) {
			// The summary tries the picked URI, then the stored URI or default notification, then
			// the default ringtone; any failure blanks it.
			try {
				Uri ringUri = Uri.parse(newValue.toString());
				Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), ringUri);
				if (ringtone == null) {
					ringtone = RingtoneManager.getRingtone(this,
							Uri.parse(prefs.getString("key_timer_sound2", Settings.System.DEFAULT_NOTIFICATION_URI.toString())
									.toString()));
					if (ringtone == null) {
						ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
					}
				}
				timerSoundPreference.setSummary(ringtone.getTitle(this));
			} catch (Exception e) {
				timerSoundPreference.setSummary("");
			}
			return true;
		} else if (preference.getKey().equals("key_burn_interval2")) {
			int index = Integer.parseInt(newValue.toString());
			burnIntervalPreference.setSummary(burnIntervalOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_burn_distance2")) {
			int index = Integer.parseInt(newValue.toString());
			burnDistancePreference.setSummary(burnDistanceOptions[index]);
			return true;
		} else if (preference.getKey().equals(("config_language_type"))) {
			// Applies the locale, restarts the service, foreground from API 26, so it uses the new
			// language, and recreates this screen.
			int index = Integer.parseInt(newValue.toString());
			languagePreference.setSummary(languageOptions[index]);
			ShowTimeApplication.applyLanguage(this, index);
			stopService(new Intent(this, ShowTimeService2.class));
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				startService(new Intent(this, ShowTimeService2.class));
			} else {
				startForegroundService(new Intent(this, ShowTimeService2.class));
			}
			recreate();
			return true;
		} else if (preference.getKey().equals("key_auto_sync_on2")) {
			return true;
		} else if (preference.getKey().equals("key_sync_server2")) {
			// A preset server is stored and synced at once; the last entry opens the URL editor,
			// and the sync happens when request 22 returns. The index is stored by the true return
			// in both cases.
			int index = Integer.parseInt(newValue.toString());
			if (index != (syncServerOptions.length - 1)) // last option : user definition
			{
				syncServerPreference.setSummary(syncServerOptions[index]);
				// save sync server index
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_sync_server2", newValue.toString());
				prefsEditor.commit();
				ShowTimeService2.syncTime(ShowTimeConfigActivity2.this); // sync time
			} else
				openSyncMemoEditor();
			return true;
		} else if (preference.getKey().equals("key_showtime_date_on2")) {
			// The index is written to key_showtime_date_prev2 and to its own key before returning,
			// so openDateFormatEditor and onResume already see it; the last entry opens the custom
			// pattern editor.
			int index = Integer.parseInt(newValue.toString());

			// save date format index
			prefsEditor = prefs.edit();
			prefsEditor.putString("key_showtime_date_prev2", newValue.toString());
			prefsEditor.putString("key_showtime_date_on2", newValue.toString());
			prefsEditor.commit();

			// set date format preference
			if (index == (dateOptions.length - 1)) // last option : user definition
				openDateFormatEditor();
			else
				datePreference.setSummary(dateOptions[index]);
			return true;

		} else if (preference.getKey().equals("key_auto_sync_interval2")) {
			int index = Integer.parseInt(newValue.toString());
			autoSyncIntervalPreference.setSummary(autoSyncIntervalOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_showtime_time_precision2")) {
			int index = Integer.parseInt(newValue.toString());
			timePrecisionPreference.setSummary(timePrecisionOptions[index]);
			return true;
		}

		return false; // do not save preference
	}

	/**
	 * Returns true for clicks that are fully handled; the timer and prefix/postfix entries return
	 * false after showing their own dialog.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("config_etc_email")) {
			sendFeedbackEmail();
			return true;
		} else if (preference.getKey().equals("config_etc_share")) {
			shareApp();
			return true;
		} else if (preference.getKey().equals("config_etc_rate")) {
			int resName = 0;
			int resName_b = 0;
			int resName_c = 0;
			resName = R.string.str_config_etc_market_url;
			resName_b = R.string.str_config_etc_google_url;
			resName_c = R.string.str_config_etc_tstore_url;
			openStoreLink(this, resName, resName_b, resName_c);
			return true;
		} else if (preference.getKey().equals("config_etc_other")) {
			final String url;
			// The link is chosen by UI mode: one Base64-encoded URL outside television mode,
			// another in television mode, each decoded with default flags (0). A missing browser
			// is swallowed.
			UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
			if (Configuration.UI_MODE_TYPE_TELEVISION != uiModeManager.getCurrentModeType()) {
				url = new String(Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", 0));
			} else {
				url = new String(Base64.decode("aHR0cHM6Ly9zdHJhbm5pa21vZHoubWUv", 0));
			}
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_memo2")) {
			// The memo editor gets the title under MEMO_TEXT and the current memo under MEMO_EDIT;
			// request 20 stores the result.
			Intent i = new Intent(this, ShowTimeMemoActivity.class);
			i.putExtra("MEMO_TEXT", getResources().getString(R.string.str_memo));
			i.putExtra("MEMO_EDIT", memoText);
			startActivityForResult(i, 20);
			return true;
		} else if (preference.getKey().equals("key_timer_time2")) {
			// The activity theme is switched to a picker style around creating the dialog, which
			// is given this activity as context, and is switched back to the screen style after
			// show().
			switch (themeIndex) {
			case 1:
				setTheme(R.style.SampleTheme);
				break;
			case 0:
				setTheme(R.style.SampleTheme_Light);
				break;
			default:
				break;
			}
			// show time picker dialog
			ShowTimeTimePickerDialog timePickerDialog = new ShowTimeTimePickerDialog(this,
					new ShowTimeTimePickerDialog.OnTimePickedListener() {
						@Override
						public void onTimePicked(ShowTimeTimePicker view, int hour, int minute, int second) {
							// Example: 1 h 2 min 5 s stores 3725 seconds; the summary is built
							// from the picked parts, not from the sum.
							timerSeconds = (hour * 3600 + minute * 60 + second);
							timerTimePreference.setSummary(String.format("%02d", hour) + ":"
									+ String.format("%02d", minute) + ":" + String.format("%02d", second));
							// save timer time
							prefsEditor = prefs.edit();
							prefsEditor.putInt("key_timer_time_sec2", timerSeconds);
							prefsEditor.commit();
						}
					}, timerSeconds / 3600, timerSeconds % 3600 / 60, timerSeconds % 60, // set 24 hour view to true
					true);
			timePickerDialog.show();

			// Restores the white or black style; an unknown themeIndex returns false early, the
			// same result as the normal path.
			switch (themeIndex) {
			case 1:
				setTheme(R.style.MyBlackTheme);
				break;
			case 0:
				setTheme(R.style.MyWhiteTheme);
				break;
			default:
				return false;
			}

			return false;
		} else if (preference.getKey().equals("key_prepost_date2")) {
			// TwoInputDialog is prefilled with the current pair; onConfirm stores both strings and
			// rebuilds the summary. Every prefix/postfix entry below follows the same pattern with
			// its own keys.
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this,
					R.string.str_prepost_symbol, R.string.str_prepost_date, preDate, postDate) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					preDate = edit1;
					postDate = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_date2", preDate);
					prefsEditor.putString("key_post_date2", postDate);
					prefsEditor.commit();
					prePostDatePreference.setSummary(preDate
							+ getResources().getString(R.string.str_prepost_date) + postDate);
					return true;
				}
			};
			builder.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_time2")) {
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this,
					R.string.str_prepost_symbol, R.string.str_prepost_time, preTime, postTime) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					preTime = edit1;
					postTime = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_time2", preTime);
					prefsEditor.putString("key_post_time2", postTime);
					prefsEditor.commit();
					prePostTimePreference.setSummary(preTime
							+ getResources().getString(R.string.str_prepost_time) + postTime);
					return true;
				}
			};
			builder.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_battery2")) {
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this, R.string.str_prepost_symbol,
					R.string.str_prepost_battery, preBattery, postBattery) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					preBattery = edit1;
					postBattery = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_battery2", preBattery);
					prefsEditor.putString("key_post_battery2", postBattery);
					prefsEditor.commit();
					prePostBatteryPreference.setSummary(
							preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
					return true;
				}
			};
			builder.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_temperature2")) {
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this,
					R.string.str_prepost_symbol, R.string.str_prepost_temperature, preTemperature, postTemperature) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					preTemperature = edit1;
					postTemperature = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_temperature2", preTemperature);
					prefsEditor.putString("key_post_temperature2", postTemperature);
					prefsEditor.commit();
					prePostTemperaturePreference.setSummary(preTemperature
							+ getResources().getString(R.string.str_prepost_temperature) + postTemperature);
					return true;
				}
			};
			builder.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_plug2")) {
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this, R.string.str_prepost_symbol,
					R.string.str_prepost_plug, prePlug, postPlug) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					prePlug = edit1;
					postPlug = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_plug2", prePlug);
					prefsEditor.putString("key_post_plug2", postPlug);
					prefsEditor.commit();
					prePostPlugPreference
							.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);
					return true;
				}
			};
			builder.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_network2")) {
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this, R.string.str_prepost_symbol,
					R.string.str_prepost_network, preNetwork, postNetwork) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					preNetwork = edit1;
					postNetwork = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_network2", preNetwork);
					prefsEditor.putString("key_post_network2", postNetwork);
					prefsEditor.commit();
					prePostNetworkPreference.setSummary(
							preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);
					return true;
				}
			};
			builder.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_memo2")) {
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this, R.string.str_prepost_symbol,
					R.string.str_prepost_memo, preMemo, postMemo) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					preMemo = edit1;
					postMemo = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_memo2", preMemo);
					prefsEditor.putString("key_post_memo2", postMemo);
					prefsEditor.commit();
					prePostMemoPreference
							.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
					return true;
				}
			};
			builder.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_timer2")) {
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this, R.string.str_prepost_symbol,
					R.string.str_prepost_timer, preTimer, postTimer) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					preTimer = edit1;
					postTimer = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_timer2", preTimer);
					prefsEditor.putString("key_post_timer2", postTimer);
					prefsEditor.commit();
					prePostTimerPreference.setSummary(
							preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);
					return true;
				}
			};
			builder.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_memory2")) {
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this, R.string.str_prepost_symbol,
					R.string.str_prepost_memory, preMemory, postMemory) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					preMemory = edit1;
					postMemory = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_memory2", preMemory);
					prefsEditor.putString("key_post_memory2", postMemory);
					prefsEditor.commit();
					prePostMemoryPreference.setSummary(
							preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
					return true;
				}
			};
			builder.show();
			return false;
		} else if (preference.getKey().equals("key_prepost_volume2")) {
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this, R.string.str_prepost_symbol,
					R.string.str_prepost_volume, preVolume, postVolume) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					preVolume = edit1;
					postVolume = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_volume2", preVolume);
					prefsEditor.putString("key_post_volume2", postVolume);
					prefsEditor.commit();
					prePostVolumePreference.setSummary(
							preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
					return true;
				}
			};
			builder.show();
			return false;

		} else if (preference.getKey().equals("key_prepost_fps2")) {
			AlertDialog.Builder builder = new TwoInputDialog(ShowTimeConfigActivity2.this, R.string.str_prepost_symbol,
					R.string.str_prepost_fps, preFps, postFps) {
				@Override
				public boolean onConfirm(String edit1, String edit2) {
					preFps = edit1;
					postFps = edit2;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_fps2", preFps);
					prefsEditor.putString("key_post_fps2", postFps);
					prefsEditor.commit();
					prePostFpsPreference
							.setSummary(preFps + getResources().getString(R.string.str_prepost_fps) + postFps);
					return true;
				}
			};
			builder.show();
			return false;
		} else if (preference.getKey().equals("key_showtime_reorder2")) {
			// Request 1 reloads the visibility flags and the date and temperature values when the
			// reorder screen returns.
			startActivityForResult(new Intent(this, ShowTimeDragListActivity2.class), 1);
			return true;
		} else if (preference.getKey().equals("key_privacy_policy")) {
			try {
				String appUrl = getString(R.string.str_privacy_policy_site);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
				startActivity(intent);
			} catch (Exception e) {
			}
			return true;
		} else
			return false; // event not processed
	}

	/**
	 * super still handles the click; this override only restyles nested screens and returns false
	 * regardless.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference != null && preference instanceof PreferenceScreen) {
			// give the nested screen dialog the same background as this window
			if (((PreferenceScreen) preference).getDialog() != null) {
				((PreferenceScreen) preference).getDialog().getWindow().getDecorView()
						.setBackgroundDrawable(getWindow().getDecorView().getBackground().getConstantState()
								.newDrawable());
			}
		}
		return false;
	}

	/**
	 * Only request 100, location for SSID, is handled; an empty grantResults, as on a cancelled
	 * request, changes nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 100: { // 100 location permission for SSID
				if (grantResults.length > 0) {
                    // From API 29 both grants check the box. Fine alone still checks it but shows
                    // the explanation; fine denied unchecks it and shows the same explanation with
                    // a link to the app details page.
                    int sdkVersion = Build.VERSION.SDK_INT;
                    if (sdkVersion >= 29) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                            ssidCheckBox.setChecked(true);
                        } else {
                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 퍼미션 수락을하고 백그라운드는 거부한 경우
                                ssidCheckBox.setChecked(true);
                            } else {
                                ssidCheckBox.setChecked(false);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.str_showtime_ssid_on));
                            if (sdkVersion >= 29) {
                                builder.setMessage(getString(R.string.str_grant_location_permission) +
                                        "\n" + getString(R.string.str_grant_location_permission_using_app) +
                                        "\n" + getString(R.string.str_grant_location_permission_always));
                            } else {
                                builder.setMessage(getString(R.string.str_grant_location_permission) +
                                        "\n");
                            }
                            builder.setPositiveButton(getResources().getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The details page is opened for the fixed package
                                            // name wan.util.showtime rather than getPackageName().
                                            Uri uri = Uri.fromParts("package", "wan.util.showtime", null);
                                            intent.setData(uri);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }).show();
                        }
                    }else{
                        // Below API 29 fine location alone decides; a denial unchecks the box and
                        // offers the app details page.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                            ssidCheckBox.setChecked(true);
                        } else {
                            ssidCheckBox.setChecked(false);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.str_showtime_ssid_on));

                            builder.setMessage(getString(R.string.str_grant_location_permission) +
                                    "\n");

                            builder.setPositiveButton(getResources().getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", "wan.util.showtime", null);
                                            intent.setData(uri);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }).show();
                        }
                    }
                }
                break;
			}
		}
	}

	/**
	 * Brings the screen back in step with state that may have changed while another screen was on
	 * top, advances the run counter, then runs the paced checks.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The date summary is rebuilt here too, so a custom pattern stored by the editor shows on
		// return.
		int dateIndex = Integer.parseInt(datePreference.getValue());
		if (dateIndex == (dateOptions.length - 1)) // last option : user definition
		{
			dateFormat = prefs.getString("key_date_format2", getString(R.string.str_date_format_default));
			datePreference.setSummary(dateFormat);
		} else
			datePreference.setSummary(dateOptions[dateIndex]);

		// increase count
		updateRunCount(this);

		// From API 23 the battery checkbox mirrors the real exemption, which the system dialog may
		// have changed.
		int sdkVersion = android.os.Build.VERSION.SDK_INT; // android version
		if (sdkVersion >= 23) {
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			if (pm.isIgnoringBatteryOptimizations(this.getPackageName())) {
				batteryOptimizationCheckBox.setChecked(true);
			} else {
				batteryOptimizationCheckBox.setChecked(false);
			}
		}

		// The main switch and the icon flag are copied from prefs into their checkboxes, because
		// onActivityResult and the icon handler can write prefs directly.
		if (prefs.getBoolean("key_showtime_on2", false)) {
			if (!showTimeCheckBox.isChecked())
				showTimeCheckBox.setChecked(true);
		} else {
			if (showTimeCheckBox.isChecked())
				showTimeCheckBox.setChecked(false);
		}
		
		// check show noti icon
		if (prefs.getBoolean("key_showtime_icon_on", false)) {
			if (!iconCheckBox.isChecked())
				iconCheckBox.setChecked(true);
		} else {
			if (iconCheckBox.isChecked())
				iconCheckBox.setChecked(false);
		}

		// Example: without a network, runCount 30 drops to 20, so this check comes back 10 runs
		// later; a count of 10 or less, such as 0 after wrapping, is stored unchanged.
		if (runCount % rateCheckInterval == 0) { // show rating hint every 30 runs
			if (isNetworkConnected()) { // need internet connection
				if (false) { // rating dialog is switched off
					showRateDialog();
				}
			} else {
				if (runCount > runCountReduction) {
					runCount -= runCountReduction;
				}
				prefsEditor = prefs.edit();
				prefsEditor.putInt("RUN", runCount);
				prefsEditor.commit();
			}
		}

		// request to disable battery optimization
		if ((sdkVersion >= 23) && (runCount % batteryCheckInterval == 0)) {
			// Every 50th run on API 23 and above, the exemption request is shown if optimization
			// is still active; a launch failure is swallowed. Run 150 meets both the 30 and the 50
			// checks.
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(this.getPackageName())) {
				try {
					requestIgnoreBatteryOptimization();
				} catch (Exception e) {
				}
			}
		}
	}

	//request to disable battery optimization
	public void requestIgnoreBatteryOptimization() {
		// Opens the system dialog asking to exempt this package; the onResume caller wraps it in a
		// try block, the checkbox path through handleBatteryOptimization does not.
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}

	/**
	 * Uses the Holo light dialog style from API 23; the settings button opens the app's
	 * notification settings and the later button only cancels.
	 */
	public void showNotificationPermissionDialog(Context context) {
		AlertDialog.Builder builder;
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.M) {
			builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(context);
		}

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
        
		builder.setTitle(context.getString(R.string.str_notification_permission_setting));
		builder.setMessage(context.getString(R.string.str_notification_permission_message));

		builder.setNegativeButton(context.getString(R.string.str_notification_permission_setting),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openNotificationSettings(context);
					}
				});
		builder.setPositiveButton(context.getString(R.string.str_rate_later),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Does nothing when notifications are already enabled, so a tap after granting them opens no
	 * screen.
	 */
	public void openNotificationSettings(Context context) {
	    if (!hasNotificationPermission(context)) {
	        Intent intent = new Intent();
	        int sdkVersion = Build.VERSION.SDK_INT;
	        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
	        // From API 26 the package goes in EXTRA_APP_PACKAGE; older versions get the
	        // app_package and app_uid extras instead.
	        if (sdkVersion >= 26) {
	            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
	        } else {
	            intent.putExtra("app_package", context.getPackageName());
	            intent.putExtra("app_uid", context.getApplicationInfo().uid);
	        }
	        context.startActivity(intent);
	    }
	}

	/**
	 * Falls back to "1" when nothing was saved; the value must index textPositionOptions.
	 */
	public void restoreTextGravity() {
		String userDefinition = prefs.getString("saved_text_gravity2", "1");
		textGravityPreference.setValue(userDefinition);
		textGravityPreference.setSummary(textPositionOptions[Integer.parseInt(userDefinition)]);
	}

	/**
	 * Saves the current gravity under saved_text_gravity2, then forces value 4 and its label. Two
	 * calls without a restore in between would save 4 itself and lose the earlier choice.
	 */
	public void saveTextGravity() {
		SharedPreferences.Editor e = prefs.edit();
		e.putString("saved_text_gravity2", textGravityPreference.getValue());
		e.commit();

		textGravityPreference.setValue("4");
		textGravityPreference.setSummary(textPositionOptions[4]);
	}


	/**
	 * Unchecks the SSID box first, then offers the location source settings; nothing in this
	 * screen re-checks the box when the user returns.
	 */
	public void showGpsDialog() {

		ssidCheckBox.setChecked(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.str_showtime_ssid_on));
		builder.setMessage(getString(R.string.str_turn_on_gps_setting));
		builder.setPositiveButton(getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				}).show();
	}

	
	/**
	 * Reports NotificationManagerCompat.areNotificationsEnabled for the given context; it also
	 * feeds the notification and background lines of the feedback report.
	 */
	public boolean hasNotificationPermission(Context context) {
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		return manager.areNotificationsEnabled();
	}
}
