/*
 * Robolectric tests for four features: the per-app overlay rule, the usage-access gate, the
 * network-type display and the boot receiver. Two helpers stage fake launcher apps and usage
 * records in Robolectric's package and usage-stats shadows. The tests then drive the real
 * activities, services and receiver, and read back the shared preferences and the overlay's text
 * view. Each test writes its preferences before building a screen or starting a service. It then
 * steps the main looper so posted work and broadcasts have run before it asserts.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

public class NetworkAndAppsTest extends ShowTimeTestBase {

	/**
	 * Registers a fake app under the launcher intent so the app list finds it. The activity name
	 * is the package plus ".Main", and the label is a non-localised string, so no resources are
	 * needed.
	 */
	void installLauncherApp(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	/**
	 * Records one daily usage entry for the package: last used at the given time, first seen a
	 * second earlier. The test below relies on the later of two such times marking the foreground
	 * app.
	 */
	void useApp(String packageName, long time) {
		shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
				ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
						.setFirstTimeStamp(time - 1000).setLastTimeStamp(time).setLastTimeUsed(time).build());
	}

	@Test
	public void appListTicksPerAppFlagsAndTheOverlayFollowsTheForegroundApp() {
		installLauncherApp("com.example.alpha", "Alpha");
		installLauncherApp("com.example.beta", "Beta");
		ShowTimeAppListActivity list = Robolectric.buildActivity(ShowTimeAppListActivity.class).setup().get();
		ListView view = list.getListView();
		// The row position is also passed as the row id when clicking. A result of -1 would mean
		// the app was not listed.
		int alpha = list.packageNames.indexOf("com.example.alpha");
		assertTrue(alpha >= 0 && list.packageNames.contains("com.example.beta"));
		// Each click flips the package's own preference: on, off, then on again. Alpha ends
		// ticked, and beta, never clicked, stays unticked.
		view.performItemClick(null, alpha, alpha);
		assertTrue(prefs.getBoolean("com.example.alpha", false));
		view.performItemClick(null, alpha, alpha);
		assertFalse(prefs.getBoolean("com.example.alpha", true));
		view.performItemClick(null, alpha, alpha);

		// App-list mode is on and the main switch off, so any visibility below comes from the
		// foreground-app rule.
		prefs.edit().putBoolean("key_showtime_app_list_on", true).putBoolean("key_showtime_on", false).commit();
		long now = System.currentTimeMillis();
		// Alpha, used 2 s ago, is the latest app and is ticked, so the overlay starts visible.
		useApp("com.example.alpha", now - 2000);
		ShowTimeService service = start(ShowTimeService.class);
		assertEquals(View.VISIBLE, service.textView.getVisibility());
		// Beta, used 1 s ago, becomes the latest app. Idling one second lets the service's posted
		// work run and hide the overlay, since beta is unticked.
		useApp("com.example.beta", now - 1000);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.INVISIBLE, service.textView.getVisibility());
	}

	@Test
	public void appListModeAsksForUsageAccessFirst() {
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		CheckBoxPreference mode = (CheckBoxPreference) screen.findPreference("key_showtime_app_list_on");
		// Without the usage-access flag the change is refused, and the usage-access settings
		// screen opens instead.
		assertFalse(screen.onPreferenceChange(mode, true));
		assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

		// With the flag set, the same change is accepted and the app list screen opens.
		prefs.edit().putBoolean("key_showtime_usage_access", true).commit();
		assertTrue(screen.onPreferenceChange(mode, true));
		assertEquals(ShowTimeAppListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wifiChangeStartsThePopupAndRefreshesTheNetworkItem() {
		// The main and network items are both on. The active network starts as mobile LTE, so the
		// overlay text carries "(LTE)".
		prefs.edit().putBoolean("key_showtime_on", true).putBoolean("key_showtime_network_on", true).commit();
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		ShowTimeService service = start(ShowTimeService.class);
		assertTrue(service.textView.getText().toString().contains("(LTE)"));
		// Cleared so that the popup check below sees only activities started after the Wi-Fi
		// broadcast.
		shadowOf(app).clearNextStartedActivities();

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// After the Wi-Fi state broadcast and an idle, the overlay shows "(WiFi)" for the new
		// active network.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle();
		assertTrue(service.textView.getText().toString(), service.textView.getText().toString().contains("(WiFi)"));
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowTimePopupActivity.class.getName(), popup.getComponent().getClassName());
		// The popup is started from the application context, which Android permits only with
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Built on its own from the same intent, the popup activity is already finishing after
		// create.
		assertTrue(Robolectric.buildActivity(ShowTimePopupActivity.class, popup).create().get().isFinishing());
	}

	@Test
	public void bootStartsBothServicesOnlyWithOverlayPermission() {
		// Only panel 1's switch is on.
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		new ShowTimeRestartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The receiver starts both services, panel 1's first. Panel 2's overlay stays invisible
		// because its own switch is off.
		assertEquals(ShowTimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ShowTimeService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, start(ShowTimeService.class).textView.getVisibility());
		assertEquals(View.INVISIBLE, start(ShowTimeService2.class).textView.getVisibility());

		// With the overlay permission denied, a boot starts no service and shows the permission
		// toast instead.
		org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(false);
		new ShowTimeRestartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(null, shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.str_overlay_permission), ShadowToast.getTextOfLatestToast());
	}
}
