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
 * Home-screen switch of panel 1. A click (wan.util.showtime.ACTION_CLICK) flips key_showtime_on, starting
 * ShowTimeService when that turns it on, and redraws this widget from the key.
 */
public class ShowTimeWidget1x1 extends AppWidgetProvider {
	static final String ACTION_CLICK = "wan.util.showtime.ACTION_CLICK";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ShowTimeService.updateWidget(context, false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (!ACTION_CLICK.equals(intent.getAction())) return;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean showOn = !prefs.getBoolean("key_showtime_on", false);
		if (showOn && Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
			// Without the overlay permission the panel stays off, as the settings screens keep it.
			Toast.makeText(context, context.getResources().getString(R.string.str_overlay_permission), Toast.LENGTH_LONG).show();
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("key_showtime_on", showOn);
			editor.commit();

			if (showOn && !ShowTimeService.isRunning) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(new Intent(context, ShowTimeService.class));
				} else {
					context.startService(new Intent(context, ShowTimeService.class));
				}
			}
		}
		ShowTimeService.updateWidget(context, false);
	}
}
