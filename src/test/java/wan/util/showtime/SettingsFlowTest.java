/*
 * Robolectric tests for settings flows that reach the overlay: language, user date formats, the
 * timer picker, colour pickers, the panel 2 symbol dialog, stopping the service, slider buttons,
 * hour adjustment and gravity. The choose and tick helpers reproduce what a list or check-box
 * preference does: ask the screen's change listener, and store the value only if it agrees.
 * pickColour and editDateFormat drive the colour dialog and the date-format editor in the same
 * direct way. After each step the main looper is idled, so posted work has run before the overlay
 * text, layout parameters or preferences are compared.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.Preference.OnPreferenceChangeListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsFlowTest extends ShowTimeTestBase {

	/** A list choice as the list's dialog makes it: the screen's listener first, then the value. */
	static void choose(PreferenceActivity screen, String key, String value) {
		ListPreference list = (ListPreference) screen.findPreference(key);
		// A refused change leaves the stored value alone, as the real dialog would.
		if (((OnPreferenceChangeListener) screen).onPreferenceChange(list, value)) list.setValue(value);
		idle();
	}

	static void tick(PreferenceActivity screen, String key, boolean value) {
		android.preference.CheckBoxPreference box = (android.preference.CheckBoxPreference) screen.findPreference(key);
		// setChecked runs only if the listener accepts, as with lists.
		if (((OnPreferenceChangeListener) screen).onPreferenceChange(box, value)) box.setChecked(value);
		idle();
	}

	@Test
	public void languageChoiceMakesTheOverlayFollowIt() {
		prefs.edit().putBoolean("key_showtime_on", true).putString("key_showtime_date_on", "1").commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		// Choice "3" must make a later-started overlay use the Japanese day markers and the
		// Locale.JAPAN date form checked below.
		choose(screen, "config_language_type", "3");
		ShowTimeService service = start(ShowTimeService.class);
		String text = service.textView.getText().toString();
		assertTrue(text, text.contains("\u5348\u524d") || text.contains("\u5348\u5f8c"));
		assertTrue(text, text.contains(new SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5", java.util.Locale.JAPAN).format(new Date())));

		// Back to choice "0". The check runs on a freshly started service and expects AM or PM.
		choose(screen, "config_language_type", "0");
		services.remove(0).destroy();
		service = start(ShowTimeService.class);
		text = service.textView.getText().toString();
		assertTrue(text, text.contains("AM") || text.contains("PM"));
	}

	@Test
	public void userDefinedDateFormatReachesOverlayAndSummary() {
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeService service = start(ShowTimeService.class);
		// Choosing "25" opens the date-format editor for a result, prefilled with "yyyy-MM-dd".
		choose(screen, "key_showtime_date_on", "25");
		Intent editor = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("yyyy-MM-dd", editor.getStringExtra("DATE_FORMAT_EDIT"));

		// A valid pattern becomes both the summary and the overlay's date.
		Intent result = editDateFormat(editor, "yyyy.MM.dd", R.id.buttonOK);
		shadowOf(screen).receiveResult(editor, Activity.RESULT_OK, result);
		idle();
		assertEquals("yyyy.MM.dd", screen.findPreference("key_showtime_date_on").getSummary());
		String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		assertTrue(service.textView.getText().toString().contains(today));

		// 'q' is not a SimpleDateFormat letter, so the pattern is rejected with a toast.
		// Afterwards the stored and shown format read "yyyy-MM-dd".
		result = editDateFormat(editor, "yyyy-q", R.id.buttonOK);
		shadowOf(screen).receiveResult(editor, Activity.RESULT_OK, result);
		idle();
		assertEquals(app.getString(R.string.str_date_format_not_valid), ShadowToast.getTextOfLatestToast());
		assertEquals("yyyy-MM-dd", prefs.getString("key_date_format", ""));
		assertTrue(service.textView.getText().toString().contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
	}

	@Test
	public void dateFormatEditorCancelChangesNothing() {
		Intent editor = new Intent(app, ShowTimeDateFormatActivity.class).putExtra("DATE_FORMAT_EDIT", "d.M");
		org.robolectric.android.controller.ActivityController<ShowTimeDateFormatActivity> controller =
				Robolectric.buildActivity(ShowTimeDateFormatActivity.class, editor).setup();
		((EditText) controller.get().findViewById(R.id.editText)).setText("yyyy");
		// Cancelling after an edit returns RESULT_CANCELED and closes the editor.
		controller.get().findViewById(R.id.buttonCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		assertTrue(controller.get().isFinishing());
	}

	/**
	 * Builds a fresh editor from the same request, so each call starts from the request's extras.
	 * The editor returns RESULT_OK for any pattern; rejection happens later, on the screen.
	 */
	Intent editDateFormat(Intent editor, String pattern, int button) {
		ShowTimeDateFormatActivity activity = Robolectric.buildActivity(ShowTimeDateFormatActivity.class, editor).setup().get();
		((EditText) activity.findViewById(R.id.editText)).setText(pattern);
		activity.findViewById(button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	@Test
	public void timerPickerSetsTheLengthAndTheOverlayCountsDown() {
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeService service = start(ShowTimeService.class);
		Preference length = screen.findPreference("key_timer_time");

		// Clicking opens the picker dialog. Cancelling after a change keeps the 600-second default
		// and its 00:10:00 summary.
		screen.onPreferenceClick(length);
		ShowTimeTimePickerDialog dialog = (ShowTimeTimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.picker.setTime(3, 3, 3);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(600, prefs.getInt("key_timer_time_sec", 600));
		assertEquals("00:10:00", length.getSummary());

		screen.onPreferenceClick(length);
		dialog = (ShowTimeTimePickerDialog) ShadowDialog.getLatestDialog();
		// 1 h 2 min 5 s is 3600 + 120 + 5 = 3725 seconds, stored on OK and shown as 01:02:05.
		dialog.picker.setTime(1, 2, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3725, prefs.getInt("key_timer_time_sec", 0));
		assertEquals("01:02:05", length.getSummary());

		// With the timer on, the overlay shows the length in brackets, or one second less if a
		// second has already passed.
		tick(screen, "key_timer_on", true);
		String text = service.textView.getText().toString();
		assertTrue(text, text.contains("[01:02:05]") || text.contains("[01:02:04]"));
	}

	@Test
	public void pickedColourIsStoredAndShownOnlyOnItsPanel() {
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeService service = start(ShowTimeService.class);
		ShowTimeColorPickerPreference picker = (ShowTimeColorPickerPreference) screen.findPreference("key_showtime_text_color");

		// Cancel leaves the stored colour at 0xffffbb00.
		pickColour(picker, 255, 0, 128, 255, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0xffffbb00, prefs.getInt("key_showtime_text_color", 0));

		// OK stores the colour fully opaque, while the overlay draws it with alpha 229 from the
		// transparency setting.
		pickColour(picker, 255, 0, 128, 255, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Color.rgb(0, 128, 255), prefs.getInt("key_showtime_text_color", 0));
		assertEquals(Color.argb(229, 0, 128, 255), service.textView.getCurrentTextColor());

		ShowTimeConfigActivity2 screen2 = Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup().get();
		// Panel 2's picker writes only its own key; panel 1's colour is unchanged.
		pickColour((ShowTimeColorPickerPreference) screen2.findPreference("key_showtime_text_color2"), 255, 255, 0, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Color.RED, prefs.getInt("key_showtime_text_color2", 0));
		assertEquals(Color.rgb(0, 128, 255), prefs.getInt("key_showtime_text_color", 0));
	}

	/**
	 * Opens the picker's dialog and sets its sliders in the order alpha, red, green, blue. It then
	 * presses the given button and idles.
	 */
	static void pickColour(ShowTimeColorPickerPreference picker, int a, int r, int g, int b, int button) {
		picker.onClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] values = { a, r, g, b };
		for (int i = 0; i < values.length; i++) picker.sliders[i].setProgress(values[i]);
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void panel2SymbolDialogStoresItsSymbolsAroundTheDate() {
		prefs.edit().putBoolean("key_showtime_on2", true).putString("key_showtime_date_on2", "18").commit();
		ShowTimeConfigActivity2 screen = Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup().get();
		ShowTimeService2 service = start(ShowTimeService2.class);
		Preference symbols = screen.findPreference("key_prepost_date2");
		screen.onPreferenceClick(symbols);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first EditText's parent holds both inputs, at children 0 and 2.
		LinearLayout box = (LinearLayout) findEditText(dialog.getWindow().getDecorView()).getParent();
		((EditText) box.getChildAt(0)).setText("<");
		((EditText) box.getChildAt(2)).setText(">");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The summary wraps "Date" in the two symbols, the overlay wraps today's date in them, and
		// the dialog closes.
		assertEquals("<Date>", symbols.getSummary());
		assertEquals("<", prefs.getString("key_pre_date2", ""));
		String date = new SimpleDateFormat("M/d").format(new Date());
		assertTrue(service.textView.getText().toString(), service.textView.getText().toString().contains("<" + date + ">"));
		assertFalse(dialog.isShowing());

		// A dialog whose onConfirm returns false stays open after OK.
		new TwoInputDialog(screen, R.string.str_prepost_symbol, R.string.str_prepost_date, "<", ">") {
			@Override
			public boolean onConfirm(String text1, String text2) {
				return false;
			}
		}.show();
		AlertDialog rejecting = (AlertDialog) ShadowDialog.getLatestDialog();
		rejecting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(rejecting.isShowing());
	}

	@Test
	public void anOptionTurnedOffStopsTheServiceOnlyWhenNoOtherOneIsOn() {
		prefs.edit().putBoolean("key_showtime_on", true).putBoolean("key_showtime_app_list_on", true)
				.putBoolean("key_showtime_on2", true).putBoolean("key_showtime_app_list_on2", true).commit();
		// The accelerometer feature is declared for the shake steps below.
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeConfigActivity2 screen2 = Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup().get();
		// Turning app-list mode off while each main switch is on stops nothing.
		tick(screen, "key_showtime_app_list_on", false);
		tick(screen2, "key_showtime_app_list_on2", false);
		assertEquals(null, shadowOf(app).getNextStoppedService());

		// With shake still on, turning panel 2's main switch off stops nothing.
		tick(screen2, "key_showtime_shake_on2", true);
		tick(screen2, "key_showtime_on2", false);
		assertEquals(null, shadowOf(app).getNextStoppedService());
		// Once shake is off as well, panel 2's service is stopped, exactly once.
		tick(screen2, "key_showtime_shake_on2", false);
		assertEquals(ShowTimeService2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStoppedService());
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null when the tree
	 * holds none.
	 */
	static EditText findEditText(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void holdingASlidersPlusButtonStepsItsValue() {
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeProgress size = (ShowTimeProgress) screen.findPreference("key_showtime_text_size");
		View row = size.getView(null, (ViewGroup) screen.findViewById(android.R.id.list));
		View plus = row.findViewById(R.id.buttonRight);
		// Pressing plus steps the size at once, to 21.
		plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(21, prefs.getInt("key_showtime_text_size", 0));
		// Holding for 300 ms gives one more step; the next 100 ms gives two, so repeats speed up.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(22, prefs.getInt("key_showtime_text_size", 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(24, prefs.getInt("key_showtime_text_size", 0));
		// After release, no more steps come.
		plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(24, prefs.getInt("key_showtime_text_size", 0));
	}

	@Test
	public void adjustHourSliderGoesBelowZeroAndShiftsTheOverlay() {
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeService service = start(ShowTimeService.class);
		ShowTimeProgressFloat hours = (ShowTimeProgressFloat) screen.findPreference("key_showtime_adjust_hour");
		View row = hours.getView(null, (ViewGroup) screen.findViewById(android.R.id.list));
		// Two presses on minus store -2, shown as "-1.0 h", so each stored step is half an hour.
		for (int i = 0; i < 2; i++) {
			row.findViewById(R.id.buttonLeft).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			row.findViewById(R.id.buttonLeft).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
		idle();
		assertEquals(-2, prefs.getInt("key_showtime_adjust_hour", 0));
		assertEquals("-1.0 h", ((android.widget.TextView) row.findViewById(R.id.textViewPercent)).getText().toString());
		String shown = service.textView.getText().toString();
		// The overlay is an hour behind. A second earlier is also accepted, in case the text was
		// drawn in the previous second.
		long hourAgo = System.currentTimeMillis() - 3600000L;
		SimpleDateFormat format = new SimpleDateFormat("h:mm:ss aa");
		assertTrue(shown, shown.contains(format.format(new Date(hourAgo))) || shown.contains(format.format(new Date(hourAgo - 1000))));
	}

	@Test
	public void aNewGravityStoresZeroOffsetsAndTheOverlayMovesToItsAnchor() {
		// Both panels start with a y offset of 40.
		prefs.edit().putBoolean("key_showtime_on", true).putBoolean("key_showtime_on2", true)
				.putInt("key_showtime_text_pos_y", 40).putInt("key_showtime_text_pos_y2", 40).commit();
		ShowTimeService service1 = start(ShowTimeService.class);
		ShowTimeService2 service2 = start(ShowTimeService2.class);
		// Choosing gravity "8" on each panel resets that panel's stored offsets to 0.
		choose(Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get(), "key_showtime_text_gravity", "8");
		choose(Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup().get(), "key_showtime_text_gravity2", "8");
		for (String suffix : new String[] { "", "2" }) {
			assertEquals(0, prefs.getInt("key_showtime_text_pos_x" + suffix, -1));
			assertEquals(0, prefs.getInt("key_showtime_text_pos_y" + suffix, -1));
		}
		// Both windows move to the right-bottom anchor with zero offsets.
		for (android.view.WindowManager.LayoutParams params : new android.view.WindowManager.LayoutParams[] { service1.layoutParams, service2.layoutParams }) {
			assertEquals(android.view.Gravity.RIGHT | android.view.Gravity.BOTTOM, params.gravity);
			assertEquals(0, params.x);
			assertEquals(0, params.y);
		}
	}
}
