/*
 * Robolectric tests for the overlay's items and the screens that set them: the memo editor,
 * reordering on the drag list, the shake switch, the quit key, back-press handling and time
 * precision. Each test seeds the shared preferences, builds the screens and starts the services it
 * needs. It acts through views, activity results or sensor events, then checks both the stored
 * preferences and the overlay's text. The precision test runs with the app package instrumented,
 * so the services see Robolectric's settable clock.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class OverlayItemsTest extends ShowTimeTestBase {

	@Test
	public void memoEditorTextShowsOnTheOverlay() {
		prefs.edit().putBoolean("key_showtime_on", true).putBoolean("key_showtime_memo_on", true).commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeService service = start(ShowTimeService.class);
		// Clicking the memo preference launches the editor for a result. The test hands that
		// request to a separately built editor and feeds the editor's result back to the screen
		// itself.
		screen.onPreferenceClick(screen.findPreference("key_showtime_memo"));
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;

		Activity editor = Robolectric.buildActivity(ShowTimeMemoActivity.class, request).setup().get();
		((EditText) editor.findViewById(R.id.editText)).setText("Tea at four");
		editor.findViewById(R.id.buttonOK).performClick();
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		idle();
		// The returned text lands in the preference summary and, after idling, on the running
		// overlay.
		assertEquals("Tea at four", screen.findPreference("key_showtime_memo").getSummary());
		assertTrue(service.textView.getText().toString().contains("Tea at four"));
	}

	@Test
	public void reorderAndTogglesOnTheDragListDriveTheOverlay() {
		// The date item is on with a matching previous value; date_prev is what turning the toggle
		// back on restores below.
		prefs.edit().putBoolean("key_showtime_on", true).putString("key_showtime_date_on", "18")
				.putString("key_showtime_date_prev", "18").commit();
		ShowTimeDragListActivity list = Robolectric.buildActivity(ShowTimeDragListActivity.class).setup().get();
		ShowTimeService service = start(ShowTimeService.class);
		// In the default order the date is the first item, so the text starts with today's
		// month/day and a space.
		String date = new SimpleDateFormat("M/d").format(new Date());
		String text = service.textView.getText().toString();
		assertTrue(text, text.startsWith(date + " "));

		// the date row dragged by its left edge onto row 2: the map becomes 1, 2, 0
		ShowTimeDragListView rows = (ShowTimeDragListView) list.getListView();
		// One eighth of the width keeps the touch on the row's left edge. Moving from row 0's
		// centre to row 2's centre drops the date row at position 2.
		float x = rows.getWidth() / 8f, from = centre(rows, 0), to = centre(rows, 2);
		rows.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, from, 0));
		rows.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, to, 0));
		rows.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, to, 0));
		// Each key_order_itemN holds the item now at position N. So 1, 2, 0 puts item 0, the date,
		// at position 2.
		assertEquals(1, prefs.getInt("key_order_item0", -1));
		assertEquals(2, prefs.getInt("key_order_item1", -1));
		assertEquals(0, prefs.getInt("key_order_item2", -1));

		// Row 2 now shows the date item, so its toggle starts checked.
		View row = list.getListAdapter().getView(2, null, list.getListView());
		ToggleButton toggle = (ToggleButton) row.findViewById(R.id.ToggleButton01);
		assertTrue(toggle.isChecked());
		// Turning it off stores "0"; turning it on again restores "18" from date_prev.
		toggle.performClick();
		assertEquals("0", prefs.getString("key_showtime_date_on", ""));
		toggle.performClick();
		assertEquals("18", prefs.getString("key_showtime_date_on", ""));
		text = service.textView.getText().toString();
		// The date now comes after the time's first colon, matching its new place in the order.
		assertTrue(text, text.indexOf(date) > text.indexOf(':'));
	}

	/**
	 * Returns a visible child's vertical midpoint. The index counts on-screen children, which
	 * match list positions only while the list is scrolled to the top.
	 */
	static float centre(android.widget.ListView rows, int row) {
		View child = rows.getChildAt(row);
		return (child.getTop() + child.getBottom()) / 2f;
	}

	@Test
	public void aShakeTogglesTheMainSwitchOnceWithinItsPause() {
		// Shake is on and the main switch is left off; the first strong reading turns the main
		// switch on.
		prefs.edit().putBoolean("key_showtime_shake_on", true).commit();
		ShowTimeService service = start(ShowTimeService.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 15, 15, 15 }).build());
		idle();
		assertTrue(prefs.getBoolean("key_showtime_on", false));
		assertEquals(View.VISIBLE, service.textView.getVisibility());
		// A second reading right after, inside the pause, leaves the switch on rather than
		// flipping it back.
		service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 0 }).build());
		assertTrue(prefs.getBoolean("key_showtime_on", false));
	}

	@Test
	public void quitKeyMatchesTheDeviceIdDigitByDigit() {
		ShowTimeQuitActivity2 quit = Robolectric.buildActivity(ShowTimeQuitActivity2.class).setup().get();
		// Two eight-digit pairs are checked: the first is accepted, the second rejected. A
		// seven-digit key against eight digits is rejected.
		assertTrue(quit.isValidKey("12345678", "12466878"));
		assertFalse(quit.isValidKey("12345678", "12445678"));
		assertFalse(quit.isValidKey("1234567", "12466878"));
	}

	@Test
	public void backClosesTheScreenOnlyOnASecondPress() {
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		// The first back press only shows the press-back-again toast and keeps the screen open.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		assertEquals(app.getString(R.string.str_press_back_to_close), ShadowToast.getTextOfLatestToast());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	/** The services read Robolectric's clock, set to 94 ms past a second; drawing frames leaves it there. */
	@Test
	@Config(instrumentedPackages = "wan.util.showtime")
	public void timePrecisionShowsTenthsHundredthsAndMilliseconds() {
		prefs.edit().putBoolean("key_showtime_on", true).putBoolean("key_showtime_on2", true).commit();
		// Index 0 is panel 1's overlay and index 1 is panel 2's; the loop picks one by the
		// suffix's length.
		TextView[] overlays = { start(ShowTimeService.class).textView, start(ShowTimeService2.class).textView };
		Calendar at = Calendar.getInstance();
		at.set(2026, Calendar.DECEMBER, 16, 20, 29, 13);
		at.set(Calendar.MILLISECOND, 94);
		// A zero frame delay lets frames draw without moving the clock off the 94 ms set next.
		org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ZERO);
		SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
		// Rows are 12-hour, 24-hour and time-off modes; columns are one to three fraction digits.
		// 94 ms gives .0, .09 and .094, so the fraction is cut, not rounded. With the time item
		// off, only the seconds and fraction show.
		String[][] shown = { { "8:29:13.0 PM", "8:29:13.09 PM", "8:29:13.094 PM" }, { "20:29:13.0", "20:29:13.09", "20:29:13.094" }, { "13.0", "13.09", "13.094" } };
		for (String suffix : new String[] { "", "2" }) {
			for (int mode = 0; mode < 3; mode++) {
				for (int digits = 1; digits <= 3; digits++) {
					// Mode 1 turns 24-hour on and mode 2 turns the time item off. The assertion
					// follows each commit with no idle in between.
					prefs.edit().putBoolean("key_showtime_show_24hour" + suffix, mode == 1).putBoolean("key_showtime_time_on" + suffix, mode != 2)
							.putString("key_showtime_time_precision" + suffix, String.valueOf(digits)).commit();
					assertEquals(shown[mode][digits - 1], overlays[suffix.length()].getText().toString().trim());
				}
			}
		}
	}
}
