package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void configScreenOpens() {
		ShowTimeConfigActivity activity = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		assertNotNull(activity.findPreference("key_showtime_on"));
	}
}
