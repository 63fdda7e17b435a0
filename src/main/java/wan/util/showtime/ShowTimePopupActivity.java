package wan.util.showtime;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows nothing and finishes at once. The services start it on a Wi-Fi or location change, so the
 * app comes forward for a moment and the network item can read the Wi-Fi name.
 */
public class ShowTimePopupActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
