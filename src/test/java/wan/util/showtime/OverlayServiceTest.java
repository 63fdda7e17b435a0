/*
 * Robolectric tests for the overlay service's lifecycle: starting from the panel 1 screen, the
 * foreground notification channel, the seconds tick and its stop on screen-off, colour
 * propagation, and the frame counter. Tests start services through the base class, advance the
 * main looper to run posted work, and compare text or fields before and after. Where the shown
 * second must change, the test also sleeps real time, since idling moves only the looper's clock.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

public class OverlayServiceTest extends ShowTimeTestBase {

	@Test
	public void launchingThePanel1ScreenStartsTheOverlayShowingTheTime() {
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		Robolectric.buildActivity(ShowTimeConfigActivity.class).setup();
		// Building the screen with the switch on starts the service; the test then starts one
		// itself to inspect it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ShowTimeService.class.getName(), started.getComponent().getClassName());

		ShowTimeService service = start(ShowTimeService.class);
		// The static flag reads true once the service is running.
		assertTrue(ShowTimeService.isRunning);
		assertEquals(View.VISIBLE, service.textView.getVisibility());
		assertTrue(service.textView.getText().toString(), showsNow(service.textView.getText(), "h:mm:ss aa"));
	}

	@Test
	public void foregroundNotificationPostsOnTheAppChannel() {
		// With the icon item on, the service runs in the foreground, and its notification must
		// name the channel the application registers.
		prefs.edit().putBoolean("key_showtime_on", true).putBoolean("key_showtime_icon_on", true).commit();
		ShowTimeService service = start(ShowTimeService.class);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(ShowTimeApplication.channelId, notification.getChannelId());
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		assertTrue(manager.getNotificationChannel(ShowTimeApplication.channelId) != null);
	}

	@Test
	public void secondsTickWhileOnAndStopWhileTheScreenIsOff() {
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		ShowTimeService service = start(ShowTimeService.class);
		String first = service.textView.getText().toString();
		// One second of looper time lets a tick run. The real sleep then moves the wall clock into
		// a new second, so the next tick shows a different time.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		sleepToNextSecond();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNotEquals(first, service.textView.getText().toString());

		// After screen-off, a new wall-clock second plus three seconds of looper time leave the
		// text unchanged, so ticking has stopped.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		String off = service.textView.getText().toString();
		sleepToNextSecond();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(off, service.textView.getText().toString());
	}

	@Test
	public void outlineColourPickedOnTheScreenReachesTheOverlay() {
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeService service = start(ShowTimeService.class);
		ShowTimeColorPickerPreference outline = (ShowTimeColorPickerPreference) screen.findPreference("key_showtime_text_color_outline");
		// Opaque blue is picked, but the overlay's alpha comes from transparency: 255 × 0.9 =
		// 229.5, kept as 229.
		SettingsFlowTest.pickColour(outline, 255, 0, 0, 255, android.content.DialogInterface.BUTTON_POSITIVE);
		// alpha follows the transparency setting, 10 % by default
		assertEquals(Color.argb(229, 0, 0, 255), service.textView.strokeColor);
	}

	@Test
	public void theFrameCounterStopsWithItsService() {
		// unpaused, Robolectric runs each reposted frame at once and idle never ends
		ShadowChoreographer.setPaused(true);
		prefs.edit().putBoolean("key_showtime_fps_on", true).putBoolean("key_showtime_fps_on2", true).commit();
		ShowTimeService service = start(ShowTimeService.class);
		ShowTimeService2 service2 = start(ShowTimeService2.class);
		// -1 marks "not counted since"; a frame callback has to overwrite it with a positive
		// value.
		service.fps = service2.fps = -1;
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(service.fps > 0 && service2.fps > 0);

		// Index 1 is removed first so that index 0 still names the first service.
		services.remove(1).destroy();
		services.remove(0).destroy();
		service.fps = service2.fps = -1;
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Both fields still read -1, so neither service's frame callback ran after it was
		// destroyed.
		assertEquals(-1, service.fps);
		assertEquals(-1, service2.fps);
	}

	/**
	 * Sleeps to 50 ms past the next wall-clock second. For example, at 930 ms past a second it
	 * sleeps 1000 − 930 + 50 = 120 ms.
	 */
	static void sleepToNextSecond() {
		try {
			Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 50);
		} catch (InterruptedException e) {
			// Rethrown unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
