/*
 * Smoke tests that screens build and show the expected widgets. They cover both preference panels,
 * the memo editor, the quit screen and the app list under each theme value, plus the two reorder
 * lists, the switch notification layout and the panel-switch button. Each test builds the activity
 * or service through Robolectric and checks only counts, ids, extras or the next started activity.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends ShowTimeTestBase {

	@Test
	public void everyScreenOpensInBothThemes() {
		for (String theme : new String[] { "0", "1" }) {
			prefs.edit().putString("key_showtime_theme", theme).commit();
			for (Class<? extends PreferenceActivity> type : java.util.Arrays.asList(ShowTimeConfigActivity.class, ShowTimeConfigActivity2.class)) {
				PreferenceActivity screen = Robolectric.buildActivity(type).setup().get();
				// Each panel has more than 80 rows, and the restart options are absent from both.
				assertTrue(screen.getListView().getAdapter().getCount() > 80);
				assertEquals(null, screen.findPreference("key_showtime_restart_on"));
				assertEquals(null, screen.findPreference("key_showtime_restart_on2"));
			}
			// MEMO_EDIT supplies the editor's starting text.
			Intent memo = new Intent(app, ShowTimeMemoActivity.class).putExtra("MEMO_TEXT", "Memo").putExtra("MEMO_EDIT", "hello");
			Activity editor = Robolectric.buildActivity(ShowTimeMemoActivity.class, memo).setup().get();
			assertEquals("hello", ((android.widget.EditText) editor.findViewById(R.id.editText)).getText().toString());
			assertNotNull(Robolectric.buildActivity(ShowTimeQuitActivity2.class).setup().get().findViewById(R.id.textID));
			assertNotNull(Robolectric.buildActivity(ShowTimeAppListActivity.class).setup().get().getListView());
		}
	}

	@Test
	public void reorderScreensListSixteenItems() {
		ShowTimeDragListActivity list1 = Robolectric.buildActivity(ShowTimeDragListActivity.class).setup().get();
		ShowTimeDragListActivity2 list2 = Robolectric.buildActivity(ShowTimeDragListActivity2.class).setup().get();
		assertEquals(16, list1.getListAdapter().getCount());
		assertEquals(16, list2.getListAdapter().getCount());
		assertTrue(list1.getListView() instanceof ShowTimeDragListView);
		// Opening the reorder lists leaves both main switches on.
		assertTrue(prefs.getBoolean("key_showtime_on", false) && prefs.getBoolean("key_showtime_on2", false));
	}

	@Test
	public void switchNotificationLayoutInflates() {
		prefs.edit().putBoolean("key_showtime_switch_on", true).commit();
		ShowTimeService2 service = start(ShowTimeService2.class);
		// Applying the notification's remote view against the app shows that the layout and its
		// toggle id resolve.
		View bar = service.buildNotification().contentView.apply(app, null);
		assertNotNull(bar.findViewById(R.id.imageToggle2));
	}

	@Test
	public void panelButtonsSwitchScreens() {
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		screen.findViewById(R.id.buttonPanel2).performClick();
		assertEquals(ShowTimeConfigActivity2.class.getName(),
				org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Switching panels finishes the current screen.
		assertTrue(screen.isFinishing());
	}
}
