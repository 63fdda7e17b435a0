/*
 * Gives the tests a shared harness: before each test it fetches the application and its default
 * shared preferences and grants the overlay permission, and start builds a service through create
 * and one start command, records its controller and drains the main looper before handing the
 * service back. After each test every recorded service is destroyed and applyLanguage is called
 * with 0.
 */
package wan.util.showtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** Starts the services as Android would, and stops them after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShowTimeTestBase {
	Application app;
	SharedPreferences prefs;
	/**
	 * Controllers of every service started through start, in start order, so stopServices can
	 * destroy each one after its test.
	 */
	final List<ServiceController<? extends Service>> services = new ArrayList<>();

	@Before
	public void grantOverlay() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void stopServices() {
		for (ServiceController<? extends Service> controller : services) controller.destroy();
		ShowTimeApplication.applyLanguage(app, 0);
	}

	<T extends Service> T start(Class<T> type) {
		// startCommand(0, 1) passes flags 0 and start id 1, the first start command a service
		// would get.
		ServiceController<T> controller = Robolectric.buildService(type).create().startCommand(0, 1);
		services.add(controller);
		// Running queued main-looper work here means whatever create and the start command posted
		// has happened before the test reads the service.
		idle();
		return controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True when text holds the time of now, or of the second before, in the pattern. */
	static boolean showsNow(CharSequence text, String pattern) {
		// Checking now and one second earlier covers a second turning over between formatting and
		// checking: text made at 12:00:59.9 still passes under HH:mm:ss when now reads 12:01:00.1.
		long now = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		return text.toString().contains(format.format(new Date(now)))
				|| text.toString().contains(format.format(new Date(now - 1000)));
	}
}
