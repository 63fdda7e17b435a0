package wan.util.showtime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Home-screen switch of panel 2. A click (wan.util.showtime.ACTION_CLICK2) flips key_showtime_on2, starting
 * ShowTimeService2 when that turns it on, and redraws this widget from the key.
 */
public class ShowTimeWidget1x12 extends AppWidgetProvider {
	static final String ACTION_CLICK = "wan.util.showtime.ACTION_CLICK2";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ShowTimeService2.updateWidget(context, false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (!ACTION_CLICK.equals(intent.getAction())) return;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean showOn = !prefs.getBoolean("key_showtime_on2", false);
		if (showOn && Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
			// Without the overlay permission the panel stays off, as the settings screens keep it.
			Toast.makeText(context, context.getResources().getString(R.string.str_overlay_permission), Toast.LENGTH_LONG).show();
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("key_showtime_on2", showOn);
			editor.commit();

			if (showOn && !ShowTimeService2.serviceRunning) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(new Intent(context, ShowTimeService2.class));
				} else {
					context.startService(new Intent(context, ShowTimeService2.class));
				}
			}
		}
		ShowTimeService2.updateWidget(context, false);
	}
}
