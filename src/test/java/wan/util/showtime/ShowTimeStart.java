package wan.util.showtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start under Robolectric, the app's host here: Android launches the settings screen of a
 * returning user (overlay permission granted, panel 1's main switch on), then creates and starts
 * the service that the screen's onCreate asks for. Prints the overlay's text and saves a PNG of
 * the screen and one of the overlay under target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowTimeStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowSettings.setCanDrawOverlays(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_showtime_on", true).commit();

		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		ShowTimeService service = Robolectric.buildService(ShowTimeService.class, serviceIntent).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Overlay text: " + service.textView.getText());
		save(screen.getWindow().getDecorView(), "showtime-settings.png");
		save(service.textView, "showtime-overlay.png");
	}

	static void save(View view, String name) throws Exception {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getPath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
	}
}
