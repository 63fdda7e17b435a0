package wan.util.showtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

public class ShowTimeRestartReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int version = Build.VERSION.SDK_INT;
		if (version >= 23) {
			if (Settings.canDrawOverlays(context)) {
				if (version >= 26) {
					// android version Oreo 26 or higher
					Intent serviceIntent = new Intent(context, ShowTimeService.class);
					context.startForegroundService(serviceIntent);
				} else {
					// android version is under Oreo 26
					Intent serviceIntent = new Intent(context, ShowTimeService.class);
					context.startService(serviceIntent);
				}
			}
			else {
				String str_tip = context.getResources().getString(R.string.str_overlay_permission);
				Toast.makeText(context, str_tip, Toast.LENGTH_LONG).show();
			}
		} else {
			// android version is under 23
			if (version >= 26) {
				// android version Oreo 26 or higher
				Intent serviceIntent = new Intent(context, ShowTimeService.class);
				context.startForegroundService(serviceIntent);
			} else {
				// android version is under Oreo 26
				Intent serviceIntent = new Intent(context, ShowTimeService.class);
				context.startService(serviceIntent);
			}
		}

		if (version >= 23) {
			if (Settings.canDrawOverlays(context)) {
				if (version >= 26) {
					// android version Oreo 26 or higher
					Intent serviceIntent = new Intent(context, ShowTimeService2.class);
					context.startForegroundService(serviceIntent);
				} else {
					// android version is under Oreo 26
					Intent serviceIntent = new Intent(context, ShowTimeService2.class);
					context.startService(serviceIntent);
				}
			}
			else {
				String str_tip = context.getResources().getString(R.string.str_overlay_permission);
				Toast.makeText(context, str_tip, Toast.LENGTH_LONG).show();
			}
		} else {
			// android version is under 23
			if (version >= 26) {
				// android version Oreo 26 or higher
				Intent serviceIntent = new Intent(context, ShowTimeService2.class);
				context.startForegroundService(serviceIntent);
			} else {
				// android version is under Oreo 26
				Intent serviceIntent = new Intent(context, ShowTimeService2.class);
				context.startService(serviceIntent);
			}
		}

	}
}
