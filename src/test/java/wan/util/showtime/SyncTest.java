/*
 * Drives the time-sync switch of the settings screens against a server address stored in
 * preferences, then waits for the outcome to appear in that switch's summary. Tests cover a
 * successful sync on panel 1 (summary, toast, stored offset and the service's state), a failure
 * against an address with no server, and panel 2 keeping its result apart from panel 1's.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Needs the local NTP server on 127.0.0.1 that .ci/run and the README start. */
public class SyncTest extends ShowTimeTestBase {

	/** Runs the main looper until the summary is set, the way the sync result arrives. */
	static String awaitSummary(Preference preference) throws InterruptedException {
		// Up to 160 rounds of 50 ms, about 8 s; each round idles the main looper because the
		// result is delivered there, and a null or empty summary counts as not yet set.
		for (int i = 0; i < 160 && (preference.getSummary() == null || preference.getSummary().length() == 0); i++) {
			Thread.sleep(50);
			idle();
		}
		// On timeout a null summary comes back as the string "null", so the caller's assertion
		// fails with that text.
		return String.valueOf(preference.getSummary());
	}

	@Test
	public void turningSyncOnShowsAndStoresTheServerTime() throws Exception {
		prefs.edit().putBoolean("key_showtime_on", true).putString("key_sync_server", "4")
				.putString("key_sync_server_url", "127.0.0.1").commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeService service = start(ShowTimeService.class);
		SettingsFlowTest.tick(screen, "key_showtime_sync_on", true);

		String summary = awaitSummary(screen.findPreference("key_showtime_sync_on"));
		assertTrue(summary, summary.contains("127.0.0.1") && summary.contains(app.getString(R.string.str_showtime_synchronization)));
		assertTrue(latestToast().startsWith(app.getString(R.string.str_showtime_synchronization) + ":"));
		// The default 99999 makes a missing key fail the bound below; the server runs on the same
		// machine, so the offset should sit within 1.5 s.
		long offset = prefs.getLong("key_showtime_sync_sec", 99999);
		assertTrue("offset " + offset, Math.abs(offset) <= 1500);
		assertTrue(service.syncOn);
		// The stored offset and the service's static offset must agree.
		assertEquals(offset, ShowTimeService.syncOffsetMillis);
	}

	static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aServerThatDoesNotAnswerShowsTheConnectionFailure() throws Exception {
		// The test expects nothing to answer on this loopback address, so the sync must report a
		// connection failure.
		prefs.edit().putString("key_sync_server", "4").putString("key_sync_server_url", "127.0.0.2").commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		SettingsFlowTest.tick(screen, "key_showtime_sync_on", true);
		String summary = awaitSummary(screen.findPreference("key_showtime_sync_on"));
		assertTrue(summary, summary.contains(app.getString(R.string.str_showtime_connction_fail)));
	}

	@Test
	public void panel2ShowsItsSyncResultInItsOwnSummary() throws Exception {
		prefs.edit().putString("key_sync_server2", "4").putString("key_sync_server_url2", "127.0.0.1").commit();
		ShowTimeConfigActivity screen1 = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeConfigActivity2 screen2 = Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup().get();
		SettingsFlowTest.tick(screen2, "key_showtime_sync_on2", true);
		String summary = awaitSummary(screen2.findPreference("key_showtime_sync_on2"));
		assertTrue(summary, summary.contains(app.getString(R.string.str_showtime_synchronization)));
		// Panel 1's summary must not name the server, showing panel 2's result landed only in its
		// own summary.
		assertFalse(String.valueOf(screen1.findPreference("key_showtime_sync_on").getSummary()).contains("127.0.0.1"));
	}
}
