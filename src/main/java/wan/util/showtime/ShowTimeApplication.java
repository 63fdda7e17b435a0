package wan.util.showtime;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Creates the notification channel of the services' notifications, and applies the language
 * chosen under config_language_type to every screen and service.
 */
public class ShowTimeApplication extends Application {
	static final String channelId = "showtime_channel";

	/**
	 * Indexed like str_language_type_options. Entry 0 is the system's language, read when applied.
	 */
	static final Locale[] languages = { null, Locale.ENGLISH, Locale.KOREAN, Locale.JAPANESE, Locale.CHINESE };

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
					getString(R.string.str_app_name), NotificationManager.IMPORTANCE_LOW);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
		}
	}

	/**
	 * Makes the chosen language the default locale and the locale of the context's resources. An
	 * index outside the list counts as 0.
	 */
	public static void applyLanguage(Context context, int index) {
		Locale locale;
		if (index > 0 && index < languages.length) {
			locale = languages[index];
		} else {
			locale = Resources.getSystem().getConfiguration().locale;
		}
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
