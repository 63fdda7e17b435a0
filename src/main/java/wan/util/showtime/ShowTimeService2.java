/*
 * Draws a floating text overlay of time, date, battery, network, memo, countdown timer, memory,
 * volume and FPS items, all configured through SharedPreferences. onCreate registers receivers and
 * a preference listener, creates the ShowTimeTextView, adds it to the WindowManager and then runs
 * loadAllSettings to copy every preference into fields. After that, onSharedPreferenceChanged
 * routes each changed key to its loader and then rebuilds the layout params and the text.
 * refreshText assembles the items in a user-chosen order, and updateTimerState decides whether the
 * RefreshTimer runs or pauses. A second overlay, one pixel wide and full height, reports whether
 * the screen is in a full-height state.
 */
package wan.util.showtime;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class ShowTimeService2 extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
	/**
	 * Language flags recomputed from the default locale by updateTimeFormat. They choose the date
	 * pattern table in loadDateSettings and put AM/PM before the hour. In refreshText they send
	 * the date through dateFormatter instead of dateFormat.
	 */
	boolean isKorean = false;
	boolean isJapanese = false;
	boolean isChinese = false;

    /**
     * Set at the end of onCreate, so while the first loadAllSettings runs it is not yet this
     * service. loadFps therefore cannot start the frame counter then, and onCreate starts it
     * itself.
     */
    public static ShowTimeService2 instance;

    // show status
    public static boolean serviceRunning;
    /**
     * Mirrors the key_showtime_on2 preference. loadPowerOn and every updateTimerState call re-read
     * it. It decides visibility in refreshText and the toggle icons in updateWidget and
     * buildNotification.
     */
    static boolean showOn;
	/**
	 * Kept by screenReceiver. timeReceiver refreshes the text only while this is true.
	 */
	boolean screenOn = true;
	
    // time sync server
    static String syncServer = "";
	/**
	 * Custom date pattern. loadDateFormat fills it only when the last date option is selected;
	 * otherwise it keeps its previous value.
	 */
	static String dateFormatPattern = "";

    /**
     * Drag position as a fraction of screen width and height. computeDragRatio writes it, and
     * onConfigurationChanged uses it to put the text at the same relative spot after the display
     * size changes.
     */
    static float relX, relY;
    static KeyguardManager keyguardManager;
    /**
     * Milliseconds added to the system clock when sync is on. The syncTime handler writes it
     * directly, and loadSync reads it back from key_showtime_sync_sec2.
     */
    static long syncOffsetMillis;
    /**
     * Shared Date that the time item of refreshText overwrites. The date item formats whatever
     * instant it last received.
     */
    static Date now = new Date();

    /**
     * Static, so onCreate resumes a timer left from an earlier instance instead of creating a
     * second one. onDestroy finishes it and sets it to null.
     */
    static RefreshTimer refreshTimer;
    static ShowTimeHandler2 timerHandler;
    static ConnectivityManager connectivityManager = null;
    static WifiManager wifiManager = null;
    /**
     * Server time from the last successful SNTP reply; it is used for the config summary and the
     * toast.
     */
    static Date serverTime = null;

    /**
     * Window offsets of the text in drag mode. computeDragRatio treats them as offsets from the
     * screen centre, and savePosition stores them under savedLayoutParamsforDragX2 and
     * savedLayoutParamsforDragY2.
     */
    static int dragX;
    static int dragY;
    SharedPreferences prefs;
    /**
     * Transparent overlay, one pixel wide and full height. Its laid-out height tells
     * layoutListener whether the screen is currently full height.
     */
    View rootView;
    /**
     * Real display height in pixels, refreshed on every global layout of rootView.
     */
    int screenHeight;
    ShowTimeTextView textView;
    WindowManager.LayoutParams layoutParams;
    String batteryText, tempText;
    float temperature;
    int batteryLevel;
    String plugState;
    String timeText;
    String timerText;
    String appName;
    String notificationText;
    /**
     * Text opacity from 0 to 255, derived in applyTextAlpha. The outline, shadow and rainbow
     * colors reuse it.
     */
    int alpha;
	boolean statusOn = false;
	boolean showTime = true;
	boolean showSecond = true;
	/**
	 * Number of fraction-of-second digits, 0 to 3, taken from a resource array. Any value above 0
	 * sets the refresh interval to 10 and makes refreshText advance the frame counters.
	 */
	int precision = 0;
	boolean show24Hour = false;
	boolean showAmPm = true;
	boolean showBattery = true;
	int textSize;
	int outlineSize;
	boolean syncOn;
	int adjustSecond;
	int adjustHour;
	int textColor;
	int backColor;
	int outlineColor;
	int shadowColor;
	/**
	 * Index 0 to 8 into a 3x3 gravity table, read row by row: top, centre, bottom rows, each with
	 * left, centre and right.
	 */
	int gravityIndex;
	boolean outlineOn = true;
	boolean shadowOn = false;
	boolean restartOn = true;
	boolean shakeOn = false;
	boolean fullscreenOn = false;
	boolean memoOn = true;
	boolean timerOn = false;
	boolean switchOn = false;
	boolean plugOn = true;
	boolean networkOn = true;
	boolean strengthOn = true;
	boolean ssidOn = true;
	boolean memoryOn = true;
	boolean volumeOn = true;
	SettingsObserver volumeObserver;
	boolean rainbowOn;
	boolean isFullHeight = false;
	boolean fpsOn = true;
	boolean iconOn = false;
	boolean burnOn = false;
	boolean appListOn = false;
	/**
	 * Last burn-in direction (each component -1, 0 or 1) and the second it was chosen. A new shift
	 * never repeats the previous direction and is picked at most once per matching second.
	 */
	int burnLastDx = 0;
	int burnLastDy = 0;
	int burnLastSecond = 0;
	/**
	 * Seconds between burn-in shifts and the shift size in pixels. loadBurnInterval and
	 * loadBurnDistance replace both from resource arrays.
	 */
	int burnInterval = 6;
	int burnDistance = 2;

	/**
	 * Current burn-in offset, added to layoutParams on each updatePosition while burn protection
	 * is on.
	 */
	int burnDx = 0;
	int burnDy = 0;
	int themeIndex = 0;
	boolean dragOn = false; // drag to move option
	/**
	 * Position in the 28-color palette of nextRainbowColor. It is advanced before each lookup.
	 */
	int rainbowIndex; // rainbow color index

	// text items to display on the screen
	StringBuffer displayText = new StringBuffer();

	// prefixes and suffixes of the displayed items
	String datePrefix = "";
	String dateSuffix = "";
	String timePrefix = "";
	String timeSuffix = "";
	String batteryPrefix = "(";
	String batterySuffix = ")";
	String tempPrefix = "[";
	String tempSuffix = "]";
	String plugPrefix = "[";
	String plugSuffix = "]";
	String networkPrefix = "(";
	String networkSuffix = ")";
	String memoPrefix = "";
	String memoSuffix = "";
	String timerPrefix = "[";
	String timerSuffix = "]";
	String memoryPrefix = "(";
	String memorySuffix = ")";
	String volumePrefix = "(";
	String volumeSuffix = ")";
	String fpsPrefix = "[FPS:";
	String fpsSuffix = "]";
	/**
	 * Pattern-based formatter, used for CJK languages, for options above 3 and for the custom
	 * pattern. dateFormat is the style-based formatter used for options 1 to 3 in other languages.
	 */
	SimpleDateFormat dateFormatter = new SimpleDateFormat();
	SimpleDateFormat timeFormatter;
	DateFormat dateFormat;
	String timeFormatPattern = "";
	String lastSsid = "";
	
    String memoText; 
    int fontIndex;
	/**
	 * 0 hides the date, 1 to 24 pick a built-in format, and 25 picks the user pattern.
	 */
	int dateOption = 0;
	/**
	 * 0 hides the temperature, 1 shows Celsius and 2 shows Fahrenheit, computed as C * 1.8 + 32.
	 */
	int tempUnit = 0;
	/**
	 * Index into shakeThresholds; the default 2 selects a threshold of 1000.
	 */
	int shakeLevel = 2;
	boolean textPosOn = false;

	int posX = 0;
	int posY = 0;
	/**
	 * 0, 1 or 2 select rotate0, rotate90 or rotate180 in applyRotation. Any other value leaves the
	 * view as it is.
	 */
	int rotation = 0;
	/**
	 * Starts at -1 so the first battery broadcast always counts as a change.
	 */
	int lastBatteryLevel = -1;
	float lastTemperature = -1f;
    /**
     * Timestamp of the previous Choreographer frame. The gap to the next frame gives the
     * instantaneous frame rate.
     */
    private long lastFrameNanos;

	/**
	 * These counters advance only while precision is above 0, frameCounter mod 25 and fpsCounter
	 * mod 100. When one is 0, the rainbow color steps or fpsText takes a new sample. At precision
	 * 0 both stay 0, so both happen on every refresh.
	 */
	int frameCounter = 0;
	int fpsCounter = 0;
	int fpsValue;

	SensorManager sensorManager = null;

	private final int uiModeLight;
	private final int uiModeDark;
	private final int uiModeAuto;

	public ShowTimeService2() {
		uiModeLight = 0;
		uiModeDark = 1;
		uiModeAuto = 2;
	}

	// retrieve date format and save to current format
	public static void loadDateFormat(Context context) {
        // Static, so it needs only a Context. The pattern is read only when the stored index
        // equals the last position of str_array_date_options; any other index leaves
        // dateFormatPattern unchanged. A stored string that is not numeric makes parseInt throw.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] dateOptions = context.getResources().getStringArray(R.array.str_array_date_options);

        int dateFormatIndex = Integer.parseInt(prefs.getString("key_showtime_date_on2", "0"));
    	if(dateFormatIndex == dateOptions.length - 1) {
            dateFormatPattern = prefs.getString("key_date_format2", 
            		context.getString(R.string.str_date_format_default));
    	}
    }
    
    // synchronize time with NTP server
    public static void syncTime(final Context context) {
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The no-argument Handler binds to the calling thread's Looper, so syncTime must run on a
        // thread that has one. The SntpSyncThread started below replies here. what 0 carries the
        // server Date in obj, and any other value counts as a failure.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Calendar cal = Calendar.getInstance();    
                Date systemTime = cal.getTime();
                String serverInfo = context.getResources().getString(R.string.str_sync_server);
                String networkTimeInfo = context.getResources().getString(R.string.str_showtime_network);
                String systemInfo = context.getResources().getString(R.string.str_showtime_system);
                String syncInfo = context.getResources().getString(R.string.str_showtime_synchronization); // synchronization 
                String connectionFail = context.getResources().getString(R.string.str_showtime_connction_fail);
                
                if (msg.what == 0) {
                    serverTime = (Date)msg.obj;
                    // The offset is server time minus the system time at the moment the reply is
                    // handled, so any delay before handleMessage runs becomes part of the offset.
                    long timeMillis = cal.getTimeInMillis();
                    long serverSyncSec = serverTime.getTime() - timeMillis;
                    long serverSyncMod = serverSyncSec % 1000L;
                    // round up or down as milliseconds
                    serverSyncSec = serverSyncSec - (serverSyncMod - serverSyncMod / 500L * 500L) + 500L;
                    SharedPreferences.Editor editor = prefs.edit();
                    // The rounded offset is stored and applied at once, and the manual second
                    // adjustment is reset to 0. While the service runs, that reset also reaches
                    // loadAdjustSecond through the preference listener.
                    editor.putLong("key_showtime_sync_sec2", serverSyncSec);
                    syncOffsetMillis = serverSyncSec;
                    editor.putInt("key_showtime_adjust_second2", 0);
                    editor.commit();
                    // The config screen widgets are static fields and may be null, so each one is
                    // checked before use.
                    if(ShowTimeConfigActivity2.adjustSecondProgress != null) {
                    	ShowTimeConfigActivity2.adjustSecondProgress.setValue(0);
                    }                            
                    if(ShowTimeConfigActivity2.syncCheckBox != null) {
                        ShowTimeConfigActivity2.syncCheckBox.
                        setSummary(serverInfo + " : " + syncServer 
                                + "\n" + networkTimeInfo + " : " + serverTime.toLocaleString()
                                + "\n" + systemInfo + " : " + systemTime.toLocaleString()
                                + "\n" + syncInfo + " : " + serverTime.toLocaleString());
                    } 
                    boolean showToast = prefs.getBoolean("key_showtime_sync_toast2", true);
                    if(showToast) {
                        Toast.makeText(context, syncInfo + ":" + serverTime.toLocaleString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if(ShowTimeConfigActivity2.syncCheckBox != null) {
                        ShowTimeConfigActivity2.syncCheckBox.
                        setSummary(serverInfo + " : " + syncServer 
                                + "\n" + networkTimeInfo + ":" + connectionFail 
                                + "\n" + systemInfo + ":" + systemTime.toLocaleString());
                    }
                }
            }
        };
        loadSyncServer(context);
        SntpSyncThread syncThread = new SntpSyncThread(handler, 5000, syncServer);
        syncThread.start();
    }

    /**
     * Rebuilds the 1x12 widget. Clicking its icon broadcasts ACTION_CLICK2 to ShowTimeWidget1x12.
     * The icon shows off only when both the stored key_showtime_on2 and the showOn argument are
     * false. From API 31 a PendingIntent must state its mutability, which is why FLAG_MUTABLE is
     * added there.
     */
    public static void updateWidget(Context context, boolean showOn) {
        Intent widgetIntent = new Intent(context, ShowTimeWidget1x12.class);
        widgetIntent.setAction("wan.util.showtime.ACTION_CLICK2");
        PendingIntent pendingSwitchIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.showtime_widget1x12);
        views.setOnClickPendingIntent(R.id.icon, pendingSwitchIntent);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean storedOn = prefs.getBoolean("key_showtime_on2", false);
        if(!storedOn && !showOn) {
        	views.setImageViewResource(R.id.icon, R.drawable.icon_off);
        } else {
        	views.setImageViewResource(R.id.icon, R.drawable.icon_on2);
        }
        ComponentName widget = new ComponentName(context, ShowTimeWidget1x12.class);
        manager.updateAppWidget(widget, views);
    }

    /**
     * Adds rootView as a transparent, non-focusable overlay at the top right, one pixel wide and
     * MATCH_PARENT tall. On API 30 and later, LAYOUT_IN_SCREEN and NO_LIMITS let it extend over
     * the whole screen. Any exception is swallowed, and the overlay is then simply absent.
     */
    private void addOverlayView() {
        try {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // Android 11 or higher
            	params.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	               | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            else
            	params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            params.width = 1;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.format = PixelFormat.TRANSPARENT;
            windowManager.addView(rootView, params);
        } catch (Exception exRview) {
        	/* ignore */
        }
    }

    private void removeOverlayView() {
    	windowManager.removeView(rootView);
    }

    // retrieve sync server URL and save to current URL
    public static void loadSyncServer(Context context) {
        // The last entry of str_array_sync_server_options stands for a custom server read from
        // key_sync_server_url2, falling back to the first entry. Any other index takes the array
        // entry directly. An index past the array throws.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String syncServerArray[] = context.getResources().getStringArray(R.array.str_array_sync_server_options);
        int syncServerIndex = Integer.parseInt(prefs.getString("key_sync_server2", "0"));
        if(syncServerIndex == syncServerArray.length - 1) {
            syncServer = prefs.getString("key_sync_server_url2", syncServerArray[0]);
        } else {
            syncServer = syncServerArray[syncServerIndex];
        }
    }


	/**
	 * The app list option changes both whether the refresh timer must run and its interval, so
	 * updateTimerState follows.
	 */
	public void loadAppListOption() {
		appListOn = prefs.getBoolean("key_showtime_app_list_on2", false);
		updateTimerState();
	}

	public void loadShadowColor() {
		// retrieve shadow color
		shadowColor = prefs.getInt("key_showtime_text_color_shadow2", Color.BLACK);
	    applyShadow();
	}

	public void loadAutoSyncInterval() {
		// The stored value is an index, default 6, into a resource array of intervals. refreshText
		// uses the parsed entry as seconds in a modulo against the second of the 12-hour day.
		String[] autoSyncIntervalTimes = getResources().getStringArray(R.array.str_array_auto_sync_interval_options_times);
		int autoSyncIndex = Integer.parseInt(prefs.getString("key_auto_sync_interval2", "6"));
		
	    autoSyncInterval = Integer.parseInt(autoSyncIntervalTimes[autoSyncIndex]);
	}

	/**
	 * The preference stores transparency as a percent. For example, 10 gives 90 percent opacity
	 * and 90 * 255 / 100 = 229 as alpha. Outline and shadow also use alpha, so both are applied
	 * again.
	 */
	public void applyTextAlpha() {
		// apply transparency to text color
	    alpha = 100 - prefs.getInt("key_showtime_text_color_trans2", 10);
	    alpha = alpha * 255 / 100;
	    textView.setTextColor(Color.argb(alpha, Color.red(textColor), 
	    		Color.green(textColor), Color.blue(textColor)));
		applyOutline();
		applyShadow();
	}

	boolean autoSyncOn = false;

	int autoSyncInterval = 6;


	public void loadAutoSync() {
		autoSyncOn = prefs.getBoolean("key_auto_sync_on2", false);
	}

	int lastSyncSecond = -1;

	// retrieve font index and save to current
	public void loadFont() {
        // Index into the four typefaces of applyFont. An out-of-range value is caught there, and
        // the font stays unchanged.
        fontIndex = Integer.parseInt(prefs.getString("key_showtime_text_font2", "0"));
	    applyFont(fontIndex);
	}

	public void loadBackColor() {
		// retrieve background color
		backColor = prefs.getInt("key_showtime_back_color2", Color.TRANSPARENT); 
		textView.setBackgroundColor(backColor); 
	}

	public void loadTextGravity() {
		gravityIndex = Integer.parseInt(prefs.getString("key_showtime_text_gravity2", "1"));
	}

	// retrieve battery display option
	public void loadBattery() {
		// batteryText is rebuilt here so a new prefix or suffix shows before the next battery
		// broadcast arrives.
		showBattery = prefs.getBoolean("key_showtime_show_battery2", false);
        batteryPrefix = prefs.getString("key_pre_battery2", "(");
        batterySuffix = prefs.getString("key_post_battery2", ")");
		batteryText = batteryPrefix + batteryLevel + "%" + batterySuffix;
	}

	// update text position
	public void loadTextPosEnabled() {
		// init true makes updatePosition pick a fresh burn-in shift while it applies the new mode.
		textPosOn = prefs.getBoolean("key_showtime_text_pos_on2", true);
		updatePosition(gravityIndex, true);
		applyGravity(gravityIndex);
	}

	public void loadBurnDistance() {
		// Index, default 4, into a resource array of pixel distances. updatePosition with init
		// true applies the new distance at once by choosing a new direction.
		String[] burnDistanceList = getResources().getStringArray(R.array.str_array_burn_distance_options_pixels);
		int burnDistanceIndex = Integer.parseInt(prefs.getString("key_burn_distance2", "4"));
		
	    burnDistance = Integer.parseInt(burnDistanceList[burnDistanceIndex]);
		updatePosition(gravityIndex, true);
	}

	public void loadTextPosX() {
		// retrieve horizontal position and save to current
		posX = prefs.getInt("key_showtime_text_pos_x2", 0);
		// init false keeps the current burn-in shift, so moving the text does not also make it
		// jump.
		updatePosition(gravityIndex, false);
		applyGravity(gravityIndex);
	}

	public void loadBurnInterval() {
		String[] burnIntervalList = getResources().getStringArray(R.array.str_array_burn_interval_options_times);
		int burnIntervalIndex = Integer.parseInt(prefs.getString("key_burn_interval2", "6"));

	    burnInterval = Integer.parseInt(burnIntervalList[burnIntervalIndex]);
		updatePosition(gravityIndex, true);
	}

	public void loadTextPosY() {
		// retrieve vertical position and save to current
		posY = prefs.getInt("key_showtime_text_pos_y2", 60);
		updatePosition(gravityIndex, false);
		applyGravity(gravityIndex);
	}

	public void loadBurn() {
		burnOn = prefs.getBoolean("key_burn_on2", false);
		updatePosition(gravityIndex, true);
	}

	public void applyRotation() {
		// retrieve rotation and save to current
		rotation = Integer.parseInt(prefs.getString("key_showtime_text_rotation2", "0"));
		
		// Values are 0, 1 and 2 from a list preference. Any other value falls through the switch
		// and leaves the current rotation.
		switch (rotation) {
		case 0:
			textView.rotate0();
			break;
		case 1:
			textView.rotate90();
			break;
		case 2:
			textView.rotate180();
			break;
		} 
	}

	boolean darkModeOn = false;

	public void loadDarkMode() {
		// retrieve ON/OFF of auto theme
		darkModeOn = prefs.getBoolean("key_darkmode_on2", false);
	}

	public void loadTextSize() {
		// retrieve text size
		textSize = prefs.getInt("key_showtime_text_size2", 20);
	    // The size is in scaled pixels. The shadow offset is derived from textSize, so applyShadow
	    // runs again.
	    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	    applyShadow();
	}

	// retrieve time display option
	public void loadTimeSettings() {
		// updateTimeFormat reads showTime, so it must come after this assignment.
		showTime = prefs.getBoolean("key_showtime_time_on2", true);
		updateTimeFormat();
        timePrefix = prefs.getString("key_pre_time2", "");
        timeSuffix = prefs.getString("key_post_time2", "");
	}

	// retrieve date options and save to current
	public void loadDateSettings() {
        dateOption = Integer.parseInt(prefs.getString("key_showtime_date_on2", "0"));
		// 25 is the user-defined option, one past the 25 built-in entries (0 to 24) of each table
		// below.
		if (dateOption == 25) // user defined
		{
			// Fills the static dateFormatPattern from preferences. SimpleDateFormat throws
			// IllegalArgumentException for an invalid pattern, which is caught below.
			loadDateFormat(this);
			// restore dateFormat pattern
			try {
				dateFormatter = new SimpleDateFormat(dateFormatPattern, Locale.getDefault());
			} catch(Exception ex) {
				// On failure, the stored pattern is reset to the default string. That write fires
				// the preference listener, which runs this method again with the default; until
				// then dateFormatter keeps its previous value.
				Toast.makeText(getApplicationContext(), 
						getString(R.string.str_date_format_not_valid), Toast.LENGTH_LONG).show();
		        SharedPreferences.Editor editor = prefs.edit();
	            editor.putString("key_date_format2", getString(R.string.str_date_format_default));
	            editor.commit();
			}
		} else 
		{
			// Index 0 is empty because option 0 hides the date. The three language tables run in
			// parallel, so one index picks the matching format in each.
			String[] dateWeekConfigKr = {						
					"",
					"yyyy\ub144M\uc6d4d\uc77c(E)", "yyyy\ub144M\uc6d4d\uc77c E", "yyyy/M/d(E)", "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E",
					"M\uc6d4d\uc77c(E)", "M\uc6d4d\uc77c E", "M\uc6d4d\uc77c(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", 
					"d E", "E", // no year
					"yyyy\ub144M\uc6d4d\uc77c", "yyyy/M/d", "yyyy-M-d", "M\uc6d4d\uc77c", "M/d", "M-d",
					"M",	"d"}; // korea
			String[] dateWeekConfigJa = {						
					"",
					"yyyy\u5e74M\u6708d\u65e5(E)", "yyyy\u5e74M\u6708d\u65e5 E", "yyyy/M/d(E)", "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E",
					"M\u6708d\u65e5(E)", "M\u6708d\u65e5 E", "M\u6708d\u65e5(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", 
					"d\u65e5 E", "E", // no year
					"yyyy\u5e74M\u6708d\u65e5", "yyyy/M/d", "yyyy-M-d", "M\u6708d\u65e5", "M/d", "M-d",
					"M\u6708",	"d\u65e5"}; // Japan
			String[] dateWeekConfigZh = {						
					"",
					"yyyy\u5e74M\u6708d\u65e5(E)", "yyyy\u5e74M\u6708d\u65e5 E", "yyyy/M/d(E)", "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E",
					"M\u6708d\u65e5(E)", "M\u6708d\u65e5 E", "M\u6708d\u65e5(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", 
					"d\u65e5 E", "E", // no year
					"yyyy\u5e74M\u6708d\u65e5", "yyyy/M/d", "yyyy-M-d", "M\u6708d\u65e5", "M/d", "M-d",
					"M\u6708",	"d\u65e5"}; // China
			
			// The language flags come from updateTimeFormat, so it must run first. loadAllSettings
			// and the date-key branch of the listener both call it before this method.
			if(isKorean) { // korean language
				dateFormatter = new SimpleDateFormat(dateWeekConfigKr[dateOption], Locale.KOREA);
			} else if(isJapanese) {
				dateFormatter = new SimpleDateFormat(dateWeekConfigJa[dateOption], Locale.JAPAN);
			} else if(isChinese) {
				dateFormatter = new SimpleDateFormat(dateWeekConfigZh[dateOption], Locale.CHINA);
			} else {
				// Options 1 to 3 use the locale's own date styles: 1 FULL, 2 MEDIUM, 3 SHORT. Slot
				// 0 only fills the array, since option 0 never shows a date. refreshText formats
				// these options through dateFormat.
				if(dateOption <= 3) { // local default pattern
				    int[] dateLength = { DateFormat.FULL, DateFormat.FULL, DateFormat.MEDIUM, DateFormat.SHORT }; 
				    dateFormat = DateFormat.getDateInstance(dateLength[dateOption], Locale.getDefault());
				} else {
					// The first four entries are empty because options 0 to 3 are handled by the
					// style branch above.
					String[] dateFormatPattern = {
							"", "", "", "",
							"MMM d(E)", "MMM d E", "M.d(E)", "M/d(E)", "M-d(E)", "d.M(E)", "d/M(E)", "d-M(E)",
		                    "d(E)", "d E", "E", "E d/M", "E d MMM",
		                    "M.d", "M/d", "M-d", "d.M", "d/M", "d-M", "M", "d"
		            };
					dateFormatter = new SimpleDateFormat(dateFormatPattern[dateOption], Locale.getDefault());
				}
			}
		}
        datePrefix = prefs.getString("key_pre_date2", "");
        dateSuffix = prefs.getString("key_post_date2", "");
	}

	// retrieve precision and save to current
	public void loadPrecision() {
		// The precision index maps through a resource array to 0 to 3 digits. Both counters are
		// reset so rainbow and FPS sampling restart together, and the time pattern is rebuilt for
		// the new digit count.
		String[] precisionArray = getResources().getStringArray(R.array.str_array_time_precision_options_values);
		int precisionIndex = Integer.parseInt(prefs.getString("key_showtime_time_precision2", "0"));
		
	    precision = Integer.parseInt(precisionArray[precisionIndex]);
		frameCounter = 0;
		fpsCounter = 0;
	    updateTimeFormat();
	}

	// update drag move
	public void loadDrag() {
		// When drag is on, the saved offsets are loaded and turned into screen ratios, so a later
		// display change can place the text.
		dragOn = prefs.getBoolean("key_showtime_text_drag_on2", false);
		if (dragOn) {
			loadDragPosition();
			computeDragRatio();
		}
	}

	public void loadTimer() {
		timerOn = prefs.getBoolean("key_timer_on2", false);
		long timerEndMillis = 0;
		// When the timer is on, the end time is now plus the stored seconds (default 600) plus 500
		// ms; for example, 600 s gives now + 600500 ms. refreshText truncates to whole seconds, so
		// the first refresh still shows 10:00. When the timer is off, the end is 0.
		if (timerOn) {
			ShowTimeConfigActivity2.timerSeconds = prefs.getInt("key_timer_time_sec2", 600);
			timerEndMillis = System.currentTimeMillis() + ShowTimeConfigActivity2.timerSeconds * 1000 + 500L; // set time + 0.5 sec
		}
		ShowTimeConfigActivity2.timerEndMillis = timerEndMillis;
        timerPrefix = prefs.getString("key_pre_timer2", "[");
        timerSuffix = prefs.getString("key_post_timer2", "]");
	}

	public void computeDragRatio() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// Treats the drag offsets as measured from the screen centre. On a 1080-wide display with
		// dragX 100: xRaw = 540 + 100 = 640, and relX = 640 / 1080, about 0.593.
		int xRaw = width / 2 + dragX;
		int yRaw = height / 2 + dragY;
		relX = (float) xRaw / (float) width;
		relY = (float) yRaw / (float) height;
	}

	/**
	 * Current music stream volume. loadVolume takes the default suffix's maximum from the same
	 * stream.
	 */
	int currentVolume() {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		return volume;
	}

	/**
	 * Returns the last sampled FPS. A new value is read from fps only when fpsCounter is 0, which
	 * is every refresh at precision 0 and every 100th refresh otherwise.
	 */
	String fpsText() {
		String text = fpsValue + "";
		if (fpsCounter == 0) { // sample the measured frame rate
			fpsValue = fps;
			text = fpsValue + "";
		} 

		return text;
	}

	public void loadVolume() {
		volumeOn = prefs.getBoolean("key_showtime_volume_on2", false);
		if (volumeOn) {
			if (volumeObserver == null) {
				volumeObserver = new SettingsObserver(ShowTimeService2.this, new Handler());

				// Observes all of Settings.System including descendants, and any change there
				// reruns refreshText. The observer is registered once and unregistered when the
				// option is turned off or the service is destroyed.
				getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
			}
	        // The default suffix shows the stream maximum, so with volume 7 of 15 the item reads
	        // (Vol:7/15). Prefix and suffix are reloaded only while the option is on.
	        volumePrefix = prefs.getString("key_pre_volume2", "(Vol:");
	        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	        int streamMaxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
	        volumeSuffix = prefs.getString("key_post_volume2", "/" + streamMaxVolume + ")");
		} else {
			if (volumeObserver != null) {
				getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
				volumeObserver = null;
			}
		}
	}

	/**
	 * Delivers Settings.System changes on the Handler given at construction. Each onChange redraws
	 * the whole text, which picks up the new volume.
	 */
	public class SettingsObserver extends ContentObserver {
	    @Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

	    public SettingsObserver(Context context, Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
	    {
	        super.onChange(selfChange);

			refreshText();
	    }
	}

	/**
	 * Goes through instance rather than this, so during the first loadAllSettings nothing may
	 * start; onCreate then starts the counter itself. Prefixes are reloaded whether the option is
	 * on or off.
	 */
	public void loadFps() {
		fpsOn = prefs.getBoolean("key_showtime_fps_on2", false);
		if (fpsOn) {
			if (instance != null) instance.startFrameCounter();
		} else {
			if (instance != null) instance.stopFrameCounter();
		}
        fpsPrefix = prefs.getString("key_pre_fps2", "[FPS:");
        fpsSuffix = prefs.getString("key_post_fps2", "]");
	}

	/**
	 * Maps the night bits of the current configuration to 0 for light, 1 for dark and -1 for
	 * anything else. onCreate leaves darkModeActive false for -1.
	 */
	int currentUiMode() {
		int uiMode = getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK;
		switch (uiMode) {
		case Configuration.UI_MODE_NIGHT_NO:
			return 0; // light
		case Configuration.UI_MODE_NIGHT_YES:
			return 1; // dark
		default:
			return -1; // undefined
		}
	}

	// update fullscreen on/off
	public void loadFullscreen() {
		// Fullscreen display depends on rootView and its layout listener to detect full height, so
		// the overlay is attached or detached together with the option.
		fullscreenOn = prefs.getBoolean("key_showtime_fullscreen_on2", false);
		if(fullscreenOn) {
			attachOverlay();
		} else {
			detachOverlay();
		}
	}

	boolean darkModeActive = false;

	public void loadDragPosition() {
		// Offsets written by savePosition after each drag. The default 0 means the screen centre
		// in computeDragRatio's terms.
		dragX = prefs.getInt("savedLayoutParamsforDragX2", 0);
		dragY = prefs.getInt("savedLayoutParamsforDragY2", 0);
	}

	public void loadIconOption(boolean init) {
		// updateForeground then posts or removes the notification according to the new iconOn.
		iconOn = prefs.getBoolean("key_showtime_icon_on", false);
		updateForeground();
	}

	//creates notification
	@SuppressWarnings("deprecation")
	public Notification buildNotification() {
		// Builds the notification. With switchOn it carries a custom view with two toggle images;
		// otherwise it has only a title and text. Tapping it opens ShowTimeConfigActivity2.
		Notification notification = null;
		RemoteViews mRemoteViews = null;
		int apiVersion = Build.VERSION.SDK_INT;

		// The small toggle broadcasts ACTION_CLICK to ShowTimeWidget1x1, and the large one
		// broadcasts ACTION_CLICK2 to ShowTimeWidget1x12. Both PendingIntents use request code 0,
		// but their target class and action differ, so the system keeps them apart.
		if(switchOn) { // switch on
			Intent switchIntent1 = new Intent(this, ShowTimeWidget1x1.class);
			switchIntent1.setAction("wan.util.showtime.ACTION_CLICK");
			PendingIntent pendingSwitchIntent1;
	        if(apiVersion >= 31) { // Android 12, s
				pendingSwitchIntent1 = PendingIntent.getBroadcast(this, 0, switchIntent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	        } else {
				pendingSwitchIntent1 = PendingIntent.getBroadcast(this, 0, switchIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
	        }

			Intent switchIntent2 = new Intent(this, ShowTimeWidget1x12.class);
			switchIntent2.setAction("wan.util.showtime.ACTION_CLICK2");
	        PendingIntent pendingSwitchIntent2;
	        if(apiVersion >= 31) { // Android 12, s
				pendingSwitchIntent2 = PendingIntent.getBroadcast(this, 0, switchIntent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE); // retrieve a PendingIntent that will perform a broadcast
	        } else {
				pendingSwitchIntent2 = PendingIntent.getBroadcast(this, 0, switchIntent2, PendingIntent.FLAG_UPDATE_CURRENT); // retrieve a PendingIntent that will perform a broadcast
	        }

			mRemoteViews = new RemoteViews(getPackageName(),R.layout.showtime_notibar);

			//set the icon in imageview
			mRemoteViews.setImageViewResource(R.id.custom_noti_icon,R.drawable.icon); // app icon

			//add click listener to the imageview
			mRemoteViews.setOnClickPendingIntent(R.id.imageToggle, pendingSwitchIntent1); // small icon
			mRemoteViews.setOnClickPendingIntent(R.id.imageToggle2, pendingSwitchIntent2); // large icon
			// Theme 0 gives a white panel background; any other value gives black.
			themeIndex = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
			int notiBackColor = (themeIndex == 0 ? Color.WHITE : Color.BLACK); // 0=light, else dark
			mRemoteViews.setInt(R.id.custom_noti_back, "setBackgroundColor", notiBackColor);

			// The small toggle follows ShowTimeService.showOn, a flag of another class, while the
			// large toggle follows this service's showOn.
			if(ShowTimeService.showOn)
				mRemoteViews.setImageViewResource(R.id.imageToggle, R.drawable.toggle_on); // small icon
			else
				mRemoteViews.setImageViewResource(R.id.imageToggle, R.drawable.toggle_off); // small icon

            if(showOn) 
                mRemoteViews.setImageViewResource(R.id.imageToggle2, R.drawable.toggle_on2); // large icon
            else
                mRemoteViews.setImageViewResource(R.id.imageToggle2, R.drawable.toggle_off); // large icon
        }

		// application contained resources
		appName = this.getResources().getString(R.string.str_app_name);
		notificationText = this.getResources().getString(R.string.str_showtime_text_notification);

		// create the config activity pending intent to show on the notification bar
		Intent configIntent = new Intent(this, ShowTimeConfigActivity2.class); // config main activity
		PendingIntent pendingIntent = null;
        if(apiVersion >= 31) { // Android 12, s
			pendingIntent = PendingIntent.getActivity(this, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
			pendingIntent = PendingIntent.getActivity(this, 0, configIntent, 0);
        }

		// check icon option
		// create notification with on/off
		NotificationCompat.Builder builder;
		if(apiVersion >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(this, ShowTimeApplication.channelId);
		} else {
			builder = new NotificationCompat.Builder(this);
		}
		builder.setSmallIcon(R.drawable.noti)
				.setWhen(System.currentTimeMillis());
		// High priority and ongoing when the icon option is on and the text is shown. Minimum
		// priority and ongoing for the switch panel. Otherwise minimum priority, dismissed when
		// tapped.
		if(iconOn && showOn) { // icon on and showtime on
			builder.setAutoCancel(false)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		} else if(switchOn) { // switch notification
			builder.setAutoCancel(false)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_MIN);
		} else { // normal notification
			builder.setAutoCancel(true)
				.setOngoing(false)
				.setPriority(NotificationCompat.PRIORITY_MIN);
		}
		notification = builder.setContentIntent(pendingIntent)
				.setContentTitle(appName)
				.setContentText(notificationText).build();

		// The custom view is set through the deprecated contentView field after build(), which is
		// why the method suppresses deprecation warnings.
		if(switchOn)
			notification.contentView = mRemoteViews;

		applyMiuiIconFlag(notification);


		return notification;
	}

	/**
	 * Creates new params on every call. Drag mode leaves out FLAG_NOT_TOUCHABLE so the touch
	 * listener gets events, while both normal modes pass touches through. statusOn adds
	 * LAYOUT_IN_SCREEN, plus NO_LIMITS on API 30 and later, so the window is laid out against the
	 * whole screen.
	 */
	WindowManager.LayoutParams buildLayoutParams() {
		// init parameters
        if(dragOn) { // draggable option enabled
        	// initialize layout params for drag mode
        	layoutParams = new WindowManager.LayoutParams(
    				WindowManager.LayoutParams.WRAP_CONTENT,
    				WindowManager.LayoutParams.WRAP_CONTENT,
    				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 
    						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    					    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

        	// Drag mode sets no gravity and uses the dragged offsets directly.
        	layoutParams.x = dragX;
        	layoutParams.y = dragY;
		} else {
			// initialize layout params for normal mode
			if(statusOn) { // status on or not
				int lpFlags;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // 11
					lpFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
				else
					lpFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				lpFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
				layoutParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT, 
						WindowManager.LayoutParams.WRAP_CONTENT, 
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
						lpFlags, PixelFormat.TRANSLUCENT);
			} else {
				layoutParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT, 
						WindowManager.LayoutParams.WRAP_CONTENT, 
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
						// no focus
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
			}

			// Gravity index is reloaded right before use, since the text position depends on it.
			layoutParams.horizontalMargin = 0;
            // Offsets are negated for the right-hand cells 2, 5 and 8 (x = -posX) and for the
            // bottom cells 6 to 8 (y = -posY). For example, posX 30 and posY 60 at index 8 give x
            // = -30 and y = -60.
            loadTextGravity();
            if(textPosOn) { // text position enabled 
            	layoutParams.gravity = gravityFor(gravityIndex);
            	layoutParams.x = (gravityIndex != 2 && gravityIndex != 5 && gravityIndex != 8) ? posX : -posX;
	            layoutParams.y = (gravityIndex >= 6 && gravityIndex <= 8) ? -posY : posY;
            } else {
            	layoutParams.gravity = gravityFor(gravityIndex);
            	layoutParams.x = 0;
            	layoutParams.y = 0; 
            }
		}

		return layoutParams;
	}

	/**
	 * Uses reflection to set a customizedIcon flag and store the object in the notification's
	 * extraNotification field. Where those classes or fields do not exist, the lookup throws and
	 * the notification stays unchanged.
	 */
	void applyMiuiIconFlag(Notification notification) {
		try {
			Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
			Object miuiNotification = miuiNotificationClass.newInstance();
			Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
			customizedIcon.setAccessible(true);
			customizedIcon.set(miuiNotification, Boolean.TRUE);
			Field extraNotificationField = notification.getClass().getField("extraNotification");
			extraNotificationField.setAccessible(true);
			extraNotificationField.set(notification, miuiNotification);
		} catch (Exception e) {
			/* ignore */
		}
	}

	public void loadLineBreak1() {
		lineBreak1On = prefs.getBoolean("key_showtime_line_break1_on2", false);
	}

	/**
	 * Returning null means the service can be started but not bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// On API 26 and later, a minimal notification with id 10 is posted at once.
		// updateForeground and onStartCommand reuse the same id, so they replace it. API 34 and
		// later must name a foreground service type.
		if(Build.VERSION.SDK_INT >= 26) {
			Notification initNotification = new NotificationCompat.Builder(this, ShowTimeApplication.channelId)
					.setContentTitle(this.getString(R.string.str_app_name))
					.setSmallIcon(R.drawable.noti).build();

			// startForeground service
			if (Build.VERSION.SDK_INT >= 34) {
				startForeground(10, initNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE); // Android 14~
			} else {
				startForeground(10, initNotification);
			}
		}
		
		// initialize parameters and objects
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With this service registered as listener, every later preference write, including the
        // ones this class makes, comes back through onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
		ShowTimeApplication.applyLanguage(getApplicationContext(), Integer.parseInt(prefs.getString("config_language_type", "0")));
		registerBatteryReceiver(this);
		registerWifiReceiver(this);
		registerLocationReceiver(this);
		registerScreenReceivers(this);
		registerTimeReceivers(this);
        registerComponentCallbacks(configCallbacks);
        
		int uiNightMode = currentUiMode();
		switch (uiNightMode) {
		case 0:
			darkModeActive = false;
			break;
		case 1:
			darkModeActive = true;
			break;
        }
		keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		windowManager = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // The text view and its params must exist before loadAllSettings, because the loaders call
        // setters on textView and updatePosition writes layoutParams and updates the attached
        // view.
        createTextView();
		attachTextView();
		
		// apply user selected properties
		loadAllSettings();

		// sync server time if enabled sync option
	    if(syncOn) {
	    	// Sync runs once at start when enabled. syncTime reloads the server itself.
	    	syncTime(this);
	    }

		// counting fps
		if (fpsOn) startFrameCounter();

		// If loadFullscreen did not create rootView during loadAllSettings, it is created and
		// added here. attachOverlay then hooks the layout listener, so the full-height check runs
		// whatever the fullscreen option is.
		if (rootView == null) {
        	rootView = new View(this);
		}

        if(rootView != null) {
			addOverlayView();
		}

		attachOverlay();

		// refresh text view and add to window manager
		updateTimerState();
		updatePosition(gravityIndex, false);
		applyGravity(gravityIndex);
		refreshText();
		
		// A new timer is built with a handler for this service. A static timer left from an
		// earlier instance is resumed instead.
		if(refreshTimer == null) {
			timerHandler = new ShowTimeHandler2(this);
            refreshTimer = new RefreshTimer(timerHandler, 1000);
            refreshTimer.start();
        } else {
        	refreshTimer.resume();
        }
		// updateForeground runs again now that showOn, iconOn and switchOn are final. The params
		// are rebuilt from the loaded drag and position settings.
		updateForeground();
		updateLayoutParams();

		// These flags are set last, after everything is in place.
		serviceRunning = true;
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//release resources
		try {
			stopFrameCounter();
			if (volumeObserver != null) getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
			detachTextView();
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            // remove registered broadcast receivers
			getApplicationContext().unregisterReceiver(batteryReceiver);
			getApplicationContext().unregisterReceiver(wifiReceiver);
			getApplicationContext().unregisterReceiver(locationReceiver);
			getApplicationContext().unregisterReceiver(screenReceiver);
			getApplicationContext().unregisterReceiver(timeReceiver);
            detachOverlay();
			unregisterSensors();
            unregisterComponentCallbacks(configCallbacks);
		} catch(Exception e) { /* has already been unregistered */ }
		
		// remove referenced threads
		if (refreshTimer != null) {
			try {
				refreshTimer.finish();
				refreshTimer = null;
		        timerHandler = null;
			} catch(Exception ex) {
				// has already been removed
			}
		}

		serviceRunning = false;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * Time of the last accepted shake and the previous accelerometer sample, both used to measure
	 * change between readings.
	 */
	private long lastSensorMillis;
	private float curX, curY, curZ;
	private float prevX, prevY, prevZ;
	private float shakeForce;

	// shake detection sensitivity values
	private final int[] shakeThresholds = {
		500,  700,  1000,  1500,  2500
	};

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
		    synchronized(this) {  
		    	long now = System.currentTimeMillis();
		    	long millis = now - lastSensorMillis;
		    	curX = event.values[SensorManager.DATA_X];
		    	curY = event.values[SensorManager.DATA_Y];
		    	curZ = event.values[SensorManager.DATA_Z];
		    	// Force is the change in x + y + z between two samples, times 50. For example, a
		    	// previous sum of 9.8 and a new sum of 30 give |20.2| * 50 = 1010, which passes
		    	// level 2 (1000).
		    	shakeForce = curX + curY + curZ - prevX - prevY - prevZ;
		    	shakeForce = Math.abs(shakeForce) * 50;

		        // A shake counts only if more than 700 ms have passed since the last accepted one,
		        // so one shake cannot toggle twice.
		        if((shakeForce > shakeThresholds[shakeLevel]) && (millis > 700)) {
                    lastSensorMillis = now;
		        	// The toggle is only a preference write. This service's own listener then
		        	// reloads showOn, updates the notification and widget, and redraws the text.
		        	if(shakeOn) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = prefs.edit();
			        	if(showOn) {
                            editor.putBoolean("key_showtime_on2", false);
                            if(ShowTimeConfigActivity2.showTimeCheckBox != null) 
                                ShowTimeConfigActivity2.showTimeCheckBox.setChecked(false);
			        	} else {
                            editor.putBoolean("key_showtime_on2", true);
                            if(ShowTimeConfigActivity2.showTimeCheckBox != null) 
                                ShowTimeConfigActivity2.showTimeCheckBox.setChecked(true);
			        	}
			        	editor.commit();
		        	}
		        }
		        
		        // The previous sample is updated on every event, not only on accepted shakes, so
		        // force always compares consecutive readings.
		        prevX = event.values[SensorManager.DATA_X];
		        prevY = event.values[SensorManager.DATA_Y];
		        prevZ = event.values[SensorManager.DATA_Z];
		    }
		}
	}

	@Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Each key goes to its loader. Keys that change whether the timer must run, or its
		// interval, also call updateTimerState. Whatever the key, even one not listed, the params
		// and text are rebuilt at the end.
		if (key.equals("key_showtime_on2")) {
			// Passing false to updateWidget leaves the icon to the newly stored value.
			loadPowerOn(true);
			updateWidget(this, false);
        } else if (key.equals("key_showtime_status_on2")) {
	    	loadStatus();
	    } else if (key.equals("key_showtime_text_size2")) {
	    	loadTextSize();
	    } else if (key.equals("key_showtime_sync_on2")) {
	    	loadSync();
	    } else if (key.equals("key_showtime_adjust_second2")) {
	    	loadAdjustSecond();
	    } else if (key.equals("key_showtime_adjust_hour2")) {
	    	loadAdjustHour();
	    } else if (key.equals("key_showtime_text_pos_on2")) {
	    	loadTextPosEnabled();
	    } else if (key.equals("key_showtime_text_pos_x2")) {
	    	loadTextPosX();
	    } else if (key.equals("key_showtime_text_pos_y2")) {
	    	loadTextPosY();
	    } else if (key.equals("key_showtime_outline_size2")) {
	    	loadOutlineSize();
	    } else if (key.equals("key_showtime_memo2")) {
	    	loadMemo();
		} else if (key.equals("key_showtime_text_color2") || key.equals("key_lightmode_text_color2") || key.equals("key_darkmode_text_color2")) {
	    	applyTextColor();
	    } else if (key.equals("key_showtime_back_color2")) {
	    	loadBackColor();
	    } else if (key.equals("key_showtime_text_color_outline2")) {
	    	loadOutlineColor();
	    } else if (key.equals("key_showtime_text_color_shadow2")) {
	    	loadShadowColor();
	    } else if (key.equals("key_showtime_text_color_trans2")) {
	    	applyTextAlpha();
	    } else if (key.equals("key_showtime_text_color_rainbow2")) {
	    	loadRainbow();
			updateTimerState();
	    } else if (key.equals("key_showtime_show_second2")) {
	    	loadTimeSeconds();
			updateTimerState();
	    } else if (key.equals("key_showtime_time_precision2")) {
			loadPrecision();
			updateTimerState();
	    } else if (key.equals("key_showtime_show_24hour2")) {
	    	loadShow24Hour();
	    } else if (key.equals("key_showtime_show_ampm2")) {
	    	loadShowAmPm();
	    } else if (key.equals("key_showtime_show_battery2")) {
	    	loadBattery();
	    } else if (key.equals("key_showtime_shadow_on2")) {
	    	loadShadow();
	    } else if (key.equals("key_showtime_outline_on2")) {
	    	loadOutline();
	    } else if (key.equals("key_showtime_restart_on2")) {
	    	loadRestart();
		} else if (key.equals("key_showtime_date_on2") || key.equals("key_date_format2")) {
			// The time format is rebuilt first because it sets the language flags that
			// loadDateSettings reads.
			updateTimeFormat();
	    	loadDateSettings();
			updateTimerState();
	    } else if (key.equals("key_showtime_temperature_on2")) {
	    	loadTemperature();
        } else if (key.equals("key_showtime_fullscreen_on2")) {
        	loadFullscreen();
        } else if (key.equals("key_showtime_shake_on2")) {
        	loadShake();
        } else if (key.equals("key_showtime_memo_on2")) {
        	loadMemoSettings();
        } else if (key.equals("key_timer_on2")) {
        	loadTimer();
			updateTimerState();
        } else if (key.equals("key_showtime_switch_on")) {
        	loadSwitch(true);
        } else if (key.equals("key_showtime_plug_on2")) {
        	loadPlug();
        } else if (key.equals("key_showtime_network_on2")) {
        	loadNetwork();
        } else if (key.equals("key_showtime_strength_on2")) {
        	loadStrength();
        } else if (key.equals("key_showtime_app_list_on2")) {
			loadAppListOption();
        } else if (key.equals("key_showtime_ssid_on2")) {
        	loadSsid();
        } else if (key.equals("key_showtime_time_on2")) {
        	loadTimeSettings();
			updateTimerState();
        } else if (key.equals("key_showtime_memory_on2")) {
        	loadMemory();
			updateTimerState();
        } else if (key.equals("key_showtime_volume_on2")) {
        	loadVolume();
        } else if (key.equals("key_showtime_fps_on2")) {
        	loadFps();
			updateTimerState();
		} else if (key.equals("key_showtime_text_gravity2")) {
			loadTextGravity();
			updatePosition(gravityIndex, false);
			applyGravity(gravityIndex);
        } else if (key.equals("key_showtime_text_rotation2")) {
        	applyRotation();
        } else if (key.equals("key_showtime_text_font2")) {
        	loadFont();
        } else if (key.equals("key_showtime_shake_level2")) {
        	loadShakeLevel();
        } else if (key.equals("key_showtime_icon_on")) {
        	loadIconOption(true);
        } else if (key.equals("key_burn_on2")) {
        	loadBurn();
        	updateTimerState();
        } else if (key.equals("key_burn_interval2")) {
        	loadBurnInterval();
        	updateTimerState();
        } else if (key.equals("key_burn_distance2")) {
        	loadBurnDistance();
        } else if (key.equals("key_pre_date2") || key.equals("key_post_date2")) {
  	    	loadDateSettings();
        } else if (key.equals("key_pre_time2") || key.equals("key_post_time2")) {
    	    loadTimeSettings();
        } else if (key.equals("key_pre_battery2") || key.equals("key_post_battery2")) {
        	loadBattery();
        } else if (key.equals("key_pre_temperature2") || key.equals("key_post_temperature2")) {
        	loadTemperature();
        } else if (key.equals("key_pre_plug2") || key.equals("key_post_plug2")) {
        	loadPlug();
        } else if (key.equals("key_pre_network2") || key.equals("key_post_network2")) {
        	loadNetwork(); // network type : 2G, 3G, LTE, 5G or WiFi
        } else if (key.equals("key_pre_memo2") || key.equals("key_post_memo2")) {
        	loadMemoSettings();
        } else if (key.equals("key_pre_timer2") || key.equals("key_post_timer2")) {
        	loadTimer();
        } else if (key.equals("key_pre_memory2") || key.equals("key_post_memory2")) {
        	loadMemory();
        } else if (key.equals("key_pre_volume2") || key.equals("key_post_volume2")) {
        	loadVolume(); // text preference
        } else if (key.equals("key_pre_fps2") || key.equals("key_post_fps2")) {
        	loadFps(); // text preference
		} else if (key.equals("key_showtime_line_break1_on2")) {
        	loadLineBreak1();
        } else if (key.equals("key_showtime_line_break2_on2")) {
        	loadLineBreak2();
        } else if (key.equals("key_showtime_line_break3_on2")) {
        	loadLineBreak3();
        } else if (key.equals("key_showtime_line_break4_on2")) {
        	loadLineBreak4();
        } else if (key.equals("key_showtime_line_break5_on2")) {
        	loadLineBreak5();
		} else if (key.equals("key_auto_sync_on2")) {
	    	loadAutoSync();
		} else if (key.equals("key_darkmode_on2")) {
            // The dark mode option changes which stored color applyTextColor reads.
            loadDarkMode();
        	applyTextColor();
		} else if (key.equals("key_sync_server2")) {
            loadSyncServer(this);
		} else if (key.equals("key_auto_sync_interval2")) {
            loadAutoSyncInterval();
		} else if (key.equals("key_showtime_text_drag_on2")) {
	    	loadDrag();
	    }

		// update layout
        updateLayoutParams();

    	// update text
    	refreshText();
    }

	/**
	 * Returns WiFi, 2G, 3G, LTE, 5G or MOBILE for a connected active network. Returns an empty
	 * string when there is no connection or on any exception. The ConnectivityManager is cached in
	 * a static field.
	 */
	public String networkType() {
		String networkType = "";
		try {
			if(connectivityManager == null)
				connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	        if(connectivityManager != null) {
	        	// retrieve current network state
	            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	            if (activeNetwork != null && activeNetwork.isConnected()) { // has an active network connection
	                if (activeNetwork.getType() ==  ConnectivityManager.TYPE_WIFI) {
	                   networkType = "WiFi";
	                } else if (activeNetwork.getType() ==  ConnectivityManager.TYPE_MOBILE) {
	                	int subType = activeNetwork.getSubtype();

			            // 3G, LTE and 5G return at once. 2G and unknown subtypes set networkType
			            // and reach the common return.
			            switch (subType) {
			                case TelephonyManager.NETWORK_TYPE_1xRTT:
			                case TelephonyManager.NETWORK_TYPE_CDMA:
			                case TelephonyManager.NETWORK_TYPE_EDGE:
			                case TelephonyManager.NETWORK_TYPE_GPRS:
			                case TelephonyManager.NETWORK_TYPE_GSM:
			                case TelephonyManager.NETWORK_TYPE_IDEN:
								networkType = "2G";
								break;
			                case TelephonyManager.NETWORK_TYPE_EVDO_0:
			                case TelephonyManager.NETWORK_TYPE_EVDO_A:
			                case TelephonyManager.NETWORK_TYPE_HSPA:
			                case TelephonyManager.NETWORK_TYPE_HSDPA:
			                case TelephonyManager.NETWORK_TYPE_HSPAP:
			                case TelephonyManager.NETWORK_TYPE_HSUPA:
			                case TelephonyManager.NETWORK_TYPE_EVDO_B:
			                case TelephonyManager.NETWORK_TYPE_EHRPD:
			                case TelephonyManager.NETWORK_TYPE_UMTS:
			                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			                	return "3G";
			                case TelephonyManager.NETWORK_TYPE_LTE:
			                case TelephonyManager.NETWORK_TYPE_IWLAN:
								return "LTE";
							case 20: // NR
								return "5G";
			                default:
			                	networkType = "MOBILE";
			                	break;
						}
					}
				}
			}
		} catch(Exception ex) {
			// network state not available
		}
		return networkType;
	}

	/**
	 * With the icon option on, each start posts the full notification again under id 10.
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if(iconOn) { // icon on with check on/off
			if (Build.VERSION.SDK_INT >= 34) {
				startForeground(10, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE); // Android 14~
			} else {
				startForeground(10, buildNotification());
			}
		}
		return START_STICKY;
	}

	/**
	 * textView must already be attached to windowManager for updateViewLayout to apply the rebuilt
	 * params.
	 */
	public void updateLayoutParams() {
		layoutParams = buildLayoutParams();
		windowManager.updateViewLayout(textView, layoutParams); // update layout params in textview
	}

	/**
	 * The stroke color takes the current alpha. applyTextAlpha calls this method whenever alpha
	 * changes.
	 */
	public void applyOutline() {
	    if(outlineOn) { // text outline
			textView.setTextStroke(true);
			textView.setTextStrokeWidth(outlineSize);			
		    textView.setTextStrokeColor(Color.argb(alpha, 
		    		Color.red(outlineColor), Color.green(outlineColor), Color.blue(outlineColor)));
	    } else {
			textView.setTextStroke(false);
	    }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = windowManager.getDefaultDisplay();
	    display.getMetrics(dm);
	    int height = dm.heightPixels;
	    int width = dm.widthPixels;	    
	    int orientation = newConfig.orientation;
	    // Turns the stored ratios back into centre offsets for the new display size. relX =
	    // 640/1080 on a 2340-wide display gives (int) 1386.7 = 1386, so dragX = 1386 - 1170 = 216.
	    int xRaw = (int)(relX * width);
	    int yRaw = (int)(relY * height);
		dragX = xRaw - width/2;
		dragY = yRaw - height/2;
		updateLayoutParams();
	}

	public void loadShake() {
		shakeOn = prefs.getBoolean("key_showtime_shake_on2", false);
		// The accelerometer is listened to only while shake toggling is on.
		if (shakeOn) {
	        registerSensors();
		} else {
			unregisterSensors();
		}
	}

	// register accelerometer listener for shake detection
	void registerSensors() {
		// Uses the first accelerometer at normal delay. With no accelerometer nothing is
		// registered, and shaking has no effect.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (!sensorList.isEmpty()) {
				sensorManager.registerListener(this, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(this, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	void unregisterSensors() {
		// unregisterListener(this) removes every sensor registration of this listener. Clearing
		// sensorManager makes a second call do nothing.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}

	public void applyShadow() {
        if(shadowOn) {
			// The shadow offset grows with text size: size 25 gives 25 / 12.5 = 2 px right and
			// down, radius 1, in the shadow color at the text alpha. Radius 0 below removes the
			// layer.
			textView.setShadowLayer(1, textSize / 12.5f, textSize / 12.5f, Color.argb(alpha,
					Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        } else {
			textView.setShadowLayer(0, 0, 0, 0);
		}
	}

	/**
	 * init true also updates the foreground notification. loadAllSettings passes false, and
	 * onCreate calls updateForeground afterwards.
	 */
	public void loadPowerOn(boolean init) {
		showOn = prefs.getBoolean("key_showtime_on2", false);
		//show time by service
		if(init) updateForeground();
		updateTimerState();
	}

	int fps;

	/**
	 * The display refresh rate is read once here and caps every reading.
	 */
	void createFrameCallback() {
        int refreshRate = (int) ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
        lastFrameNanos = System.nanoTime();
        frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                long currentFrameNanos = System.nanoTime();
                long intervalNanos = currentFrameNanos - lastFrameNanos;
                lastFrameNanos = currentFrameNanos;
                // Turns the real gap between callbacks into frames per second. A 16,666,667 ns gap
                // gives (int)(1e9 / 16666667) = 59. A zero gap gives infinity, which casts to
                // Integer.MAX_VALUE and is then capped.
                int interval = (int) (1E09 / intervalNanos);
                if (interval >= refreshRate) interval = refreshRate;
                fps = interval;
                // The callback posts itself again, so it runs every frame until stopFrameCounter
                // removes it.
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
    }

	private Choreographer.FrameCallback frameCallback;

	/**
	 * The callback is created once and kept. Choreographer.getInstance is per thread, so this must
	 * run on a thread that has a Looper.
	 */
	public void startFrameCounter() {
		if (frameCallback == null) createFrameCallback();
	    Choreographer.getInstance().postFrameCallback(frameCallback);
	}

	public void stopFrameCounter() {
	    if (frameCallback != null) {
	        Choreographer.getInstance().removeFrameCallback(frameCallback);
	    }
	}

	public void loadStatus() {
	    statusOn = prefs.getBoolean("key_showtime_status_on2", false);
	}

	public boolean isDarkConfig(Configuration config) {
		return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}
	
	/**
	 * Picks the package with the latest lastTimeUsed among daily usage stats for the last
	 * 1,000,000 ms (about 16.7 minutes). It returns the boolean stored in preferences under that
	 * package name. Without stats, the literal NULL is looked up instead. Equal lastTimeUsed
	 * values keep the later list entry. Any exception, such as missing usage access, gives false.
	 */
	public boolean isForegroundAppAllowed() {
	    try{
	        String topPackageName = "NULL";
	        UsageStatsManager usage = (UsageStatsManager)getSystemService(Context.USAGE_STATS_SERVICE);
	        long time = System.currentTimeMillis();
	        List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time-1000 * 1000, time);
	        if(stats != null && stats.size() > 0) {
	            SortedMap<Long,UsageStats> statsSorted = new TreeMap<Long,UsageStats>();
	            for (UsageStats usageStats : stats) {
	                statsSorted.put(usageStats.getLastTimeUsed(), usageStats);
	            }
	            if(!statsSorted.isEmpty()) {
	                topPackageName = statsSorted.get(statsSorted.lastKey()).getPackageName();
	            }
	        }
	            
	        // check whether the current running app is allowed
	    	boolean allowed = prefs.getBoolean(topPackageName, false);
	    	    
	    	if(allowed) return true;
	    } catch(Exception ex) {
	    	// usage access not granted
	    }
	    return false;
	}

	public void loadStrength() {
		strengthOn = prefs.getBoolean("key_showtime_strength_on2", false);
	}

	/**
	 * The switch panel changes the notification, so loadPowerOn passes init on to
	 * updateForeground.
	 */
	public void loadSwitch(boolean init) {
		switchOn = prefs.getBoolean("key_showtime_switch_on", false);
		loadPowerOn(init);
	}

	// retrieve synchronization option & synchronization seconds
	public void loadSync() {
		// The offset is the last rounded value saved by syncTime, and 0 until a sync succeeds.
		syncOn = prefs.getBoolean("key_showtime_sync_on2", false);
	    syncOffsetMillis = prefs.getLong("key_showtime_sync_sec2", 0);
	}

	// retrieve 24/12 hour option and save to current
	public void loadShow24Hour() {
	    show24Hour = prefs.getBoolean("key_showtime_show_24hour2", false);
	    updateTimeFormat();
	}

	// retrieve temperature option and save to current
	public void loadTemperature() {
		// Builds the text from the last battery temperature.
		tempUnit = Integer.parseInt(prefs.getString("key_showtime_temperature_on2", "0"));

	    float temperatures[] = new float[3];
		temperatures[0] = 0;
		temperatures[1] = temperature;
		// For example, 30.5 shows 30.5 with unit 1 and 30.5 * 1.8 + 32 = 86.9 with unit 2. Unit 0
		// formats 0.0, and refreshText does not show it.
		temperatures[2] = (temperatures[1] * 1.8f) + 32;
		String tempUnitText[] = {"", "\u00b0C", "\u00b0F"};
	    String tempValue = String.format("%.1f", temperatures[tempUnit]);
        tempPrefix = prefs.getString("key_pre_temperature2", "[");
        tempSuffix = prefs.getString("key_post_temperature2", "]");
	    tempText = tempPrefix + tempValue + tempUnitText[tempUnit] + tempSuffix;
	}

	// retrieve synchronization/adjustment hour and save to current
	public void loadAdjustHour() {
	    // Each unit is half an hour in refreshText (adjustHour * 1800000 ms).
	    adjustHour = prefs.getInt("key_showtime_adjust_hour2", 0);
	}

	// retrieve text color and save to current
	public void applyTextColor() {
        // With the dark mode option on, darkModeActive (set in onCreate and by configCallbacks)
        // picks the dark or light color; otherwise the single text color is used. All three
        // default to opaque 0xffffbb00, and the alpha from applyTextAlpha replaces the color's own
        // alpha.
        if(prefs != null) {
            try {
                if(darkModeOn) {
                    textColor = darkModeActive
                            ? prefs.getInt("key_darkmode_text_color2", 0xffffbb00)
                            : prefs.getInt("key_lightmode_text_color2", 0xffffbb00);
                } else {
                    textColor = prefs.getInt("key_showtime_text_color2", 0xffffbb00);
                }
            } catch(Exception e) {
                // keep the previous color
            }
        }
		if(textView != null) {
            textView.setTextColor(Color.argb(alpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        }
	}

	// retrieve synchronization/adjustment seconds and save to current
	public void loadAdjustSecond() {
	    // Each unit is half a second in refreshText (adjustSecond * 500 ms).
	    adjustSecond = prefs.getInt("key_showtime_adjust_second2", 0);
	}

	public void loadOutlineColor() {
		// retrieve outline color
		outlineColor = prefs.getInt("key_showtime_text_color_outline2", Color.BLACK);
	    applyOutline();		
	}

	// retrieve AM/PM option and save to current
	public void loadShowAmPm() {
	    showAmPm = prefs.getBoolean("key_showtime_show_ampm2", true);
	    updateTimeFormat();
	}

	/**
	 * Sets the base color, so turning rainbow off returns to the plain text color. While rainbow
	 * is on, refreshText overrides it.
	 */
	public void loadRainbow() {
		rainbowOn = prefs.getBoolean("key_showtime_text_color_rainbow2", false);
		textView.setTextColor(Color.argb(alpha, 
	    		Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
	}

    /**
     * Registered in onCreate. The service's own onConfigurationChanged handles the drag position,
     * while this callback tracks night mode and reapplies the text color.
     */
    private ComponentCallbacks configCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            darkModeActive = isDarkConfig(newConfig);
            applyTextColor();
        }
        @Override
        public void onLowMemory() {
        }
    };
    
	// load and apply all settings
	public void loadAllSettings() {
    	// update parameters
    	updateTimeFormat();

    	// apply settings as loading them
    	loadDateSettings();
    	// Order matters here. updateTimeFormat runs first so loadDateSettings sees the language
    	// flags. loadDarkMode comes before applyTextColor. The X and Y loaders follow
    	// loadTextPosEnabled, so updatePosition sees textPosOn. Several loaders touch textView and
    	// layoutParams, which is why onCreate attaches the view beforehand.
    	loadSwitch(false);
    	loadIconOption(false);
    	loadPowerOn(false);
		loadAppListOption();
	    loadStatus();
    	loadTextSize();
	    loadSync();
	    loadAdjustSecond();
	    loadAdjustHour();
	    loadOutlineSize();			
	    loadFont();
	    loadRainbow();
        loadDarkMode();
	    applyTextColor();
	    loadBackColor();
	    loadTextPosEnabled();
	    loadTextPosX();
	    loadTextPosY();
	    loadShadow();
	    loadShadowColor();
	    applyTextAlpha();
	    loadOutline();
	    loadOutlineColor();
	    loadTextGravity();
		applyRotation();
	    loadTimeSeconds();
	    loadPrecision();
	    loadShow24Hour();
	    loadShowAmPm();
	    loadBattery();
	    loadTemperature(); 
	    loadFullscreen();
	    loadRestart();
	    loadShake();
	    loadShakeLevel();
	    loadMemoSettings();
	    loadMemo();
	    loadTimer();
	    loadPlug();
	    loadNetwork();
	    loadStrength();
	    loadSsid();
	    loadTimeSettings();
	    loadMemory();
	    loadVolume();
	    loadFps();
	    loadBurn();
	    // loadBurnInterval and loadBurnDistance each run updatePosition with init true, so each
	    // one picks a new shift.
	    loadBurnInterval();
	    loadBurnDistance();
		loadLineBreak1();
	    loadLineBreak2();
	    loadLineBreak3();
	    loadLineBreak4();
	    loadLineBreak5();
		loadAutoSync();
		loadAutoSyncInterval();
        // These static loaders fill syncServer and dateFormatPattern, which are shared at class
        // level.
        loadSyncServer(this);
	    loadDateFormat(this);
	    loadDrag();
	}

	public void loadOutlineSize() {
		// retrieve outline size from preference value
		outlineSize = prefs.getInt("key_showtime_outline_size2", 5);
		applyOutline();
	}

	/**
	 * The index picks default, bold, serif or monospace. An index out of range throws inside the
	 * try and the typeface stays as it was, while fontIndex keeps the index it was given.
	 */
	public void applyFont(int fontIndexTemp) {
		Typeface fonts[] = { Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SERIF, Typeface.MONOSPACE };
		fontIndex = fontIndexTemp;
        try {
            textView.setTypeface(fonts[fontIndex]);
        } catch(Exception ex) {
            // font not applied
        }
	}

	public void loadPlug() {
	    plugOn = prefs.getBoolean("key_showtime_plug_on2", false);
        plugPrefix = prefs.getString("key_pre_plug2", "[");
        plugSuffix = prefs.getString("key_post_plug2", "]");
	}

	/**
	 * Aligns the text inside the view using the same 3x3 table as the window gravity.
	 */
	public void applyGravity(int gravityIndex) {
		int gravities[] = { Gravity.LEFT | Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
				Gravity.LEFT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM };
		textView.setGravity(gravities[gravityIndex]);
	}

	/**
	 * Available memory in MB by integer division; for example, 3,221,225,472 bytes gives 3072. If
	 * the lookup throws, the result is ?.
	 */
	String memoryText() {// in mega bytes
		String text = "?";
		try { 
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			text = (mi.availMem / 1048576L) + ""; // mega byte
		} catch (Exception ex) { /* not granted */ }
		return text;
	}

	// update text position
	public void updatePosition(int index, boolean init) {
		// Sets the window position from the drag offsets, from the position settings, or from
		// gravity alone, then adds the burn-in shift on top.
		int gravities[] = { Gravity.LEFT | Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
				Gravity.LEFT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM };

	    // Drag mode leaves gravity untouched and uses the dragged offsets.
	    if(dragOn) { 
            layoutParams.x = dragX;	
	        layoutParams.y = dragY;
        } else if(textPosOn) { // text position enabled
	        layoutParams.gravity = gravities[gravityIndex];
            layoutParams.x = (gravityIndex != 2 && gravityIndex != 5 && gravityIndex != 8) ? posX : -posX;
	        layoutParams.y = (gravityIndex >= 6 && gravityIndex <= 8) ? -posY : posY;
        } else { 
			layoutParams.gravity = gravities[gravityIndex];
        	layoutParams.x = 0;
        	layoutParams.y = 0;
        }

		// burn-in protection: shift the text a little at every interval
        if (burnOn) {
			Calendar cal = Calendar.getInstance();
			// Second of the 12-hour day, built from HOUR, MINUTE and SECOND. With interval 6, a
			// new shift is chosen when that second is a multiple of 6 and differs from the last
			// one used, so refreshing several times a second shifts once. init forces a shift.
			int second = cal.get(Calendar.HOUR) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
			if(init || (second % burnInterval == 0 && burnLastSecond != second)) {
				int directionX;
				int directionY;
				// Each component is -1, 0 or 1. The loop rejects no movement and a repeat of the
				// last direction, leaving 7 choices, or 8 on the first pick when the last
				// direction is (0, 0).
				do {
					directionX = (int)(Math.random() * 3) - 1;
					directionY = (int)(Math.random() * 3) - 1;					
				} while((directionX == 0 && directionY == 0) || (directionX == burnLastDx && directionY == burnLastDy));

				// For example, distance 2 with direction (1, -1) gives a shift of (2, -2).
				burnDx = directionX * burnDistance;
				burnDy = burnDistance * directionY;

				burnLastDx = directionX;
				burnLastDy = directionY;

				burnLastSecond = second;
			}
            layoutParams.x += burnDx;	
	        layoutParams.y += burnDy;
        }

    	// textView must be attached, so every loader that calls this needs the view added first.
    	windowManager.updateViewLayout(textView, layoutParams); // update layout params in textview
	}

	/**
	 * Creates and starts a timer if none exists, then sets its interval: 10 when fraction digits
	 * are shown, 250 for rainbow, otherwise 1000. Precision takes priority over rainbow.
	 */
	public void updateTickerInterval() {
		 // restart if timer is not initialized
	    if(refreshTimer == null) { 
			timerHandler = new ShowTimeHandler2(this);
	        refreshTimer = new RefreshTimer(timerHandler, 1000);
			refreshTimer.start();
	    }
		if(precision > 0) {
			refreshTimer.interval = 10; // 100fps
		} else if(rainbowOn) {
			refreshTimer.interval = 250; // 4fps
        } else if(appListOn || showSecond || timerOn || burnOn || memoryOn || fpsOn) {
			refreshTimer.interval = 1000; // 1fps
		} else {
			refreshTimer.interval = 1000; // 1fps
		}
	}

	boolean lineBreak1On;
	boolean lineBreak2On;
	boolean lineBreak3On;
	boolean lineBreak5On;
	
	public void loadRestart() {
		restartOn = prefs.getBoolean("key_showtime_restart_on2", true);
	}

	// retrieve ssid option and save to current
	public void loadSsid() {
	    ssidOn = prefs.getBoolean("key_showtime_ssid_on2", false);
	}
	
	// retrieve whether show seconds on the text
	public void loadTimeSeconds() {
	    // Seconds change both the pattern and whether the timer must run, so the listener follows
	    // with updateTimerState.
	    showSecond = prefs.getBoolean("key_showtime_show_second2", true);
	    updateTimeFormat();
	}

	// retrieve text shadow option and save to current
	public void loadShadow() {
	    shadowOn = prefs.getBoolean("key_showtime_shadow_on2", true);
		applyShadow();
	}

	public void loadShakeLevel() {
		Resources res = this.getResources();
		String shakeLevelDefaultValue = 
				res.getString(R.string.str_showtime_shake_level_default_value);
	    // The default comes from a string resource. The value indexes shakeThresholds, so it must
	    // be 0 to 4.
	    shakeLevel = Integer.parseInt(prefs.getString("key_showtime_shake_level2", shakeLevelDefaultValue));
	}

	public void updateTimeFormat() {
		// The flags are recomputed from the default locale on every call, which is how a locale
		// change reaches the AM/PM order and the date tables.
		if (Locale.getDefault().getLanguage().equals("ko")) {
			isKorean = true;
		} else {
			isKorean = false;
		}
		if (Locale.getDefault().getLanguage().equals("ja")) {
			isJapanese = true;
		} else {
			isJapanese = false;
		}
		if (Locale.getDefault().getLanguage().equals("zh")) {
			isChinese = true;
		} else {
			isChinese = false;
		}
        // 24-hour patterns append one S per precision digit. 12-hour patterns put the AM/PM marker
        // before the hour for CJK languages (aa h:mm:ss) and after it for others (h:mm:ss aa).
        // Precision 0 with seconds shows no fraction.
        if(show24Hour) {
            if(showSecond) {
                switch(precision) {
                    case 0: 
                        timeFormatPattern = "HH:mm:ss";
                        break;
                    case 1: 
                        timeFormatPattern = "HH:mm:ss.S";
                        break;
                    case 2: 
                        timeFormatPattern = "HH:mm:ss.SS";
                        break;
                    case 3: 
                        timeFormatPattern = "HH:mm:ss.SSS";
                        break;
                }                                           
            } else {
                timeFormatPattern = "HH:mm";
            }
        } else { // 12 hour format
            if(showSecond) {
            	if(precision <= 0) {
            		if(showAmPm) {
            			if (isKorean || isChinese || isJapanese)
            				timeFormatPattern = "aa h:mm:ss";
            			else
                            timeFormatPattern = "h:mm:ss aa";
            		} else
                        timeFormatPattern = "h:mm:ss";                    			
            	} else {
                    if(!showAmPm) {
                        switch(precision) {
                            case 0: 
                                timeFormatPattern = "h:mm:ss";
                                break;
                            case 1: 
                                timeFormatPattern = "h:mm:ss.S";
                                break;
                            case 2: 
                                timeFormatPattern = "h:mm:ss.SS";
                                break;
                            case 3: 
                                timeFormatPattern = "h:mm:ss.SSS";
                                break;
                        }
                    } else {
            			if (isKorean || isChinese || isJapanese) {
                            switch(precision) {
                                case 0: 
                                    timeFormatPattern = "aa h:mm:ss";
                                    break;
                                case 1: 
                                    timeFormatPattern = "aa h:mm:ss.S";
                                    break;
                                case 2: 
                                    timeFormatPattern = "aa h:mm:ss.SS";
                                    break;
                                case 3: 
                                    timeFormatPattern = "aa h:mm:ss.SSS";
                                    break;
                            }
            			} else {
                            switch(precision) {
                                case 0: 
                                    timeFormatPattern = "h:mm:ss aa";
                                    break;
                                case 1: 
                                    timeFormatPattern = "h:mm:ss.S aa";
                                    break;
                                case 2: 
                                    timeFormatPattern = "h:mm:ss.SS aa";
                                    break;
                                case 3: 
                                    timeFormatPattern = "h:mm:ss.SSS aa";
                                    break;
                            }
            			}
                    }
            	}
            } else {
        		if(showAmPm) {
        			if (isKorean || isChinese || isJapanese)
        				timeFormatPattern = "aa h:mm";
        			else
        				timeFormatPattern = "h:mm aa";
        		} else
                    timeFormatPattern = "h:mm";                    			
            }
        }  

    	// With time hidden but seconds shown, the pattern shrinks to seconds with the same
    	// fraction digits; for example, precision 2 gives ss.SS. Both branches then build the
    	// formatter in the default locale.
    	if(!showTime && showSecond) { // show seconds only when time is hidden and seconds are enabled
	    	if(precision <= 0) {
                timeFormatPattern = "ss"; // default seconds
	    	} else {
                switch(precision) {
                    case 1: 
                        timeFormatPattern = "ss.S";
                        break;
                    case 2: 
                        timeFormatPattern = "ss.SS";
                        break;
                    case 3: 
                        timeFormatPattern = "ss.SSS";
                        break;
        	    }
	    	}
            timeFormatter = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
         } else {
            timeFormatter = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
         }   	
	}

	BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A locale change rebuilds the time and date formatters before redrawing.
			if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				updateTimeFormat();
				loadDateSettings();
				if (screenOn) {
					refreshText();
				}
			}
			// TIME_TICK redraws only while the screen is on and the time or its seconds are
			// hidden, the cases in which the time text needs at most one update per minute.
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				if (screenOn && (!showTime || !showSecond)) {
					refreshText();
				}
			}
			if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
				if (screenOn) {
					refreshText();
				}
			}
			// A time zone change stops and starts the service again, so onCreate rebuilds
			// everything with the new zone.
			if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				// restart the service to pick up the new time zone
				stopSelf();
				startService(new Intent(ShowTimeService2.this, ShowTimeService2.class));
			}
		}
	};

	/**
	 * Screen off pauses the timer and draws once more. Screen on first re-evaluates the timer
	 * state, which may resume it, and then redraws.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
				updateTimerState();
				refreshText();
			}
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
				if (refreshTimer != null) {
					refreshTimer.pause();
				}
				refreshText();
			}
		}
	};

	/**
	 * Compares rootView's laid-out height with the real display height; equal means full height,
	 * which lets refreshText show the text in fullscreen mode.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (windowManager != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getRealMetrics(metrics);
				screenHeight = metrics.heightPixels;
			}
			if (rootView != null) {
				// At full height with showOn true it returns at once, skipping the timer update
				// and the redraw.
				if (screenHeight == rootView.getHeight()) { // overlay spans the whole screen height
					isFullHeight = true;
					if (showOn) {
						return;
					}
					createTextView();
				} else {
					isFullHeight = false;
				}
				updateTimerState();
				refreshText();
			}
		}
	};

	/**
	 * A Wi-Fi state change, like a location provider change below, opens ShowTimePopupActivity.
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. The text is
	 * then redrawn, and any failure is ignored.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				try {
					Intent popupIntent = new Intent(context, ShowTimePopupActivity.class);
					ShowTimeService2.this.startActivity(popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					refreshText();
				} catch (Exception ex) { }
			}
		}
	};

	/**
	 * Uses matches, a regular expression test; the string's dots match any character.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
				try {
					Intent popupIntent = new Intent(context, ShowTimePopupActivity.class);
					ShowTimeService2.this.startActivity(popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					refreshText();
				} catch (Exception ex) { }
			}
		}
	};

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean changed = false;
			// plugged values 1, 2 and 4 become AC, USB and the wireless label. Anything else
			// clears plugState, which hides the plug item.
			int plugged = intent.getIntExtra("plugged", 0);
			if (plugged == 1) {
				plugState = "AC";
			} else if (plugged == 2) {
				plugState = "USB";
			} else if (plugged == 4) {
				plugState = getString(R.string.str_showtime_wireless);
			} else {
				plugState = "";
			}
			refreshText();
			// Level and temperature are read on each ACTION_BATTERY_CHANGED, the action this
			// receiver is registered for. Temperature arrives in tenths of a degree: 305 becomes
			// 30.5, or 86.9 in Fahrenheit.
			if (batteryLevel == 0 || intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				String level = String.valueOf(intent.getIntExtra("level", 0));
				batteryLevel = Integer.parseInt(level);
				batteryText = batteryPrefix + batteryLevel + "%" + batterySuffix;
				String temp = String.valueOf(intent.getIntExtra("temperature", 0));
				temperature = Float.parseFloat(temp);
				temperature = temperature / 10.0f; // tenths of a degree Celsius
				float[] temperatures = {0.0f, temperature, temperature * 1.8f + 32.0f};
				String[] tempUnitText = {"", "\u00b0C", "\u00b0F"};
				tempText = String.format("%.1f", temperatures[tempUnit]);
				tempText = tempPrefix + tempText + tempUnitText[tempUnit] + tempSuffix;
			}
			// The second redraw happens only if the level or the temperature changed.
			if (lastBatteryLevel != batteryLevel) {
				lastBatteryLevel = batteryLevel;
				changed = true;
			}
			if (lastTemperature != temperature) {
				lastTemperature = temperature;
			} else if (!changed) {
				return;
			}
			refreshText();
		}
	};

	void registerBatteryReceiver(Context context) {
		context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	void registerLocationReceiver(Context context) {
		context.getApplicationContext().registerReceiver(locationReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
	}

	void registerWifiReceiver(Context context) {
		context.getApplicationContext().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	void registerScreenReceivers(Context context) {
		// Two registrations of one receiver. The single unregisterReceiver in onDestroy removes
		// both.
		context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	// register time receiver
	void registerTimeReceivers(Context context) {
		// Each action gets its own IntentFilter registration of the same receiver, and the one
		// unregister in onDestroy removes them all.
		context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
		context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
		context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT)); // unlocked
		context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
	}

    public int nextRainbowColor() {
    	// rainbow palette from red through yellow, green, blue and violet back to red
    	int rainbowColor[] = {
    			Color.argb(alpha, 255, 0, 0), Color.argb(alpha, 254, 32, 0), Color.argb(alpha, 253, 64, 0),
    			Color.argb(alpha, 252, 96, 0), Color.argb(alpha, 250, 128, 0), Color.argb(alpha, 250, 160, 0),
    			Color.argb(alpha, 250, 192, 0), Color.argb(alpha, 253, 224, 0), Color.argb(alpha, 255, 255, 0),
    			Color.argb(alpha, 192, 255, 0), Color.argb(alpha, 128, 255, 0), Color.argb(alpha, 64, 255, 0),
    			Color.argb(alpha, 0, 255, 0), Color.argb(alpha, 0, 192, 64), Color.argb(alpha, 0, 128, 128),
    			Color.argb(alpha, 0, 64, 192), Color.argb(alpha, 0, 0, 255), Color.argb(alpha, 19, 0, 224),
    			Color.argb(alpha, 38, 0, 193), Color.argb(alpha, 57, 0, 162), Color.argb(alpha, 75, 0, 130),
    			Color.argb(alpha, 120, 0, 162), Color.argb(alpha, 165, 0, 193), Color.argb(alpha, 210, 0, 224),
    			Color.argb(alpha, 255, 0, 255), Color.argb(alpha, 255, 0, 192), Color.argb(alpha, 255, 0, 128),
    			Color.argb(alpha, 255, 0, 64) };

        // The index advances before the lookup, so from 0 the first call returns entry 1, and
        // entry 0 comes after entry 27.
        rainbowIndex = (rainbowIndex + 1) % 28;
	
        return rainbowColor[rainbowIndex];        		
    }

	public void loadOutline() {
	    outlineOn = prefs.getBoolean("key_showtime_outline_on2", true);
		applyOutline();
	}

	/**
	 * Without the icon option, the notification is removed first. It is posted when showOn and
	 * iconOn are both true, or whenever switchOn is true, because && binds tighter than ||. With
	 * switchOn on and iconOn off, it is removed and then posted again.
	 */
	public void updateForeground() {
    	if(!iconOn) stopForeground(true);
		if(showOn && iconOn || switchOn) {
			if (Build.VERSION.SDK_INT >= 34) {
				startForeground(10, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE); // Android 14~
			} else {
				startForeground(10, buildNotification());
			}
		}
	}

	WindowManager windowManager;

	public void createTextView() {
		// Creates the view once; later calls keep the existing view.
		if(textView == null) textView = new ShowTimeTextView(this);
	}

	// attach text view to window manager
    public void attachTextView() {
		// Params built here use whatever settings are loaded at this moment. onCreate calls this
		// before loadAllSettings and rebuilds them later through updateLayoutParams.
		if(layoutParams == null) layoutParams = buildLayoutParams();

        if(textView != null) {
            try {
                // Touches reach the view only in drag mode, where the params lack
                // FLAG_NOT_TOUCHABLE. On release, the position is turned into screen ratios and
                // saved.
                textView.setOnTouchListener(new View.OnTouchListener() {
					private int initialX;
					private int initialY;
					private float initialTouchX;
					private float initialTouchY;
					    					    
					@Override
					public boolean onTouch(View v, MotionEvent event) {
					    switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
                        	initialX = layoutParams.x;
			            	initialY = layoutParams.y;
					        initialTouchX = event.getRawX();
					        initialTouchY = event.getRawY();
			            	return true;
					    }
					    case MotionEvent.ACTION_UP: {
				    		// Recalculate relX and relY.
		                    computeDragRatio();

							savePosition();

					    	return true;
					    }
					    case MotionEvent.ACTION_MOVE:
                        	// The new position is the params at touch-down plus the raw finger
                        	// travel. For example, params x 20, touch-down at raw x 100 and a move
                        	// to 160 give 20 + 60 = 80.
                        	layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
	                    	layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
	                    	windowManager.updateViewLayout(textView, layoutParams);
                        	dragX = layoutParams.x;
                        	dragY = layoutParams.y;
			            	return true;
					    }
					    return false;
					}
                }); 

		        // Any failure to add the view is ignored, for example adding a view that is
		        // already attached.
		        windowManager.addView(textView, layoutParams);
		    } catch(Exception ex) {
		    	// ignore
		    }
        }
	}

	/**
	 * commit writes synchronously. The listener has no branch for these keys, but it still ends
	 * with updateLayoutParams and refreshText.
	 */
	public void savePosition() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("savedLayoutParamsforDragX2", dragX);
		edit.putInt("savedLayoutParamsforDragY2", dragY);
		edit.commit();
	}

	// detach text view from window manager
	public void detachTextView() {
        // textView is set to null only after a successful remove, so a failed remove keeps the
        // reference.
        if(textView != null) {
            try {
                windowManager.removeView(textView);
				textView = null;
            } catch(Exception ex) {
                // has already been removed
            }
        }
	}

	public void loadNetwork() {
	    networkOn = prefs.getBoolean("key_showtime_network_on2", false);
        networkPrefix = prefs.getString("key_pre_network2", "(");
        networkSuffix = prefs.getString("key_post_network2", ")");
	}

	boolean lineBreak4On;

	/**
	 * Creates and adds rootView if it is missing, then adds the layout listener. The listener is
	 * added even when rootView already existed.
	 */
	void attachOverlay() {
		if(rootView == null) {
        	rootView = new View(this);
        	addOverlayView();
        }
        if(rootView != null) {
    		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
	}

	// remove referenced object from overlay
	void detachOverlay() {
        // Removes the listener, the window and the reference, so the next attachOverlay builds a
        // new overlay.
        if(rootView != null) {
        	rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        	removeOverlayView();
        	rootView = null;
        }
	}

	/**
	 * Returns the window gravity for gravityIndex from the same 3x3 table as applyGravity.
	 */
	public int gravityFor(int index) {
		int gravities[] = { Gravity.LEFT | Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
				Gravity.LEFT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM };
		return gravities[gravityIndex];
	}

	// retrieve wifi information and return as single string
    public String wifiText(boolean name, boolean strength) {
    	// Looks for the SSID in up to three steps: WifiManager connection info, then the active
    	// network's extra info, then the connection info again, but only with fine location
    	// granted and a completed supplicant state. Any exception in this part returns an empty
    	// string.
    	String ssidText;
    	int level;
    	WifiInfo wifiInfo;
        try {
        	if (wifiManager == null)
				wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			if(wifiManager == null) return "";
			
    	    wifiInfo = wifiManager.getConnectionInfo();
			String ssid = null;
			if (wifiInfo != null)
				ssid = wifiInfo.getSSID();

			// ssid is missing or unknown: use the active network's extra info
			if(ssid == null || ssid.equals("<unknown ssid>")) {
				ConnectivityManager cm = (ConnectivityManager)
						getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if(networkInfo != null && networkInfo.isConnected()) {
					ssid = networkInfo.getExtraInfo();
				}
			}

			// check location permission
			if((ssid == null || ssid.equals("<unknown ssid>") || ssid.equals(""))
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED){
				// retrieve WiFi information
				wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
				if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
					ssid = wifiInfo.getSSID();
				}
			}					

			// A missing or unknown SSID becomes <unknown>. Quotes are then removed, and names over
			// 14 characters are cut to 14 plus one marker character.
			if(ssid == null || ssid.equals("<unknown ssid>")) ssid = "<unknown>"; else lastSsid = ssid;
			ssidText = ssid.replace("\"", "");
			level = 0;
			if(ssidText.length() > 14) 
				ssidText = ssidText.substring(0, 14) + "\u2025"; // max 14 chars
		} catch(Exception ex) { 
			return "";
		}

    	try {
			// 101 levels map the RSSI onto 0 to 100 percent. If this throws, level stays 0.
			level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101); // 0~100 == 0%~100%
    	} catch(Exception ex) {
    		/* signal level not available */
    	}
    	
		// name and strength
		if(name && strength) {
			if(ssidText == null || ssidText.equals("")) ssidText = "WiFi";
			return ssidText + ":" + level + "%";
        } else if(name) { // name only
			if(ssidText == null || ssidText.equals("")) ssidText = "WiFi";
			return ssidText;
		} else if(strength) { // strength only
			return ":" + level + "%";
    	}

		return "";
    }
	
	// pause or resume the refresh timer depending on what is shown
	public void updateTimerState() {
		// The interval is updated first. showOn is re-read from preferences because shake toggling
		// and widgets change it through the stored key.
		updateTickerInterval();
		showOn = prefs.getBoolean("key_showtime_on2", false);
        // The timer runs only when the text is shown, fullscreen is at full height, or app-list
        // mode is on, and at least one item changes faster than once a minute. Otherwise it
        // pauses, and TIME_TICK covers minute changes.
        if((showOn || fullscreenOn && isFullHeight) || appListOn) {
    		if(appListOn || rainbowOn || showSecond || timerOn || burnOn || memoryOn || fpsOn) {
    			if(refreshTimer != null) refreshTimer.resume();
    			return;
    		}
        }
		if(refreshTimer != null) refreshTimer.pause();
	}

	public void refreshText() {
		if(textView==null) return;

		// The text is hidden unless it is shown directly, in fullscreen mode at full height, or in
		// app-list mode while the foreground app is allowed.
		if(!showOn && (!fullscreenOn || !isFullHeight) && (!appListOn || !isForegroundAppAllowed())) {
			textView.setVisibility(View.INVISIBLE);
			return;
		}
		textView.setVisibility(View.VISIBLE);
		displayText.setLength(0);

		// items are appended in the order chosen by the user
		for (int i = 0; i <= 15; i++) {
			// key_order_item2 + i holds the item code for slot i, default i. Codes 1, 3, 7, 9 and
			// 11 are line breaks that reach the newline below through break; every other case
			// skips it with continue.
			switch (prefs.getInt("key_order_item2" + i, i)) {
			case 0: // date
				// dateOption 0 hides the date. The shared now is advanced only by the time item,
				// so a date placed before the time shows the instant from the previous refresh.
				if(dateOption > 0) {
					String dateTime;
					if(!isKorean && !isJapanese && !isChinese && dateOption <= 3) {
						dateTime = dateFormat.format(now);
					} else {
						dateTime = dateFormatter.format(now);
					}
					displayText.append(datePrefix + dateTime + dateSuffix);
					displayText.append(' ');
				}
				continue;
			case 1:
				if(lineBreak1On) break;
				continue;
			case 2: // time
				// Counters advance once per refresh that contains the time item. They pace rainbow
				// steps and FPS sampling.
				if(precision > 0) {
					frameCounter = (frameCounter + 1) % 25;
					fpsCounter = (fpsCounter + 1) % 100;
				}
				// The displayed instant is system time plus half-second steps, half-hour steps
				// and, when sync is on, the sync offset. For example, adjustSecond 4 and
				// adjustHour -2 add 2000 - 3600000 ms.
				if(syncOn) {
					now.setTime(System.currentTimeMillis() + adjustSecond * 500 + adjustHour * 1800000 + syncOffsetMillis);
				} else {
					now.setTime(System.currentTimeMillis() + adjustSecond * 500 + adjustHour * 1800000);
				}
				if(!showTime && !showSecond) continue;
				// SimpleDateFormat prints "S" as the whole millisecond count, so the fraction is
				// cut to the precision's digits first: "S" shows tenths, "SS" hundredths.
				long fraction = now.getTime() % 1000;
				// For example, with 987 ms, precision 1 keeps 9 (tenths) and precision 2 keeps 98.
				// Precisions 3 and 0 divide by 1 and keep 987.
				timeText = timeFormatter.format(new Date(now.getTime() - fraction + fraction / (precision == 1 ? 100 : precision == 2 ? 10 : 1)));
				try {
					// For Japanese output, AM and PM are replaced by the escaped strings below.
					if(isJapanese && timeText.contains("AM")) {
						timeText = timeText.replace("AM", "\u5348\u524d");
					}
					if(isJapanese && timeText.contains("PM")) {
						timeText = timeText.replace("PM", "\u5348\u5f8c");
					}
				} catch(Exception ex) { }
				displayText.append(timePrefix + timeText + timeSuffix + ' ');
				continue;
			case 3:
				if(lineBreak2On) break;
				continue;
			case 4: // battery
				if(showBattery) {
					displayText.append(batteryText + ' ');
				}
				continue;
			case 5: // temperature
				if(tempUnit > 0) {
					displayText.append(tempText + ' ');
				}
				continue;
			case 6: // plug
				if(plugOn) {
					if(plugState != null && !plugState.equals("")) {
						displayText.append(plugPrefix + plugState + plugSuffix + ' ');
					}
				}
				continue;
			case 7:
				if(lineBreak3On) break;
				continue;
			case 8: // network
				if(networkOn) {
					try {
						String type = networkType();
						// With WiFi and the SSID option on, the type word is left out, so the
						// prefix is followed directly by the wifiText result. An empty type adds
						// neither prefix nor suffix.
						if(type != null && type.length() > 0) {
							if(type.equals("WiFi") && ssidOn) {
								displayText.append(networkPrefix);
							} else {
								displayText.append(networkPrefix + type);
							}
						}
						if(type != null && type.equals("WiFi")) {
							displayText.append(wifiText(ssidOn, strengthOn));
						}
						if(type != null && !type.isEmpty()) {
							displayText.append(networkSuffix + " ");
						}
					} catch(Exception ex) { }
				}
				continue;
			case 9:
				if(lineBreak4On) break;
				continue;
			case 10: // memo
				if(memoOn) {
					displayText.append(memoPrefix + memoText + memoSuffix + ' ');
				}
				continue;
			case 11:
				if(lineBreak5On) break;
				continue;
			case 12: // timer
				if(timerOn) {
					long currentMillis = System.currentTimeMillis();
					// Remaining whole seconds split into HH:MM:SS; for example, 3725 gives
					// 01:02:05.
					int remaining = (int) ((ShowTimeConfigActivity2.timerEndMillis - currentMillis) / 1000L);
					if(remaining > 0) {
						timerText = timerPrefix + String.format("%02d", remaining / 3600) + ":"
								+ String.format("%02d", remaining % 3600 / 60) + ":"
								+ String.format("%02d", remaining % 60) + timerSuffix;
						displayText.append(timerText + ' ');
						continue;
					}
					// When time runs out without repeat, the option is turned off in the field and
					// in preferences, and that write reaches loadTimer through the listener. With
					// repeat, loadTimer sets a new end and the new countdown shows at once. In
					// both cases the toast and the optional sound follow.
					if(!prefs.getBoolean("key_timer_repeat2", false)) {
						timerOn = false;
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("key_timer_on2", false);
						if(ShowTimeConfigActivity2.timerCheckBox != null) {
							ShowTimeConfigActivity2.timerCheckBox.setChecked(false);
						}
						editor.commit();
					} else {
						// restart the timer
						loadTimer();
						long restartMillis = System.currentTimeMillis();
						int remaining2 = (int) ((ShowTimeConfigActivity2.timerEndMillis - restartMillis) / 1000L);
						timerText = timerPrefix + String.format("%02d", remaining2 / 3600) + ":"
								+ String.format("%02d", remaining2 % 3600 / 60) + ":"
								+ String.format("%02d", remaining2 % 60) + timerSuffix;
						displayText.append(timerText + " ");
					}
					Toast.makeText(getApplicationContext(),
							getApplicationContext().getResources().getString(R.string.str_timer_over), Toast.LENGTH_LONG).show();
					if(prefs.getBoolean("key_timer_sound_on2", false)) {
						// The stored sound URI is tried first. If no Ringtone comes back or
						// playing throws, the default ringtone plays through a MediaPlayer that
						// releases itself when it completes.
						String sound = prefs.getString("key_timer_sound2", "content://settings/system/notification_sound");
						boolean played = false;
						try {
							Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(sound.toString()));
							if(ringtone != null) {
								ringtone.play();
								played = true;
							}
						} catch(Exception ex) { }
						if(!played) {
							// fall back to the default ringtone
							try {
								MediaPlayer player = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
								player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mp.release();
									}
								});
								player.start();
							} catch(Exception ex) { }
						}
					}
				}
				continue;
			case 13: // memory
				if(memoryOn) {
					displayText.append(memoryPrefix + memoryText() + memorySuffix + ' ');
				}
				continue;
			case 14: // volume
				if(volumeOn) {
					displayText.append(volumePrefix + currentVolume() + volumeSuffix + ' ');
				}
				continue;
			case 15: // fps
				if(fpsOn) {
					displayText.append(fpsPrefix + fpsText() + fpsSuffix + ' ');
				}
				continue;
			default:
				continue;
			}
			displayText.append('\n');
		}

		// frameCounter is 0 on every refresh at precision 0 and on every 25th refresh otherwise,
		// so the color steps at that rate.
		if(rainbowOn && frameCounter == 0) {
			textView.setTextColor(nextRainbowColor());
		}
		// Burn-in repositioning runs on every refresh; updatePosition picks a new shift only on a
		// new interval second.
		if(burnOn) {
			updatePosition(gravityIndex, false);
			applyGravity(gravityIndex);
		}
		// Auto sync fires when the 12-hour second of day is a multiple of the interval, once per
		// second value. For example, an interval of 3600 would sync on each full hour.
		if(autoSyncOn && syncOn) {
			Calendar cal = Calendar.getInstance();
			int second = cal.get(Calendar.HOUR) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
			if(second % autoSyncInterval == 0 && lastSyncSecond != second) {
				syncTime(this);
				lastSyncSecond = second;
			}
		}

        // The width is set before the text, so the view is sized for the new content.
        updateTextWidth();
        textView.setText(displayText); // new text
    }

	public void updateTextWidth() {
		// Empty text hides the view.
		if(displayText==null || displayText.length()==0) {
			if(textView!=null) textView.setVisibility(View.INVISIBLE);
			return;
		}

		if(textView==null) return;
		textView.setVisibility(View.VISIBLE); // show text box if has text only

		try {
			// widen the view to the longest line
			String[] multiLine = displayText.toString().split("\n");
	        // The width is the widest line measured with the view's paint, plus the outline on
	        // both sides. Lines of 300 and 420 px with outline 5 give 420 + 10 = 430.
	        float textWidth = textView.getPaint().measureText(multiLine[0]);
	
			for (int i = 1; i < multiLine.length; i++) {
				float width = textView.getPaint().measureText(multiLine[i]);
				if(width > textWidth)
					textWidth = width;
			}
			if(textWidth > 0)
	            	textView.setWidth(outlineSize * 2 + (int) textWidth);
			
		} catch(Exception ex) { /* ignore */ }
	}

	public void loadLineBreak2() {
		lineBreak2On = prefs.getBoolean("key_showtime_line_break2_on2", false);
	}

	public void loadLineBreak3() {
		lineBreak3On = prefs.getBoolean("key_showtime_line_break3_on2", false);
	}

	public void loadLineBreak4() {
		lineBreak4On = prefs.getBoolean("key_showtime_line_break4_on2", false);
	}

	public void loadLineBreak5() {
		lineBreak5On = prefs.getBoolean("key_showtime_line_break5_on2", false);
	}

	public void loadMemo() {
		// The default memo text comes from a string resource.
		memoText = prefs.getString("key_showtime_memo2", 
				getResources().getString(R.string.str_memo));
	}

	// retrieve memo options and save to current
	public void loadMemoSettings() {
	    memoOn = prefs.getBoolean("key_showtime_memo_on2", false);
        memoPrefix = prefs.getString("key_pre_memo2", "");
        memoSuffix = prefs.getString("key_post_memo2", "");
	}

	public void loadMemory() {
	    memoryOn = prefs.getBoolean("key_showtime_memory_on2", false);
        // With the defaults the item reads, for example, (RAM:3072MB).
        memoryPrefix = prefs.getString("key_pre_memory2", "(RAM:");
        memorySuffix = prefs.getString("key_post_memory2", "MB)");
	}
}
