/*
 * Builds the main settings screen of an overlay clock app on Android's PreferenceActivity. It
 * loads the preferences from XML, registers this class as change and click listener for most of
 * them, and keeps each summary in step with the stored value. Switching an overlay feature on
 * starts ShowTimeService (as a foreground service from API 26) once overlay permission is granted;
 * switching the last one off stops it. Editors, system settings pages and permission prompts are
 * launched with request codes, and their results come back through onActivityResult and
 * onRequestPermissionsResult. A background thread compares the store's version with the installed
 * one, and a run counter kept in preferences paces the repeated battery prompts.
 */
package wan.util.showtime;

import android.annotation.SuppressLint;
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
import android.view.Display;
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

public class ShowTimeConfigActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Period of the run counter check: onResume acts when runCount % 30 == 0, for example on the
	 * 30th and 60th counted resume.
	 */
	static int runCheckInterval = 30;
	/**
	 * Amount taken off runCount when the period check lands while offline. For example, 30 becomes
	 * 20, so the check comes round again ten resumes later.
	 */
	static int runDecrement = 10;
	/**
	 * Amount taken off runCount when the rating dialog is cancelled, applied only while runCount
	 * is above it.
	 */
	static int cancelDecrement = 20;
	/**
	 * Derived as 30 + 20 = 50. On API 23+, onResume asks again for the battery optimization
	 * exemption when runCount % 50 == 0 and the app is not yet exempt.
	 */
	static int batteryCheckInterval = runCheckInterval + 20;
	
	/**
	 * Window, in milliseconds, in which a second back press closes the screen.
	 */
	private final long MIN_BACK_TIME = 2000;
	/**
	 * Time of the back press that showed the close hint. It is 0 before the first press, so the
	 * first press always shows the hint.
	 */
	private long lastBackKeyPressTime = 0;

	private Button firstButton, secondButton;
	
	/**
	 * Set to the created activity in onCreate. Being static, it always refers to the most recently
	 * created screen.
	 */
	static Activity instance;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	/**
	 * Theme index parsed from key_showtime_theme: 0 picks the white style and 1 the black style,
	 * while other values keep the manifest theme. onPreferenceClick reads it again to switch
	 * styles around the timer picker.
	 */
	static int theme = 0;

	/**
	 * Installed versionCode and store version. UpdateCheckThread writes both on its own thread and
	 * showUpdateDialog reads them on the main thread; latestVersion stays 0 when the fetch or the
	 * parse fails.
	 */
	int currentVersion = 0;
	int latestVersion = 0;
	/**
	 * Becomes the sync server summary: an entry of the option array, or for the last option the
	 * custom URL stored under key_sync_server_url.
	 */
	String syncServerUrl = "";
	/**
	 * Custom date pattern, loaded from key_date_format only when the last date option is selected.
	 */
	String dateFormat = "";

	/**
	 * Count of resumes. countRun loads it from the RUN key and saves it back; offline checks and a
	 * cancelled rating dialog also lower it.
	 */
	int runCount = 1;
	/**
	 * Wrap bound for runCount. countRun takes (stored + 1) % 0xffffff, so the counter returns to 0
	 * instead of growing without limit.
	 */
	int runLimit = 0xffffff;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Preferences are read before super.onCreate because the theme and the language must be
		// set before any view is inflated. parseInt throws if the stored theme or language string
		// is not a number.
		prefs = PreferenceManager.getDefaultSharedPreferences((Context) this.getApplicationContext());
		theme = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
		ShowTimeApplication.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));

		switch (theme) {
		case 0:
			this.setTheme(R.style.MyWhiteTheme);
			break;
		case 1:
			this.setTheme(R.style.MyBlackTheme);
			break;
		default:
			break;
		}
		// Runs only after setTheme, so the chosen style applies to the window and to every
		// preference view built below.
		super.onCreate(savedInstanceState);
		instance = this;

		setContentView(R.layout.showtime_config);

		// The preferences must be added before the findPreference calls below; until then those
		// lookups find nothing.
		addPreferencesFromResource(R.xml.config);

		if (1 != 0) {
			// The RelativeLayoutAds panel of the layout is hidden, so the preference list keeps
			// the space.
			RelativeLayout RelativeLayoutAds = (RelativeLayout) findViewById(R.id.RelativeLayoutAds);
			RelativeLayoutAds.setVisibility(View.GONE);
		}

		showtimeOnPref = (CheckBoxPreference) findPreference("key_showtime_on");
		showtimeOnPref.setOnPreferenceChangeListener(this);
		
		fullscreenOnPref = (CheckBoxPreference) findPreference("key_showtime_fullscreen_on");
		fullscreenOnPref.setOnPreferenceChangeListener(this);
		
		shakeOnPref = (CheckBoxPreference) findPreference("key_showtime_shake_on");
		shakeOnPref.setOnPreferenceChangeListener(this);

		show24HourPref = (CheckBoxPreference) findPreference("key_showtime_show_24hour");
		show24HourPref.setOnPreferenceChangeListener(this);
		
		showAmPmPref = (CheckBoxPreference) findPreference("key_showtime_show_ampm");
		// The AM/PM box is disabled while 24-hour display is checked. onPreferenceChange keeps the
		// two in step after that.
		if (show24HourPref.isChecked()) {
			showAmPmPref.setEnabled(false);
		}

		timerOnPref = (CheckBoxPreference) findPreference("key_timer_on");
		timerOnPref.setOnPreferenceChangeListener(this);

		timerTimePref = findPreference("key_timer_time");
		timerTimePref.setOnPreferenceClickListener(this);

		// Timer length in seconds, default 600. The summary splits it as HH:MM:SS: 3725 s gives
		// 3725/3600 = 1, (3725 % 3600)/60 = 2 and 3725 % 60 = 5, shown as 01:02:05.
		timerSeconds = prefs.getInt("key_timer_time_sec", 600);
		timerTimePref.setSummary(String.format("%02d", (int) (timerSeconds / 3600)) + ":" + String.format("%02d", (int) ((timerSeconds % 3600) / 60)) + ":" + String.format("%02d", (int) (timerSeconds % 60)));
		
		switchOnPref = (CheckBoxPreference) findPreference("key_showtime_switch_on");
		switchOnPref.setOnPreferenceChangeListener(this);
		
		appListOnPref = (CheckBoxPreference) findPreference("key_showtime_app_list_on");
		appListOnPref.setOnPreferenceChangeListener(this);

		ssidOnPref = (CheckBoxPreference) findPreference("key_showtime_ssid_on");
		ssidOnPref.setOnPreferenceChangeListener(this);

		// From API 29 the summary adds the while-in-use and always-allow lines, because background
		// location is requested as well. API 27 and 28 show only the base permission text, and
		// older versions keep the XML summary.
		if (Build.VERSION.SDK_INT >= 29) {
			ssidOnPref.setSummary(getString(R.string.str_grant_location_permission) + "\n" + getString(R.string.str_grant_location_permission_using_app) + "\n" + getString(R.string.str_grant_location_permission_always));
		} else if (Build.VERSION.SDK_INT >= 27) {
			ssidOnPref.setSummary(getString(R.string.str_grant_location_permission));
		}

		fpsOnPref = (CheckBoxPreference) findPreference("key_showtime_fps_on");
		fpsOnPref.setOnPreferenceChangeListener(this);
		
		textColorPref = (ShowTimeColorPickerPreference) findPreference("key_showtime_text_color");
		textOutlineColorPref = (ShowTimeColorPickerPreference) findPreference("key_showtime_text_color_outline");
		textShadowColorPref = (ShowTimeColorPickerPreference) findPreference("key_showtime_text_color_shadow");
		
		textColorRainbowPref = (CheckBoxPreference) findPreference("key_showtime_text_color_rainbow");
		textColorRainbowPref.setOnPreferenceChangeListener(this);
		// Rainbow text and dark mode each take over the text colour, so the colour picker is
		// disabled while either is on. The dark mode check also puts its running notice into the
		// picker's summary.
		if (textColorRainbowPref.isChecked()) {
			textColorPref.setEnabled(false);
		}

		darkModeOnPref = (CheckBoxPreference) findPreference("key_darkmode_on");
		darkModeOnPref.setOnPreferenceChangeListener(this);
		if (darkModeOnPref.isChecked()) {
			textColorPref.setEnabled(false);
			textColorPref.setSummary(getString(R.string.str_darkmode_running));
		}
		
		etcEmailPref = findPreference("config_etc_email");
		etcEmailPref.setOnPreferenceClickListener(this);

		etcSharePref = findPreference("config_etc_share");
		etcSharePref.setOnPreferenceClickListener(this);

		etcRatePref = findPreference("config_etc_rate");
		etcRatePref.setOnPreferenceClickListener(this);		

		etcOtherPref = findPreference("config_etc_other");
		etcOtherPref.setOnPreferenceClickListener(this);
		
		autoSyncOnPref = (CheckBoxPreference) findPreference("key_auto_sync_on");
		autoSyncOnPref.setOnPreferenceChangeListener(this);

		textGravityPref = (ListPreference) findPreference("key_showtime_text_gravity");
		textRotationPref = (ListPreference) findPreference("key_showtime_text_rotation");
		textFontPref = (ListPreference) findPreference("key_showtime_text_font");
		temperatureOnPref = (ListPreference) findPreference("key_showtime_temperature_on");
		datePref = (ListPreference) findPreference("key_showtime_date_on");
		timerSoundPref = (RingtonePreference) findPreference("key_timer_sound");
		languagePref = (ListPreference) findPreference("config_language_type");

		syncOnPref = (CheckBoxPreference) findPreference("key_showtime_sync_on");
		syncOnPref.setOnPreferenceChangeListener(this);
		// With server sync already on, every creation of this screen starts a new sync.
		if (syncOnPref.isChecked()) {
			ShowTimeService.syncServerTime(ShowTimeConfigActivity.this);
		}

		shakeLevelPref = (ListPreference) findPreference("key_showtime_shake_level");
		themePref = (ListPreference) findPreference("key_showtime_theme");
		burnIntervalPref = (ListPreference) findPreference("key_burn_interval");
		burnDistancePref = (ListPreference) findPreference("key_burn_distance");
		syncServerPref = (ListPreference) findPreference("key_sync_server");
		autoSyncIntervalPref = (ListPreference) findPreference("key_auto_sync_interval");
		timePrecisionPref = (ListPreference) findPreference("key_showtime_time_precision");
		
		textGravityPref.setOnPreferenceChangeListener(this);
		textRotationPref.setOnPreferenceChangeListener(this);
		textFontPref.setOnPreferenceChangeListener(this);
		temperatureOnPref.setOnPreferenceChangeListener(this);
		datePref.setOnPreferenceChangeListener(this);
		shakeLevelPref.setOnPreferenceChangeListener(this);
		themePref.setOnPreferenceChangeListener(this);
		burnIntervalPref.setOnPreferenceChangeListener(this);
		burnDistancePref.setOnPreferenceChangeListener(this);
		timerSoundPref.setOnPreferenceChangeListener(this);
		languagePref.setOnPreferenceChangeListener(this);
		syncServerPref.setOnPreferenceChangeListener(this);
		autoSyncIntervalPref.setOnPreferenceChangeListener(this);
		timePrecisionPref.setOnPreferenceChangeListener(this);
		
		// Each list's stored value is parsed as an int and used as an index into these arrays.
		// Stored values must therefore run from "0" to n-1 in array order, or the summary lookups
		// below throw.
		gravityOptions = getResources().getStringArray(R.array.str_array_text_position_options);
		rotationOptions = getResources().getStringArray(R.array.str_array_text_rotation_options);
		fontOptions = getResources().getStringArray(R.array.str_array_text_font_options);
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

		textGravityPref.setSummary(gravityOptions[Integer.parseInt(textGravityPref.getValue())]);
		textRotationPref.setSummary(rotationOptions[Integer.parseInt(textRotationPref.getValue())]);
		textFontPref.setSummary(fontOptions[Integer.parseInt(textFontPref.getValue())]);
		temperatureOnPref.setSummary(temperatureOptions[Integer.parseInt(temperatureOnPref.getValue())]);
		shakeLevelPref.setSummary(shakeOptions[Integer.parseInt(shakeLevelPref.getValue())]);
		themePref.setSummary(themeOptions[Integer.parseInt(themePref.getValue())]);
		burnIntervalPref.setSummary(burnIntervalOptions[Integer.parseInt(burnIntervalPref.getValue())]);
		burnDistancePref.setSummary(burnDistanceOptions[Integer.parseInt(burnDistancePref.getValue())]);
		
		// The last server entry stands for a custom URL. For example, with 4 options the value "3"
		// reads key_sync_server_url, falling back to the first option's text.
		if (Integer.parseInt(syncServerPref.getValue()) == syncServerOptions.length - 1) {
			syncServerUrl = prefs.getString("key_sync_server_url", syncServerOptions[0]);
		} else {
			syncServerUrl = syncServerOptions[Integer.parseInt(syncServerPref.getValue())];
		}
		
		syncServerPref.setSummary(syncServerUrl);
		
		// The last date entry likewise means a custom pattern held in key_date_format, which is
		// shown instead of the option label.
		if (Integer.parseInt(datePref.getValue()) == dateOptions.length - 1) {
			dateFormat = prefs.getString("key_date_format", getString(R.string.str_date_format_default));
			datePref.setSummary(dateFormat);
		} else {
			datePref.setSummary(dateOptions[Integer.parseInt(datePref.getValue())]);
		}
		
		autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[Integer.parseInt(autoSyncIntervalPref.getValue())]);
		timePrecisionPref.setSummary(timePrecisionOptions[Integer.parseInt(timePrecisionPref.getValue())]);

		// Only the language summary is guarded, so a bad stored language value leaves that summary
		// unset instead of aborting onCreate.
		try {
			languagePref.setSummary(languageOptions[Integer.parseInt(languagePref.getValue())]);
		} catch (Exception e) {
		}
		
		// The ringtone title is resolved only when timer sound is on. It tries the stored URI
		// first, then the system default ringtone if that lookup gives nothing; any exception
		// blanks the summary.
		if (prefs.getBoolean("key_timer_sound_on", false) == true) {
			String uriString = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
			try {
				Ringtone ringtone = RingtoneManager.getRingtone(ShowTimeConfigActivity.this, Uri.parse(uriString.toString()));
				if (ringtone == null) {
					ringtone = RingtoneManager.getRingtone(ShowTimeConfigActivity.this, Settings.System.DEFAULT_RINGTONE_URI);
				}
				timerSoundPref.setSummary(ringtone.getTitle(ShowTimeConfigActivity.this));
			} catch (Exception e) {
				timerSoundPref.setSummary("");
			}
		}

		memoPref = findPreference("key_showtime_memo");
		memoPref.setOnPreferenceClickListener(this);

		memoText = prefs.getString("key_showtime_memo", getResources().getString(R.string.str_memo));
		memoPref.setSummary(memoText);
		
		textDragOnPref = (CheckBoxPreference) findPreference("key_showtime_text_drag_on");
		textDragOnPref.setOnPreferenceChangeListener(this);

		statusOnPref = (CheckBoxPreference) findPreference("key_showtime_status_on");

		textPosOnPref = (CheckBoxPreference) findPreference("key_showtime_text_pos_on");
		textPosOnPref.setOnPreferenceChangeListener(this);

		textPosXPref = (ShowTimeProgress) findPreference("key_showtime_text_pos_x");
		textPosYPref = (ShowTimeProgress) findPreference("key_showtime_text_pos_y");
		adjustSecondPref = (ShowTimeProgressFloat) findPreference("key_showtime_adjust_second");
		adjustHourPref = (ShowTimeProgressFloat) findPreference("key_showtime_adjust_hour");

		if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) == false) {
			// Without an accelerometer the shake options are useless
			PreferenceCategory cat = (PreferenceCategory) findPreference("config_background_service");
			// The shake preferences are looked up again into locals here only to remove them from
			// the background service category.
			CheckBoxPreference shakeOnPref = (CheckBoxPreference) findPreference("key_showtime_shake_on");
			ListPreference shakeLevelPref = (ListPreference) findPreference("key_showtime_shake_level");
			cat.removePreference(shakeOnPref);
			cat.removePreference(shakeLevelPref);
		}

		// The battery exemption check used here needs API 23, so on older systems the box is
		// removed and batteryOptimizationPref stays null. onResume touches that field only on API
		// 23+.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			PreferenceScreen top_screen = (PreferenceScreen) findPreference("key_config_top_screen");
			CheckBoxPreference batteryOptimizationPref = (CheckBoxPreference) findPreference("key_battery_optimization");
			top_screen.removePreference(batteryOptimizationPref);

		} else {
			batteryOptimizationPref = (CheckBoxPreference) findPreference("key_battery_optimization");
			batteryOptimizationPref.setOnPreferenceChangeListener(this);

			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			// The checkbox mirrors the real exemption state, not a stored value.
			// onPreferenceChange vetoes every toggle, so only this read and onResume set it.
			if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
				batteryOptimizationPref.setChecked(true);
			} else {
				batteryOptimizationPref.setChecked(false);
			}

		}

		iconOnPref = (CheckBoxPreference) findPreference("key_showtime_icon_on");
		iconOnPref.setOnPreferenceChangeListener(this);
		
		prePostDatePref = findPreference("key_prepost_date");
		prePostDatePref.setOnPreferenceClickListener(this);

		// Each pre/post pair wraps one overlay item, and its summary shows them around the item's
		// label. With the battery defaults, for example, the label appears between "(" and ")".
		preDate = prefs.getString("key_pre_date", "");
		postDate = prefs.getString("key_post_date", "");
		prePostDatePref.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);

		prePostTimePref = findPreference("key_prepost_time");
		prePostTimePref.setOnPreferenceClickListener(this);

		preTime = prefs.getString("key_pre_time", "");
		postTime = prefs.getString("key_post_time", "");
		prePostTimePref.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);		

		prePostBatteryPref = findPreference("key_prepost_battery");
		prePostBatteryPref.setOnPreferenceClickListener(this);

		preBattery = prefs.getString("key_pre_battery", "(");
		postBattery = prefs.getString("key_post_battery", ")");
		prePostBatteryPref.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
		
		prePostTemperaturePref = findPreference("key_prepost_temperature");
		prePostTemperaturePref.setOnPreferenceClickListener(this);

		preTemperature = prefs.getString("key_pre_temperature", "[");
		postTemperature = prefs.getString("key_post_temperature", "]");
		prePostTemperaturePref.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
		
		prePostPlugPref = findPreference("key_prepost_plug");
		prePostPlugPref.setOnPreferenceClickListener(this);

		prePlug = prefs.getString("key_pre_plug", "[");
		postPlug = prefs.getString("key_post_plug", "]");
		prePostPlugPref.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);

		prePostNetworkPref = findPreference("key_prepost_network");
		prePostNetworkPref.setOnPreferenceClickListener(this);

		preNetwork = prefs.getString("key_pre_network", "(");
		postNetwork = prefs.getString("key_post_network", ")");
		prePostNetworkPref.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);

		prePostMemoPref = findPreference("key_prepost_memo");
		prePostMemoPref.setOnPreferenceClickListener(this);

		preMemo = prefs.getString("key_pre_memo", "");
		postMemo = prefs.getString("key_post_memo", "");
		prePostMemoPref.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);

		prePostTimerPref = findPreference("key_prepost_timer");
		prePostTimerPref.setOnPreferenceClickListener(this);

		preTimer = prefs.getString("key_pre_timer", "[");
		postTimer = prefs.getString("key_post_timer", "]");
		prePostTimerPref.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);

		prePostMemoryPref = findPreference("key_prepost_memory");
		prePostMemoryPref.setOnPreferenceClickListener(this);

		preMemory = prefs.getString("key_pre_memory", "(RAM:");
		postMemory = prefs.getString("key_post_memory", "MB)");
		prePostMemoryPref.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
		
		prePostVolumePref = findPreference("key_prepost_volume");
		prePostVolumePref.setOnPreferenceClickListener(this);

		preVolume = prefs.getString("key_pre_volume", "(Vol:");
		// The default volume suffix is built from the music stream maximum; with a maximum of 15
		// it becomes "/15)".
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		postVolume = prefs.getString("key_post_volume", "/" + maxVolume + ")");
		prePostVolumePref.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
		
		prePostFpsPref = findPreference("key_prepost_fps");
		prePostFpsPref.setOnPreferenceClickListener(this);

		preFps = prefs.getString("key_pre_fps", "[FPS:");
		postFps = prefs.getString("key_post_fps", "]");
		prePostFpsPref.setSummary(preFps + getResources().getString(R.string.str_prepost_fps) + postFps);

		reorderPref = findPreference("key_showtime_reorder");
		reorderPref.setOnPreferenceClickListener(this);
		
		privacyPolicyPref = findPreference("key_privacy_policy");
		privacyPolicyPref.setOnPreferenceClickListener(this);
		
		plugOnPref = (CheckBoxPreference) findPreference("key_showtime_plug_on");
		plugOnPref.setSummary("(AC/USB/" + getString(R.string.str_showtime_wireless) + ")");		

		// If any overlay feature is saved as on, a missing service is started again. Without
		// overlay permission on API 23+, only the main switch is unchecked and the service is left
		// stopped.
		if (appListOnPref.isChecked() || showtimeOnPref.isChecked() || fullscreenOnPref.isChecked() || shakeOnPref.isChecked() || switchOnPref.isChecked()) {
			if (Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this))) {
				if (ShowTimeService.isRunning == false) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(new Intent(this, ShowTimeService.class));
					} else {
						startService(new Intent(this, ShowTimeService.class));
					}
					ShowTimeService.updateWidget(this, true);
				}
			} else {
				showtimeOnPref.setChecked(false);
			}
		}

		// The first button is only styled bold and underlined and gets no click listener. The
		// second opens ShowTimeConfigActivity2 and finishes this screen, so the two pages replace
		// each other instead of stacking.
		firstButton = (Button) findViewById(R.id.buttonPanel1);
		firstButton.setTypeface(Typeface.DEFAULT_BOLD);
		firstButton.setPaintFlags(firstButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		secondButton = (Button) findViewById(R.id.buttonPanel2);
		secondButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent settings_intent = new Intent(ShowTimeConfigActivity.this, wan.util.showtime.ShowTimeConfigActivity2.class);
				startActivity(settings_intent);
				finish();
			}
		});

		// Passing false keeps the saved drag offsets at launch; only a user toggle passes true,
		// which clears them.
		updateDragControls(textDragOnPref.isChecked(), false);

		// The version check runs when the service has been started before or a mobile or Wi-Fi
		// network is connected.
		if (ShowTimeService.wasStarted || isNetworkConnected()) {
			startUpdateCheck();
		}

	}

	/**
	 * Gathers package, version, OS release, model, screen height x width, the states of the
	 * battery exemption, overlay, notification and background settings, and the refresh rate into
	 * a mailto URI with an encoded subject and body. If starting that intent throws, the same text
	 * is sent as extras through a chooser.
	 */
	private void sendFeedbackEmail() {
		String sectitle = getResources().getString(R.string.str_config_etc_email_subject);
		String secigo = getResources().getString(R.string.str_config_etc_email_message);
		String title = getResources().getString(R.string.str_config_etc_email);

		// The screen size comes from the default display, and the string below puts the height
		// before the width.
		int w = this.getWindowManager().getDefaultDisplay().getWidth();
		int h = this.getWindowManager().getDefaultDisplay().getHeight();

		String emailScreen = "Screen Size : " + h + " x " + w + "\n";

		String emailPackage = "";
		String emailVersion = "";
		String emailAndroid = "";
		String emailDevice = "";

        PackageInfo pInfo = null;
        try {
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			emailPackage = "Package : " + pInfo.packageName + "\n";
			emailVersion = "App Version : " + pInfo.versionName + "\n";
        } catch (PackageManager.NameNotFoundException e) {

        }

		emailAndroid = "Android Version : " + android.os.Build.VERSION.RELEASE + "\n";
		emailDevice = "Deivce : " + android.os.Build.MODEL + "\n";

		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

		String emailOptimization = "Optimization Setting : ";
		// The battery line reads N/A below API 23. The overlay and notification lines below use
		// the thresholds 29 and 31 in the same way.
		if (Build.VERSION.SDK_INT >= 23) {
			if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
				emailOptimization += "DONE";
			} else {
				emailOptimization += "NO";
			}
		} else {
			emailOptimization += "N/A";
		}

		String emailOverlay = "Overlay Setting : ";
		if (Build.VERSION.SDK_INT >= 29) {
			if (Settings.canDrawOverlays(this)) {
				emailOverlay += "DONE";
			} else {
				emailOverlay += "NO";
			}
		} else {
			emailOverlay += "N/A";
		}

		String emailNotification = "Notification Setting : ";
		if (Build.VERSION.SDK_INT >= 31) {
			if (hasNotificationPermission(this)) {
				emailNotification += "DONE";
			} else {
				emailNotification += "NO";
			}
		} else {
			emailNotification += "N/A";
		}

		String emailBackground = "Background Setting : ";
		if (Build.VERSION.SDK_INT >= 23) {
			// Background counts as DONE only when the key_background_setting flag is stored as
			// true and notifications are enabled.
			if (prefs.getBoolean("key_background_setting", false) && hasNotificationPermission(this)) {
				emailBackground += "DONE";
			} else {
				emailBackground += "NO";
			}
		} else {
			emailBackground += "N/A";
		}

        String screenrefresh = "N/A";

        // Any failure reading the display leaves "N/A". The rate is truncated to an int, so 59.94
        // becomes 59.
        try {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
			float refreshRate = display.getRefreshRate();
			screenrefresh = String.format("%d", (int)refreshRate);
		} catch (Exception e) {
		}

		String emailScreenRefresh = "Refresh Rate : " + screenrefresh + "\n";

		String emailTitle = "[" + getResources().getString(R.string.str_app_name) + "] " + sectitle;
		// The same marker lines, read in the same order, are rebuilt in the fallback below so both
		// paths send identical text.
		String emailBody = "\n************************\n" + secigo + emailPackage + emailVersion + emailAndroid + emailDevice + emailScreen + emailOptimization + "\n" + emailOverlay+ "\n" + emailNotification+ "\n" + emailBackground + "\n" + emailScreenRefresh + "************************\n";

		Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO);
		sendEmailIntent.setData(Uri.parse("mailto:" + "support@mail.example" + "?subject=" + Uri.encode(emailTitle) + "&body=" + Uri.encode(emailBody))); //이메일 앱에서 받는사람 메일주소, 제목, 본문 내용을 채워줌

        try {
            startActivity(sendEmailIntent);
        } catch (final Exception e) {
			// The fallback carries the subject and body as extras on a plain mailto URI and lets
			// the user pick the app through a chooser titled with the email label.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + getResources().getString(R.string.str_app_name) + "] " + sectitle);

			emailIntent.putExtra(Intent.EXTRA_TEXT, "\n************************\n" + secigo + emailPackage + emailVersion + emailAndroid + emailDevice + emailScreen + emailOptimization + "\n" + emailOverlay + "\n" + emailNotification + "\n" + emailBackground + "\n" + emailScreenRefresh + "************************\n");

			startActivity(Intent.createChooser(emailIntent, title));
		}
	}

	/**
	 * The shared link follows ShowTimeService.reserved: the T store URL when it is set, otherwise
	 * the Google URL. A failure to open the chooser is ignored.
	 */
	private void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		String appname = getResources().getString(R.string.str_app_name);

        String appurl = "";
		if (ShowTimeService.reserved) {
			appurl = getResources().getString(R.string.str_config_etc_tstore_url) + '\n';
		} else {
			appurl = getResources().getString(R.string.str_config_etc_google_url) + '\n';
		}

		String sectitle = getResources().getString(R.string.str_config_etc_share_subject);
		String secigo = getResources().getString(R.string.str_config_etc_share_message);
		String title = getResources().getString(R.string.str_config_etc_share);

		/* Fill it with Data */
		intent.putExtra(Intent.EXTRA_SUBJECT, "[" + appname + "] " + sectitle);
		/* Fill it with Data */
		intent.putExtra(Intent.EXTRA_TEXT, "[" + appname + "]\n" + appurl + secigo);

		try {
			/* Send it off to the Activity-Chooser */
			startActivity(Intent.createChooser(intent, title));
		} catch(Exception e) {
		}
	}

	/**
	 * On API 29+ both fine and background location must be granted. Below that, fine location
	 * alone is enough.
	 */
	private boolean hasLocationPermission() { // ACCESS_FINE_LOCATION 권한이 허용되었는지 확인하는 메소드
		boolean ret = false;

		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCheck23 = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);

		if (Build.VERSION.SDK_INT >= 29) { // 백그라운드 위치 권한도 함께 확인
			if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheck23 == PackageManager.PERMISSION_GRANTED) {
				ret = true;
			} else {
				ret = false;
			}

		} else { // ACCESS_FINE_LOCATION 권한이 허용되었는지 확인
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				ret = true;
			} else {
				ret = false;
			}
		}

		return ret;
	}	
	
    /**
     * When the needed grants already exist, an explanation dialog is shown first and its OK button
     * requests again. Otherwise the request is made at once. Both paths ask for fine and
     * background location under request code 100, which onRequestPermissionsResult handles.
     */
    private void requestLocationPermission() {
		boolean hasPermission = false;
		boolean hasPermission23 = false;

		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCheck23 = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			hasPermission = true;
		} else {
			hasPermission = false;
		}

		if (permissionCheck23 == PackageManager.PERMISSION_GRANTED) {
			hasPermission23 = true;
		} else {
			hasPermission23 = false;
		}

		if (Build.VERSION.SDK_INT >= 29 ? hasPermission && hasPermission23 : hasPermission) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(getString(R.string.str_showtime_ssid_on));

			if (Build.VERSION.SDK_INT >= 29) {
				alertDialogBuilder.setMessage(getString(R.string.str_grant_location_permission) + "\n" + getString(R.string.str_grant_location_permission_using_app) + "\n" + getString(R.string.str_grant_location_permission_always)); // [사용자에게 권한 설명]
			} else {
				alertDialogBuilder.setMessage(getString(R.string.str_grant_location_permission) + "\n"); // [사용자에게 권한 설명]
			}

			alertDialogBuilder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// [사용자에게 권한 요청]
					ActivityCompat.requestPermissions(ShowTimeConfigActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);

				}
			}).show();
		} else {
			// [사용자에게 권한 요청]
			ActivityCompat.requestPermissions(ShowTimeConfigActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);
		}
    }	

	/**
	 * The current pattern is passed in and the edited one returns as request 21, which
	 * onActivityResult stores and shows.
	 */
	private void openDateFormatEditor() {
		dateFormat = prefs.getString("key_date_format", getString(R.string.str_date_format_default));
		Intent intent = new Intent(this, ShowTimeDateFormatActivity.class);
		intent.putExtra("DATE_FORMAT_EDIT", dateFormat);
		startActivityForResult(intent, 21);
	}

	/**
	 * The URL is edited in the memo editor, titled with the sync server label. The text comes back
	 * under MEMO_TEXT as request 22, and only then is the sync started.
	 */
	private void openSyncServerEditor() {
		ShowTimeService.loadSyncServer(ShowTimeConfigActivity.this);

		Intent intent = new Intent(this, ShowTimeMemoActivity.class);
		intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_sync_server));
		intent.putExtra("MEMO_EDIT", syncServerUrl);
		startActivityForResult(intent, 22);
	}

	/**
	 * Held in static fields, so these refer to the preferences built by the latest onCreate.
	 */
	static CheckBoxPreference showtimeOnPref, syncOnPref, timerOnPref, appListOnPref;

	CheckBoxPreference iconOnPref,
						show24HourPref, showAmPmPref, textDragOnPref, textPosOnPref, statusOnPref, switchOnPref,
						textColorRainbowPref, shakeOnPref,
						ssidOnPref, plugOnPref, fpsOnPref, fullscreenOnPref, darkModeOnPref, autoSyncOnPref, batteryOptimizationPref;

	ListPreference textGravityPref, textRotationPref, textFontPref, temperatureOnPref, datePref, shakeLevelPref,
						themePref, burnIntervalPref, burnDistancePref, languagePref, syncServerPref,
						autoSyncIntervalPref, timePrecisionPref;

	Preference etcEmailPref, etcSharePref, etcRatePref, etcOtherPref, timerTimePref, memoPref,
	prePostDatePref, prePostTimePref, prePostBatteryPref, prePostTemperaturePref, prePostPlugPref, prePostNetworkPref, prePostMemoPref,
	prePostTimerPref, prePostMemoryPref, prePostVolumePref, prePostFpsPref, reorderPref, privacyPolicyPref;

	RingtonePreference timerSoundPref;

	ShowTimeColorPickerPreference textColorPref, textOutlineColorPref, textShadowColorPref;

	ShowTimeProgress textPosXPref, textPosYPref;
	/**
	 * The second and hour adjustment preferences are static like the switches above, so they point
	 * at the latest screen's objects.
	 */
	static ShowTimeProgressFloat adjustSecondPref, adjustHourPref;

	String[] gravityOptions, rotationOptions, fontOptions, temperatureOptions, dateOptions, timePrecisionOptions,
	shakeOptions, themeOptions, burnIntervalOptions, burnDistanceOptions, languageOptions, syncServerOptions, autoSyncIntervalOptions;

	String  preDate, postDate, preTime, postTime, preBattery, postBattery, preTemperature, postTemperature,
			prePlug, postPlug, preNetwork, postNetwork, preMemo, postMemo, preTimer, postTimer,
			preMemory, postMemory, preVolume, postVolume, preFps, postFps, memoText;
	
	/**
	 * Timer length in seconds, shared by onCreate, the timer picker and the timer switch.
	 */
	static int timerSeconds;
	/**
	 * Wall-clock end time of a running timer in milliseconds. It is set when the timer is switched
	 * on and reset to 0 when it is switched off.
	 */
	static long timerEndMillis;

	/**
	 * Dispatches on the preference key. Branches that handle the click return true. The timer
	 * picker and the pre/post dialogs fall through to the final return false after showing their
	 * dialog, and unknown keys return false.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onPreferenceClick(Preference pref) {

		if (pref.getKey().equals("config_etc_email")) {
			sendFeedbackEmail();
			return true;
		} else if (pref.getKey().equals("config_etc_share")) {
			shareApp();
			return true;
		} else if (pref.getKey().equals("config_etc_rate")) {
			openStoreLink(ShowTimeConfigActivity.this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
			return true;
		} else if (pref.getKey().equals("config_etc_other")) {
			// Picks one of two fixed Base64-encoded addresses, depending on whether the device is
			// in television UI mode, and opens it in a new task. A missing viewer is ignored.
			String url = "";
			UiModeManager UI = (UiModeManager) getSystemService(UI_MODE_SERVICE);
			if (Configuration.UI_MODE_TYPE_TELEVISION != UI.getCurrentModeType()) {
				byte[] data = Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT);
				url = new String(data);
			} else {
				byte[] data = Base64.decode("aHR0cHM6Ly9zdHJhbm5pa21vZHoubWUv", Base64.DEFAULT);
				url = new String(data);
			}
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
			}
			return true;
		} else if (pref.getKey().equals("key_showtime_memo")) {
			// The memo editor gets its title and the current text; the result returns as request
			// 20.
			Intent intent = new Intent(this, ShowTimeMemoActivity.class);
			intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_memo));
			intent.putExtra("MEMO_EDIT", memoText);
			startActivityForResult(intent, 20);
			return true;
		} else if (pref.getKey().equals("key_timer_time")) {

			/* Set Activity Theme to use ShowTimeTimePickerDialog */
			switch (theme) {
			case 0:
				this.setTheme(R.style.SampleTheme_Light);
				break;
			case 1:
				this.setTheme(R.style.SampleTheme);
				break;
			default:
				break;
			}

			ShowTimeTimePickerDialog dialog = new ShowTimeTimePickerDialog(this, new ShowTimeTimePickerDialog.OnTimePickedListener() {
				@Override
				public void onTimePicked(ShowTimeTimePicker chrono, int hour, int minute, int second) {
					// For example, 1 h 2 min 5 s gives 3725 seconds, which is stored at once under
					// key_timer_time_sec.
					timerSeconds = hour * 3600 + minute * 60 + second;

					timerTimePref.setSummary(String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second));
					editor = prefs.edit();
					editor.putInt("key_timer_time_sec", timerSeconds);
					editor.commit();
				}

			}, (int) (timerSeconds / 3600), (int) ((timerSeconds % 3600) / 60), (int) (timerSeconds % 60), true);

			dialog.show();

			/* Restore Activity Theme after showing an dialog */
			switch (theme) {
			case 0:
				this.setTheme(R.style.MyWhiteTheme);
				break;
			case 1:
				this.setTheme(R.style.MyBlackTheme);
				break;
			default:
				return false;
			}
		} else if (pref.getKey().equals("key_prepost_date")) {

		// The dialog starts from the current pair. On confirm it updates both fields, commits both
		// keys in one edit and rebuilds the summary. The dialogs that follow repeat this pattern
		// with their own keys and labels.
		TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_date, preDate, postDate) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					preDate = text1;
					postDate = text2;

					editor = prefs.edit();
					editor.putString("key_pre_date", preDate);
					editor.putString("key_post_date", postDate);
					editor.commit();

					prePostDatePref.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_prepost_time")) {

			TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_time, preTime, postTime) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					preTime = text1;
					postTime = text2;

					editor = prefs.edit();
					editor.putString("key_pre_time", preTime);
					editor.putString("key_post_time", postTime);
					editor.commit();

					prePostTimePref.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_prepost_battery")) {

		TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_battery, preBattery, postBattery) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					preBattery = text1;
					postBattery = text2;

					editor = prefs.edit();
					editor.putString("key_pre_battery", preBattery);
					editor.putString("key_post_battery", postBattery);
					editor.commit();

					prePostBatteryPref.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_prepost_temperature")) {

		TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_temperature, preTemperature, postTemperature) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					preTemperature = text1;
					postTemperature = text2;

					editor = prefs.edit();
					editor.putString("key_pre_temperature", preTemperature);
					editor.putString("key_post_temperature", postTemperature);
					editor.commit();

					prePostTemperaturePref.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_prepost_plug")) {

		TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_plug, prePlug, postPlug) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					prePlug = text1;
					postPlug = text2;

					editor = prefs.edit();
					editor.putString("key_pre_plug", prePlug);
					editor.putString("key_post_plug", postPlug);
					editor.commit();

					prePostPlugPref.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_prepost_network")) {

		TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_network, preNetwork, postNetwork) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					preNetwork = text1;
					postNetwork = text2;

					editor = prefs.edit();
					editor.putString("key_pre_network", preNetwork);
					editor.putString("key_post_network", postNetwork);
					editor.commit();

					prePostNetworkPref.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_prepost_memo")) {

		TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_memo, preMemo, postMemo) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					preMemo = text1;
					postMemo = text2;

					editor = prefs.edit();
					editor.putString("key_pre_memo", preMemo);
					editor.putString("key_post_memo", postMemo);
					editor.commit();

					prePostMemoPref.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_prepost_timer")) {

		TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_timer, preTimer, postTimer) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					preTimer = text1;
					postTimer = text2;

					editor = prefs.edit();
					editor.putString("key_pre_timer", preTimer);
					editor.putString("key_post_timer", postTimer);
					editor.commit();

					prePostTimerPref.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_prepost_memory")) {

		TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_memory, preMemory, postMemory) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					preMemory = text1;
					postMemory = text2;

					editor = prefs.edit();
					editor.putString("key_pre_memory", preMemory);
					editor.putString("key_post_memory", postMemory);
					editor.commit();

					prePostMemoryPref.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_prepost_volume")) {

		TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_volume, preVolume, postVolume) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					preVolume = text1;
					postVolume = text2;

					editor = prefs.edit();
					editor.putString("key_pre_volume", preVolume);
					editor.putString("key_post_volume", postVolume);
					editor.commit();

					prePostVolumePref.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_prepost_fps")) {

		TwoInputDialog builder = new TwoInputDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_fps, preFps, postFps) {
				@Override
				public boolean onConfirm(String text1, String text2) {
					preFps = text1;
					postFps = text2;

					editor = prefs.edit();
					editor.putString("key_pre_fps", preFps);
					editor.putString("key_post_fps", postFps);
					editor.commit();

					prePostFpsPref.setSummary(preFps + getResources().getString(R.string.str_prepost_fps) + postFps);
					return true;
				}
			};
			builder.show();

		} else if (pref.getKey().equals("key_showtime_reorder")) {
			// The reorder list returns as request 1, after which onActivityResult reloads the
			// items it can change.
			startActivityForResult(new Intent(ShowTimeConfigActivity.this, ShowTimeDragListActivity.class), 1);
			return true;
		} else if (pref.getKey().equals("key_privacy_policy")) {
			try {
				String url = getString(R.string.str_privacy_policy_site);
				Intent openImageIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(openImageIntent);
			} catch (Exception e) {
			}
			return true;
		} else {
			return false;
		}

		return false;
	}

	/*
	 * Nested preference screens open in a dialog; give it the activity's background
	 */	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// The default handling runs first and opens the nested screen, so its dialog already
		// exists for the check below. Returning false leaves the click unconsumed.
		super.onPreferenceTreeClick(preferenceScreen, preference);

		if (preference != null) {
			if (preference instanceof PreferenceScreen) {
				if (((PreferenceScreen) preference).getDialog() != null) {
					((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
				}
			}
		}
		return false;

	}

	/**
	 * Returning true lets the new value be saved and false vetoes it. The call comes before the
	 * value is stored, so prefs still hold the old value for the key being changed, which the stop
	 * conditions below allow for.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("key_showtime_on") || preference.getKey().equals("key_showtime_switch_on") || preference.getKey().equals("key_showtime_app_list_on")) {

			if ((boolean) newValue == false) {
				// The service is stopped only when no other overlay feature is still on. The key
				// being switched off still reads true from storage at this point, so it is excused
				// explicitly.
				if ((prefs.getBoolean("key_showtime_on", false) == false || preference.getKey().equals("key_showtime_on")) && prefs.getBoolean("key_showtime_shake_on", false) == false && prefs.getBoolean("key_showtime_fullscreen_on", false) == false && (prefs.getBoolean("key_showtime_switch_on", false) == false || preference.getKey().equals("key_showtime_switch_on")) && (prefs.getBoolean("key_showtime_app_list_on", false) == false || preference.getKey().equals("key_showtime_app_list_on"))) {
					stopService(new Intent(this, ShowTimeService.class));
				}
			} else {
				// Turning on the switch feature needs notifications. Without them the change is
				// vetoed and the settings dialog is offered.
				if (preference.getKey().equals("key_showtime_switch_on") && !hasNotificationPermission(this)) {
					showNotificationPermissionDialog(this);
					return false;
				} else {
					if (Build.VERSION.SDK_INT >= 23) {
						// Opens the overlay permission page under request code 11 when permission
						// is missing. onActivityResult case 11 then turns on key_showtime_on,
						// whichever of the three keys was toggled.
						handlePermissionCode(11);
					}
	
					// If overlay permission is still missing right after that request, the change
					// is vetoed. The result path may turn the main switch on later.
					if (Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this))) {
						if (ShowTimeService.isRunning == false) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								startForegroundService(new Intent(this, ShowTimeService.class));
							} else {
								startService(new Intent(this, ShowTimeService.class));
							}
							ShowTimeService.updateWidget(this, true);
						}
	
						// App-list mode needs usage access. Without the stored flag, the access
						// settings open as request 3, a hint toast is shown and the change is
						// vetoed, so the user toggles again after access is confirmed. With the
						// flag, ShowTimeAppListActivity opens as request 2.
						if (preference.getKey().equals("key_showtime_app_list_on")) {
							if (prefs.getBoolean("key_showtime_usage_access", false) == false) {
								Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
								startActivityForResult(intent, 3);
								Toast.makeText(this, getResources().getString(R.string.str_showtime_usage_stats), Toast.LENGTH_LONG).show();
								return false;
							} else {
								Intent intent = new Intent(this, ShowTimeAppListActivity.class);
								startActivityForResult(intent, 2);
							}
						}
					} else {
						return false;
					}
				}
			}

			return true;
		} else if (preference.getKey().equals("key_showtime_ssid_on")) {
			// On API 27+, a location service that is off first shows the GPS dialog, which also
			// unchecks the box. Then a location service that is off or a missing permission goes
			// through handlePermissionCode(12). The change itself is still accepted.
			if ((boolean) newValue == true) {
				if (Build.VERSION.SDK_INT >= 27) {
					if (!isLocationEnabled()) {
						showGpsSettingsDialog();
					}
					if (!isLocationEnabled() || !hasLocationPermission()) {
						handlePermissionCode(12);
					}
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_fps_on")) {
			// FPS counting is started or stopped directly on the running service instance, if
			// there is one; otherwise only the stored value changes.
			if ((boolean) newValue == true) {
				if (ShowTimeService.instance != null) {
					ShowTimeService.instance.startFpsCounter();
				}
			} else {
				if (ShowTimeService.instance != null) {
					ShowTimeService.instance.stopFpsCounter();
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_sync_on")) {
			// Turning sync on starts a server sync. Turning it off resets the stored
			// key_showtime_sync_sec to 0 and clears the summary.
			if ((boolean) newValue == true) {
				ShowTimeService.syncServerTime(ShowTimeConfigActivity.this);
			} else {
				editor = prefs.edit();
				editor.putLong("key_showtime_sync_sec", 0);
				editor.commit();
			
				syncOnPref.setSummary("");
			}
			return true;
		} else if (preference.getKey().equals("key_battery_optimization")) {
			// The change is always vetoed. The checkbox follows the real exemption state, which
			// onResume reads when the user comes back from the settings page.
			ignoreBatteryOptimization();
			return false;
		} else if (preference.getKey().equals("key_showtime_icon_on")) {
			// The status icon needs notifications. Turning it on without them is vetoed and the
			// settings dialog is offered.
			if ((boolean) newValue == true && !hasNotificationPermission(this)) {
				showNotificationPermissionDialog(this);
				return false;
			}
			
			// The stored value is still the old one here, so its negation is the new state. It is
			// committed before the framework stores the same value.
			SharedPreferences.Editor iconEditor = prefs.edit();
			Boolean showtime_icon_value = !prefs.getBoolean("key_showtime_icon_on", false);
			iconEditor.putBoolean("key_showtime_icon_on", showtime_icon_value);
			iconEditor.commit();

			return true;
		} else if (preference.getKey().equals("key_showtime_show_24hour")) {
			if ((boolean) newValue == true) {
				showAmPmPref.setEnabled(false);
			} else {
				showAmPmPref.setEnabled(true);
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_text_drag_on")) {
			// Entering drag mode saves the current gravity and forces index 4; leaving it puts the
			// saved gravity back. The drag controls are then updated, and true clears the drag
			// offsets.
			if ((boolean) newValue == true) {
				saveAndSetTextGravity();
			} else {
				restoreTextGravity();
			}

			updateDragControls((boolean) newValue, true);

			return true;
		} else if (preference.getKey().equals("key_showtime_text_pos_on")) {
			// Toggling custom position resets both position sliders to 0, whichever way it goes.
			textPosXPref.setValue(0);
			textPosYPref.setValue(0);
			return true;
		} else if (preference.getKey().equals("key_showtime_shake_on")) {
			if ((boolean) newValue == true) {
				if (Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this))) {
					if (ShowTimeService.isRunning == false) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService(new Intent(this, ShowTimeService.class));
						} else {
							startService(new Intent(this, ShowTimeService.class));
						}
					}
				} else {
					return false;
				}
			} else {
				// The stored shake value still reads true here, so the main switch is read in its place.
				if (prefs.getBoolean("key_showtime_on", false) == false && prefs.getBoolean("key_showtime_fullscreen_on", false) == false && prefs.getBoolean("key_showtime_switch_on", false) == false && prefs.getBoolean("key_showtime_app_list_on", false) == false) {
					stopService(new Intent(this, ShowTimeService.class));
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_fullscreen_on")) {
			if ((boolean) newValue == true) {
				if (Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this))) {
					if (ShowTimeService.isRunning == false) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService(new Intent(this, ShowTimeService.class));
						} else {
							startService(new Intent(this, ShowTimeService.class));
						}
					}
				} else {
					return false;
				}
			} else {
				// The stored fullscreen value still reads true here, so the main switch is read in its place.
				if (prefs.getBoolean("key_showtime_shake_on", false) == false && prefs.getBoolean("key_showtime_on", false) == false && prefs.getBoolean("key_showtime_switch_on", false) == false && prefs.getBoolean("key_showtime_app_list_on", false) == false) {
					stopService(new Intent(this, ShowTimeService.class));
				}
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_text_gravity")) {
			// Any gravity choice also resets both position sliders to 0.
			int index = Integer.parseInt(newValue.toString());
			textGravityPref.setSummary(gravityOptions[index]);
			textPosXPref.setValue(0);
			textPosYPref.setValue(0);
			return true;
		} else if (preference.getKey().equals("key_showtime_text_rotation")) {
			int index = Integer.parseInt(newValue.toString());
			textRotationPref.setSummary(rotationOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_showtime_text_font")) {
			int index = Integer.parseInt(newValue.toString());
			textFontPref.setSummary(fontOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_showtime_temperature_on")) {
			int index = Integer.parseInt(newValue.toString());
			temperatureOnPref.setSummary(temperatureOptions[index]);
			// Index 0 is never saved as previous, so key_showtime_temperature_prev always holds
			// the last non-zero choice.
			if (index > 0) {
				editor = prefs.edit();
				editor.putString("key_showtime_temperature_prev", newValue.toString());
				editor.commit();
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_shake_level")) {
			int index = Integer.parseInt(newValue.toString());
			shakeLevelPref.setSummary(shakeOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_showtime_theme")) {
			int oldTheme = Integer.parseInt(themePref.getValue());
			int newTheme = Integer.parseInt(newValue.toString());
			
			// Only a real change acts. The screen is recreated, so onCreate applies the new theme,
			// and the service is stopped and started again.
			if (oldTheme != newTheme) {
				themePref.setSummary(themeOptions[newTheme]);
				this.recreate();
	
				stopService(new Intent(this, ShowTimeService.class));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(new Intent(this, ShowTimeService.class));
				} else {
					startService(new Intent(this, ShowTimeService.class));
				}	
			}
			
			return true;
		} else if (preference.getKey().equals("key_showtime_text_color_rainbow")) {
			if ((boolean) newValue == true) {
				textColorPref.setEnabled(false);
			} else {
				textColorPref.setEnabled(true);
			}
			return true;
		} else if (preference.getKey().equals("key_darkmode_on")) {
			if ((boolean) newValue == true) {
				textColorPref.setEnabled(false);
				textColorPref.setSummary(getString(R.string.str_darkmode_running));
			} else {
				textColorPref.setEnabled(true);
				textColorPref.setSummary("");
			}
			return true;
		} else if (preference.getKey().equals("key_timer_on")) {
			// The two timer branches and the ringtone branch have no return of their own and reach
			// the final return true, so their values are always saved.
			if ((boolean) newValue == true) {
				timerSeconds = prefs.getInt("key_timer_time_sec", 600);
				// A 500 ms margin is added: a 600 s timer ends at now + 600000 + 500 ms.
				timerEndMillis = System.currentTimeMillis() + timerSeconds * 1000 + 500;

			} else {
				timerEndMillis = 0;
			}
		} else if (preference.getKey().equals("key_timer_sound")) {
			try {
				// Resolution order: the newly picked URI, then the stored URI, then the system
				// default ringtone. Any exception blanks the summary.
				Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(newValue.toString()));
				if (ringtone == null) {
					String uriString = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
					
					ringtone = RingtoneManager.getRingtone(ShowTimeConfigActivity.this, Uri.parse(uriString.toString()));
					if (ringtone == null) {
						ringtone = RingtoneManager.getRingtone(ShowTimeConfigActivity.this, Settings.System.DEFAULT_RINGTONE_URI);
					}
				}
				timerSoundPref.setSummary(ringtone.getTitle(ShowTimeConfigActivity.this));
			} catch (Exception e) {
				timerSoundPref.setSummary("");
			}
		} else if (preference.getKey().equals("key_burn_interval")) {
			int index = Integer.parseInt(newValue.toString());
			burnIntervalPref.setSummary(burnIntervalOptions[index]);
			return true;
		} else if (preference.getKey().equals("key_burn_distance")) {
			int index = Integer.parseInt(newValue.toString());
			burnDistancePref.setSummary(burnDistanceOptions[index]);
			return true;
		} else if (preference.getKey().equals("config_language_type")) {
			// The new locale is applied first, then the service is restarted and this screen is
			// recreated, so both are built again after the change.
			int index = Integer.parseInt(newValue.toString());
			languagePref.setSummary(languageOptions[index]);
			
			ShowTimeApplication.applyLanguage(ShowTimeConfigActivity.this, index);
			
			stopService(new Intent(this, ShowTimeService.class));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(this, ShowTimeService.class));
			} else {
				startService(new Intent(this, ShowTimeService.class));
			}
			
			this.recreate();
			return true;
		} else if (preference.getKey().equals("key_auto_sync_on")) {
			return true;
		} else if (preference.getKey().equals("key_sync_server")) {
			int index = Integer.parseInt(newValue.toString());
			// Choosing the last entry opens the custom URL editor, and the sync waits for its
			// result as request 22. A fixed entry is committed at once so the sync started next
			// already reads it.
			if (index == syncServerOptions.length - 1) {
				openSyncServerEditor();
			} else {
				syncServerPref.setSummary(syncServerOptions[index]);
				editor = prefs.edit();
				editor.putString("key_sync_server", newValue.toString());
				editor.commit();

				ShowTimeService.syncServerTime(ShowTimeConfigActivity.this);
			}
			return true;
		} else if (preference.getKey().equals("key_showtime_date_on")) {
			// Both keys are committed here, so the choice, including the custom entry, is stored
			// before the format editor opens. key_showtime_date_prev keeps the same value.
			int index = Integer.parseInt(newValue.toString());

			editor = prefs.edit();
			editor.putString("key_showtime_date_prev", newValue.toString());
			editor.putString("key_showtime_date_on", newValue.toString());
			editor.commit();
			
			if (index == dateOptions.length - 1) {
				openDateFormatEditor();
			} else {
				datePref.setSummary(dateOptions[index]);
			}
			
			return true;
		} else if (preference.getKey().equals("key_auto_sync_interval")) {
			int index = Integer.parseInt(newValue.toString());
			autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[index]);

			return true;
		} else if (preference.getKey().equals("key_showtime_time_precision")) {
			int index = Integer.parseInt(newValue.toString());
			timePrecisionPref.setSummary(timePrecisionOptions[index]);

			return true;
		} else {
			// Unknown keys veto the change.
			return false;
		}

		return true;
	}

	/**
	 * Falls back to "1" when nothing was saved. The saved value must be a valid index into
	 * gravityOptions or the summary lookup throws.
	 */
	public void restoreTextGravity() {
		String saved_text_gravity = prefs.getString("saved_text_gravity", "1");
		textGravityPref.setValue(saved_text_gravity);
		textGravityPref.setSummary(gravityOptions[Integer.parseInt(saved_text_gravity)]);
	}	

	/**
	 * Saves the current gravity under saved_text_gravity before overwriting it with index 4, so
	 * restoreTextGravity can undo the change later.
	 */
	public void saveAndSetTextGravity() {
		SharedPreferences.Editor gravityEditor = prefs.edit();
		gravityEditor.putString("saved_text_gravity", textGravityPref.getValue());
		gravityEditor.commit();

		textGravityPref.setValue("4");
		textGravityPref.setSummary(gravityOptions[4]);
	}	

	/**
	 * While drag is on, the position sliders are set to 0 and the gravity, custom position, slider
	 * and status options are disabled. With resetOffset true, the service's drag offsets and the
	 * stored savedLayoutParamsforDragX and savedLayoutParamsforDragY are also set to 0.
	 */
	public void updateDragControls(boolean isChecked, boolean resetOffset) {
		if (isChecked) {
			if (resetOffset == true) {
				ShowTimeService.dragOffsetX = 0;
				ShowTimeService.dragOffsetY = 0;
				
				SharedPreferences.Editor editor2 = prefs.edit();
				editor2.putInt("savedLayoutParamsforDragX", ShowTimeService.dragOffsetX);
				editor2.putInt("savedLayoutParamsforDragY", ShowTimeService.dragOffsetY);
				editor2.commit();
			}
			
			textPosXPref.setValue(0);
			textPosYPref.setValue(0);

			textGravityPref.setEnabled(false);
			textPosOnPref.setEnabled(false);
			textPosXPref.setEnabled(false);
			textPosYPref.setEnabled(false);
			statusOnPref.setEnabled(false);

		} else {
			textGravityPref.setEnabled(true);
			textPosOnPref.setEnabled(true);
			textPosXPref.setEnabled(true);
			textPosYPref.setEnabled(true);
			statusOnPref.setEnabled(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only request code 100. A full grant checks the SSID box and returns. Any other
		// outcome ends in a dialog whose OK opens this app's details page in settings. On API 29+,
		// a grant of fine location alone still checks the box and also shows that dialog.
		if (requestCode == 100 && grantResults.length > 0) {
			if (Build.VERSION.SDK_INT >= 29) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					ssidOnPref.setChecked(true);
	
					return;
				} else  {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						ssidOnPref.setChecked(true);
					} else {
						ssidOnPref.setChecked(false);
					}
				}
			} else if (Build.VERSION.SDK_INT < 29) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ssidOnPref.setChecked(true);
	
					return;
				} else  {
					ssidOnPref.setChecked(false);
				}
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(getString(R.string.str_showtime_ssid_on));

			if (Build.VERSION.SDK_INT >= 29) {
				alertDialogBuilder.setMessage(getString(R.string.str_grant_location_permission) + "\n" + getString(R.string.str_grant_location_permission_using_app) + "\n" + getString(R.string.str_grant_location_permission_always)); // [사용자에게 권한 설명]
			} else { 
				alertDialogBuilder.setMessage(getString(R.string.str_grant_location_permission) + "\n"); // [사용자에게 권한 설명]
			}

			alertDialogBuilder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri packageUri = Uri.fromParts("package", "wan.util.showtime", null);
					intent.setData(packageUri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}).show();

		}
	}

	/**
	 * True when the GPS or the network provider is enabled. An exception on either check leaves
	 * that provider counted as off.
	 */
	public boolean isLocationEnabled() {
		boolean isEnabled = false;

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		try {
			isEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}

		try {
			isEnabled |= lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}

		return isEnabled;
	}

	/**
	 * On API 23+, when the app is not yet exempt, it asks for the exemption for this package
	 * directly. Otherwise it opens the general exemption list.
	 */
	public void ignoreBatteryOptimization() {
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= 23 && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
			requestBatteryOptimizationExemption();
		} else {
			startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		}
	}
	
    /**
     * Codes 10 and 11 open the overlay permission page for this package when it is missing, with
     * the code as request code; only 11 has a result case. Code 12 requests location permission
     * when it is missing, and otherwise shows the GPS dialog.
     */
    public void handlePermissionCode(int requestCode) {
        switch (requestCode) {
        case 10:
        case 11:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                // 다른 앱의 위에 그리기 권한 설정화면으로 이동
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, requestCode);
            }
            break;
        case 12:
            if (!hasLocationPermission()) {
                requestLocationPermission();
            }
            else {
	            showGpsSettingsDialog();
            }
            break;
        }
    }

    /**
     * When ShowTimeService.reserved is false, it opens appStoreId's URL and falls back to
     * googleId's; a successful first launch also counts a run. Otherwise a dialog offers two
     * stores: the first tries appStoreId, then googleId, and the second tries tstoreId, then
     * appStoreId, then googleId.
     */
    public void openStoreLink(Context context, final int appStoreId, final int googleId, final int tstoreId) {
        if (ShowTimeService.reserved == false) {
	        String url = getResources().getString(appStoreId);
	        Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	
	        try {
	            marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(marketLaunch);
	            countRun(getBaseContext());
	        } catch (Exception e) {
	            String url2 = getResources().getString(googleId);
	            Intent marketLaunch2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
	            try {
	                marketLaunch2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(marketLaunch2);
	            } catch (Exception e2) {
	            }
	        }
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.cancel();
				}
			});

			builder.setTitle(context.getResources().getString(R.string.str_select));
			builder.setNegativeButton(context.getResources().getString(R.string.str_google_play), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					String url = getResources().getString(appStoreId);
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

					try {
						marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(marketLaunch);
						dialogInterface.cancel();
					} catch (Exception e) {
						String url2 = getResources().getString(googleId);
						Intent marketLaunch2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
						try {
							marketLaunch2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(marketLaunch2);
							dialogInterface.cancel();
						} catch (Exception e2) {
						}
					}
					dialogInterface.dismiss();
				}
			});

			builder.setPositiveButton(context.getResources().getString(R.string.str_one_store), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					String url = getResources().getString(tstoreId);
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

					try {
						marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(marketLaunch);
						dialogInterface.cancel();
					} catch (Exception e) {
						String url2 = getResources().getString(appStoreId);
						Intent marketLaunch2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
						try {
							marketLaunch2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(marketLaunch2);
							dialogInterface.cancel();
						} catch (Exception e2) {
							String url3 = getResources().getString(googleId);
							Intent marketLaunch3 = new Intent(Intent.ACTION_VIEW, Uri.parse(url3));
							try {
								marketLaunch3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(marketLaunch3);
								dialogInterface.cancel();
							} catch (Exception e3) {
							}
						}
					}
					dialogInterface.dismiss();
				}
			});
			builder.show();
		}
    }

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The date summary is rebuilt on every resume, so a pattern saved by the date editor shows
		// when the user comes back.
		if (Integer.parseInt(datePref.getValue()) == dateOptions.length - 1) {
			dateFormat = prefs.getString("key_date_format", getString(R.string.str_date_format_default));
			datePref.setSummary(dateFormat);
		} else {
			datePref.setSummary(dateOptions[Integer.parseInt(datePref.getValue())]);
		}
		
		// Each resume counts one run, and the checks below use the updated runCount.
		countRun(this);

		if (Build.VERSION.SDK_INT >= 23) {
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
				batteryOptimizationPref.setChecked(true);
			} else {
				batteryOptimizationPref.setChecked(false);
			}
		}	

		// The main and icon checkboxes are set from their stored values whenever the screen
		// resumes, and setChecked runs only when the two differ.
		if (prefs.getBoolean("key_showtime_on", false) == true) {
			if (showtimeOnPref.isChecked() == false) {
				showtimeOnPref.setChecked(true);
			}
		} else {
			if (showtimeOnPref.isChecked() == true) {
				showtimeOnPref.setChecked(false);
			}

		}

		if (prefs.getBoolean("key_showtime_icon_on", false) == true) {
			if (iconOnPref.isChecked() == false) {
				iconOnPref.setChecked(true);
			}
		} else {
			if (iconOnPref.isChecked() == true) {
				iconOnPref.setChecked(false);
			}
		}

        // Acts on every 30th run. Offline, runCount drops by 10 when above 10 and is saved, so the
        // check comes back ten runs later; for example, 30 becomes 20.
        if (runCount % runCheckInterval == 0) {
			if (isNetworkConnected()) {
				if (1 == 0) {
					showRatingDialog();
				}
			} else {
				if (runCount > runDecrement) {
					runCount -= runDecrement;
				}
				editor = prefs.edit();
				editor.putInt("RUN", runCount);
				editor.commit();
			}
        }

        // Every 50th run on API 23+ asks for the exemption again when it is missing. A failure to
        // launch the request screen is ignored.
        if (Build.VERSION.SDK_INT >= 23 && runCount % batteryCheckInterval == 0) {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(getPackageName()) == false) {
        		try {
        			requestBatteryOptimizationExemption();
        		} catch (Exception e) {
        		}
        	}
        }

	}

	/**
	 * Opens the system prompt that asks to exempt this package from battery optimization.
	 */
	public void requestBatteryOptimizationExemption() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}

	/**
	 * Connected when either the mobile or the Wi-Fi network reports connected. Missing network
	 * info or any exception counts as not connected.
	 */
	public final boolean isNetworkConnected() {
		boolean isConnected = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
			if (cm != null) {
	
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
				if (mobile != null) {
					isConnected = mobile.isConnected();
				}
				if (wifi != null) {
					isConnected |= wifi.isConnected();
				}
			}
        } catch (Exception e) {
		}


        return isConnected;
	}

    /**
     * Reads RUN, which defaults to 1, adds one modulo runLimit and commits. For example, a stored
     * 29 becomes 30, which hits the 30-run check in onResume.
     */
    public void countRun(Context context) {
        runCount = prefs.getInt("RUN", 1);
        runCount = (runCount + 1) % runLimit;

        editor = prefs.edit();
        editor.putInt("RUN", runCount);
        editor.commit();
	}
	
    /**
     * Cancelling lowers runCount by 20 when it is above 20 and saves it. The later and done
     * buttons both call cancel, so they pass through that listener too, and done also sets
     * RATING_DONE.
     */
    public void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (runCount > cancelDecrement) {
                    runCount -= cancelDecrement;
                }
                editor = prefs.edit();
                editor.putInt("RUN", runCount);
                editor.commit();
            }
        });

        builder.setTitle(getResources().getString(R.string.str_rate_title));

        builder.setMessage(getResources().getString(R.string.str_rate_msg));

        // Add the buttons
        builder.setNegativeButton(getResources().getString(R.string.str_rate_stars), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openStoreLink(ShowTimeConfigActivity.this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setNeutralButton(getResources().getString(R.string.str_rate_done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                editor = prefs.edit();
                editor.putBoolean("RATING_DONE", true);
                editor.commit();
            }
        });

        builder.show();

    }

    /**
     * Runs the network fetch off the main thread and reports through the handler. what is 1 only
     * when the store version is above both the installed versionCode and the version saved under
     * UPDATE_DONE; any exception sends 0.
     */
    class UpdateCheckThread extends Thread {
        Handler handler;

        UpdateCheckThread(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            //스레드에서 할 일
            Message msg = new Message();
            msg.what = 0;

            try {
                latestVersion = fetchLatestVersion();

                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                currentVersion = packageInfo.versionCode;

                if (latestVersion > currentVersion) {
                	int updateDone = prefs.getInt("UPDATE_DONE", 0);
                	
                	if (latestVersion > updateDone) {
                		msg.what = 1;
                	}
                }
            } catch (Exception e) {
            }

            handler.sendMessage(msg);
        }
    }

    /**
     * Reads the Google store page, splits it on the marker phrase and looks for "0.8." in the part
     * after the first marker. The digits up to the next "<" are the version, so "0.8.123<" gives
     * 123. Any failure returns 0, which is never above an installed version.
     */
    int fetchLatestVersion() {
        int latestVersionIndex = 0;
        int latestVersion = 0;

        // 웹페이지 가져오기
        StringBuilder sb = new StringBuilder();

        try {
            String appVersionUrl = getResources().getString(R.string.str_config_etc_google_url);
            URLConnection conn = new URL(appVersionUrl).openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {

                String inputLine = "";
                while ((inputLine = reader.readLine()) != null) {
                    sb.append(inputLine + "\n");
                }
            }

        } catch (Exception e) {
        }

        // 파싱 시작
        try {
            String[] subStrarray = sb.toString().split("Data can\u2019t be deleted"); // 1 번을 파싱해야함
            latestVersionIndex = subStrarray[1].indexOf("0.8.") + "0.8.".length();
            int endTokenIndex = subStrarray[1].indexOf("<", latestVersionIndex);
            latestVersion = Integer.parseInt(subStrarray[1].substring(latestVersionIndex, endTokenIndex).trim()); // 항상 "<"가 맨 먼저 온다고 가정하고 처리
        } catch (Exception e) {
        }

        return latestVersion;
    }

    Handler handler;
    UpdateCheckThread updateThread;

    public void startUpdateCheck() {

        // The handler is built with no looper argument, so it binds to the calling thread, the
        // main thread from onCreate, and handleMessage runs where dialogs can be shown.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                // The dialog is shown only for what == 1. Unless the service has been started, any
                // failure to show it is swallowed.
                if (ShowTimeService.wasStarted && msg.what == 1) {
                	showUpdateDialog();
                } else {
                	if (msg.what == 1) {
                        try {
                        	showUpdateDialog();
                        } catch (Exception e) {
                        }
                	}
                }
            }
        };

        // 스레드 시작
        updateThread = new UpdateCheckThread(handler);
        // The thread starts once per startUpdateCheck call and replaces the handler and thread
        // fields each time.
        updateThread.start();

    }

	/**
	 * Versions are shown as "0.8." plus the number, the same form fetchLatestVersion parses. The
	 * neutral button stores latestVersion under UPDATE_DONE, so the thread stays silent until a
	 * higher version appears.
	 */
	public void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// do nothing
			}
		});
	
		builder.setTitle(getResources().getString(R.string.str_update_title));
	
		builder.setMessage(getResources().getString(R.string.str_update_msg)
		+ "\n" + getResources().getString(R.string.str_update_device_version) + ": 0.8." + currentVersion
		+ "\n" + getResources().getString(R.string.str_update_latest_version) + ": 0.8." + latestVersion);
	
		// Add the buttons
		builder.setNegativeButton(getResources().getString(R.string.str_update_now), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				openStoreLink(ShowTimeConfigActivity.this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
			}
		});
	
		builder.setPositiveButton(getResources().getString(R.string.str_update_later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	
		builder.setNeutralButton(getResources().getString(R.string.str_update_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
	
				SharedPreferences.Editor updateEditor = prefs.edit();
				updateEditor.putInt("UPDATE_DONE", latestVersion);
				updateEditor.commit();
			}
		});
	
		builder.show();

	}

	/**
	 * On API 23+ the dialog uses the holo light theme. Its negative button opens the notification
	 * settings through openNotificationSettings, and the positive button just cancels.
	 */
	public void showNotificationPermissionDialog(Context context) {

		AlertDialog.Builder builder;

		if (Build.VERSION.SDK_INT >= 23) {
			builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(context);
		}

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// do nothing
			}
		});

		builder.setTitle(context.getString(R.string.str_notification_permission_setting));
		builder.setMessage(context.getString(R.string.str_notification_permission_message));

		// Add the buttons
		builder.setNegativeButton(context.getString(R.string.str_notification_permission_setting), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openNotificationSettings(context); // 알림 설정
			}
		});

		builder.setPositiveButton(context.getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();

	}

	/**
	 * Follows whether notifications are enabled for the app as a whole.
	 */
	public boolean hasNotificationPermission(Context context) {
		if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
			return false;
		}
		return true;
	}

	/**
	 * Acts only when notifications are off. On API 26+ the package goes through the standard
	 * extra; older versions get app_package and app_uid.
	 */
	public void openNotificationSettings(Context context) {
		if (!hasNotificationPermission(context)) {
			Intent notification_intent = new Intent();

			int sdk = Build.VERSION.SDK_INT;

			notification_intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

			if (sdk >= 26) {
				notification_intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
			} else {
				notification_intent.putExtra("app_package", context.getPackageName());
				notification_intent.putExtra("app_uid", context.getApplicationInfo().uid);
			}
			
			context.startActivity(notification_intent);
		}

	}

	public void showGpsSettingsDialog() {
		// The SSID box is unchecked before the user is asked to turn location on, so the feature
		// stays on only after a later toggle.
		ssidOnPref.setChecked(false);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.str_showtime_ssid_on));
		alertDialogBuilder.setMessage(getString(R.string.str_turn_on_gps_setting));
		alertDialogBuilder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		alertDialogBuilder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on request code. Each case reads the state it depends on again instead of
		// trusting resultCode, except the editor cases, which need RESULT_OK.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 0:
				// Request 0: an OK result from the quit screen closes this screen too.
				if (resultCode == RESULT_OK) {
					finish();
				}
	
				break;

			case 11:
				// Request 11, from the overlay settings page: without permission the stored main
				// switch and its checkbox go off; with it they go on, and a missing service is
				// started.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(this)) {
						Toast.makeText(this, getResources().getString(R.string.str_overlay_permission), Toast.LENGTH_LONG).show();
						if (prefs.getBoolean("key_showtime_on", false) == true) {
							SharedPreferences.Editor overlayEditor = prefs.edit();
							overlayEditor.putBoolean("key_showtime_on", false);
							overlayEditor.commit();

							if (showtimeOnPref.isChecked() == true) {
								showtimeOnPref.setChecked(false);
							}
						}

					} else { // 권한 확인 완료

						if (prefs.getBoolean("key_showtime_on", false) == false) {
							SharedPreferences.Editor overlayEditor = prefs.edit();
							overlayEditor.putBoolean("key_showtime_on", true);
							overlayEditor.commit();

							if (showtimeOnPref.isChecked() == false) {
								showtimeOnPref.setChecked(true);
							}

							if (ShowTimeService.isRunning == false) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									startForegroundService(new Intent(this, ShowTimeService.class));
								} else {
									startService(new Intent(this, ShowTimeService.class));
								}
								ShowTimeService.updateWidget(this, true);
							}

						}
					}
				}
	
				break;
			// Request 1, from the reorder list: the items that screen can change are reloaded from
			// prefs into their checkboxes and list summaries, because the preference objects here
			// still hold old values.
			case 1:

				// Drag List Activity로부터 복귀한 경우라면

				int date_index = Integer.parseInt(prefs.getString("key_showtime_date_on", "0"));
				datePref.setValueIndex(date_index);
				datePref.setSummary(dateOptions[date_index]);

				((CheckBoxPreference) findPreference("key_showtime_time_on")).setChecked(prefs.getBoolean("key_showtime_time_on", false));
				((CheckBoxPreference) findPreference("key_showtime_show_second")).setChecked(prefs.getBoolean("key_showtime_show_second", false));
				((CheckBoxPreference) findPreference("key_showtime_show_battery")).setChecked(prefs.getBoolean("key_showtime_show_battery", false));

				int temperature_index = Integer.parseInt(prefs.getString("key_showtime_temperature_on", "0"));
				temperatureOnPref.setValueIndex(temperature_index);
				temperatureOnPref.setSummary(temperatureOptions[temperature_index]);

				((CheckBoxPreference) findPreference("key_showtime_plug_on")).setChecked(prefs.getBoolean("key_showtime_plug_on", false));

				((CheckBoxPreference) findPreference("key_showtime_network_on")).setChecked(prefs.getBoolean("key_showtime_network_on", false));
				((CheckBoxPreference) findPreference("key_showtime_memo_on")).setChecked(prefs.getBoolean("key_showtime_memo_on", false));
				((CheckBoxPreference) findPreference("key_timer_on")).setChecked(prefs.getBoolean("key_timer_on", false));
				((CheckBoxPreference) findPreference("key_showtime_memory_on")).setChecked(prefs.getBoolean("key_showtime_memory_on", false));
				((CheckBoxPreference) findPreference("key_showtime_volume_on")).setChecked(prefs.getBoolean("key_showtime_volume_on", false));
				((CheckBoxPreference) findPreference("key_showtime_fps_on")).setChecked(prefs.getBoolean("key_showtime_fps_on", false));

				break;
				
			case 3:

				// Request 3: usage access is judged by whether daily usage stats for the last 1000
				// * 1000 ms (about 16.7 minutes) are non-empty. The answer is stored in
				// key_showtime_usage_access for the app-list switch.
				UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

				long endTime = System.currentTimeMillis();
				long beginTime = endTime - 1000 * 1000L;
				List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
				if (stats != null && stats.size() > 0) {
					SharedPreferences.Editor usageEditor = prefs.edit();
					usageEditor.putBoolean("key_showtime_usage_access", true);
					usageEditor.commit();

				} else {
					SharedPreferences.Editor usageEditor = prefs.edit();
					usageEditor.putBoolean("key_showtime_usage_access", false);
					usageEditor.commit();

				}

				break;
			case 20:
				// Request 20: the edited memo is stored and shown. Requests 21 and 22 below do the
				// same for the date pattern and the sync URL, and request 22 also starts a sync.
				if (resultCode == RESULT_OK) {
					memoText = data.getExtras().getString("MEMO_TEXT");
					editor = prefs.edit();
					editor.putString("key_showtime_memo", memoText);
					editor.commit();

					memoPref.setSummary(memoText);

				}
				break;
			case 21:
				if (resultCode == RESULT_OK) {
					dateFormat = data.getExtras().getString("DATE_FORMAT_EDIT");
					editor = prefs.edit();
					editor.putString("key_date_format", dateFormat);
					editor.commit();

					datePref.setSummary(dateFormat);

				}
				break;
			case 22:
				if (resultCode == RESULT_OK) {
					syncServerUrl = data.getExtras().getString("MEMO_TEXT");
					editor = prefs.edit();
					editor.putString("key_sync_server_url", syncServerUrl);
					editor.commit();

					syncServerPref.setSummary(syncServerUrl);

					ShowTimeService.syncServerTime(ShowTimeConfigActivity.this);
				}
				break;

		}
	}
		
	@Override
	public void onBackPressed() {
		
		if (1 == 0) {
			startActivityForResult(new Intent(this, ShowTimeQuitActivity2.class), 0);
		} else {
			// A second press within 2000 ms of the one that showed the hint closes the screen.
			// gapTime must also be non-negative, so a clock moved backwards does not count as a
			// quick press.
			long currentTime = System.currentTimeMillis();
			long gapTime = currentTime - lastBackKeyPressTime;

			if (0 <= gapTime && MIN_BACK_TIME >= gapTime) {
				super.onBackPressed();
			} else {
				lastBackKeyPressTime = currentTime;
				Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.str_press_back_to_close), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}
	
}
