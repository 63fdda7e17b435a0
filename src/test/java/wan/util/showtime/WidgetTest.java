/*
 * Checks the two home-screen widgets, their click broadcasts and the switch notification against
 * the two panel services. The shadow below lets provider-wide widget updates reach Robolectric's
 * widget views, iconColour reads the centre pixel of a widget's icon, and click sends a broadcast
 * then drains the main looper. The tests expect green for panel 1 on, blue for panel 2 on and grey
 * for off, with each click changing only its own panel and a stopped panel starting only with
 * overlay permission.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.ProviderUpdates.class)
public class WidgetTest extends ShowTimeTestBase {
	/** The home screen of Robolectric's widget manager, which also takes updates by provider. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves the provider to its widget ids and reuses the id-based update, so views
			// updated by provider show up in getViewFor.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Opaque icon colours the tests expect: panel 1 on, panel 2 on, and off.
	 */
	static final int GREEN = Color.rgb(0x2e, 0xa0, 0x43), BLUE = Color.rgb(0x1e, 0x6f, 0xd9), GREY = Color.rgb(0x80, 0x80, 0x80);

	ShadowAppWidgetManager widgets() {
		return (ShadowAppWidgetManager) org.robolectric.shadow.api.Shadow.extract(AppWidgetManager.getInstance(app));
	}

	int iconColour(int widgetId) {
		ImageView icon = (ImageView) widgets().getViewFor(widgetId).findViewById(R.id.icon);
		Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// OR-ing 0xff000000 forces full alpha, so the centre pixel compares to the opaque
		// constants by its colour channels alone.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xff000000;
	}

	void click(String action) {
		// setPackage keeps the broadcast to this app's receivers; idling afterwards lets the
		// receiver's work finish before the test looks.
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
		idle();
	}

	@Test
	public void eachWidgetSwitchesItsOwnPanel() {
		ShowTimeService service1 = start(ShowTimeService.class);
		ShowTimeService2 service2 = start(ShowTimeService2.class);
		int widget1 = widgets().createWidget(ShowTimeWidget1x1.class, R.layout.showtime_widget1x1);
		int widget2 = widgets().createWidget(ShowTimeWidget1x12.class, R.layout.showtime_widget1x12);
		// Before any click, with the preference unset, panel 1's icon reads as off.
		assertEquals(GREY, iconColour(widget1));

		click("wan.util.showtime.ACTION_CLICK");
		assertTrue(prefs.getBoolean("key_showtime_on", false));
		assertEquals(View.VISIBLE, service1.textView.getVisibility());
		assertEquals(GREEN, iconColour(widget1));
		// Turning panel 1 on must leave panel 2's text and icon untouched.
		assertEquals(View.INVISIBLE, service2.textView.getVisibility());
		assertEquals(GREY, iconColour(widget2));

		click("wan.util.showtime.ACTION_CLICK");
		assertEquals(View.INVISIBLE, service1.textView.getVisibility());
		assertEquals(GREY, iconColour(widget1));

		click("wan.util.showtime.ACTION_CLICK2");
		assertEquals(View.VISIBLE, service2.textView.getVisibility());
		assertEquals(BLUE, iconColour(widget2));
		// Turning panel 2 on leaves panel 1's preference off and its text hidden.
		assertFalse(prefs.getBoolean("key_showtime_on", false));
		assertEquals(View.INVISIBLE, service1.textView.getVisibility());
	}

	@Test
	public void aTapOnAStoppedPanelStartsItsServiceAndTurnsItsImageOn() {
		int widget1 = widgets().createWidget(ShowTimeWidget1x1.class, R.layout.showtime_widget1x1);
		int widget2 = widgets().createWidget(ShowTimeWidget1x12.class, R.layout.showtime_widget1x12);
		click("wan.util.showtime.ACTION_CLICK");
		// With no service running the click only requests ShowTimeService; Robolectric records the
		// request, so the test starts the service itself next.
		assertEquals(ShowTimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShowTimeService service1 = start(ShowTimeService.class);
		assertEquals(View.VISIBLE, service1.textView.getVisibility());
		assertEquals(GREEN, iconColour(widget1));
		assertEquals(GREY, iconColour(widget2));

		click("wan.util.showtime.ACTION_CLICK2");
		assertEquals(ShowTimeService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShowTimeService2 service2 = start(ShowTimeService2.class);
		assertEquals(View.VISIBLE, service2.textView.getVisibility());
		assertEquals(BLUE, iconColour(widget2));

		// Turning panel 1 off must not touch panel 2, which stays visible and blue.
		click("wan.util.showtime.ACTION_CLICK");
		assertEquals(View.INVISIBLE, service1.textView.getVisibility());
		assertEquals(GREY, iconColour(widget1));
		assertEquals(View.VISIBLE, service2.textView.getVisibility());
		assertEquals(BLUE, iconColour(widget2));
	}

	@Test
	public void aClickStartsAStoppedServiceOnlyWithOverlayPermission() {
		int widget1 = widgets().createWidget(ShowTimeWidget1x1.class, R.layout.showtime_widget1x1);
		// Without overlay permission the click must change nothing: preference still off, icon
		// grey, no service requested.
		org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(false);
		click("wan.util.showtime.ACTION_CLICK");
		assertFalse(prefs.getBoolean("key_showtime_on", false));
		assertEquals(GREY, iconColour(widget1));
		assertEquals(null, shadowOf(app).getNextStartedService());

		org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
		click("wan.util.showtime.ACTION_CLICK2");
		assertEquals(ShowTimeService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theSwitchNotificationsFirstToggleActsAsPanel1sWidget() {
		// The preference is set before the service starts so the notification it builds is tested
		// under that setting.
		prefs.edit().putBoolean("key_showtime_switch_on", true).commit();
		ShowTimeService service1 = start(ShowTimeService.class);
		// Applying the notification's remote layout yields a real view whose toggle can be clicked
		// as a user would; the idle that follows lets the resulting work run.
		View bar = service1.buildNotification().contentView.apply(app, null);
		bar.findViewById(R.id.imageToggle).performClick();
		idle();
		assertTrue(prefs.getBoolean("key_showtime_on", false));
		assertFalse(prefs.getBoolean("key_showtime_on2", false));
		assertEquals(View.VISIBLE, service1.textView.getVisibility());
	}
}
