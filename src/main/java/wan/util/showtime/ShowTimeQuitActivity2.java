/*
 * Shows a device code, a key field and two buttons: one checks the key against the code, the other
 * closes this activity along with the others in its task affinity. readDeviceId folds the secure
 * Android ID into an eight-digit code. isValidKey compares four characters of that code with the
 * typed key, and the click handler stores the outcome under key_showtime_register in default
 * shared preferences. onCreate applies theme, language and lock-screen window flags before the
 * layout, as the memo screen does. With buy set to 1 it marks the check button Registered and
 * locks the key field.
 */
package wan.util.showtime;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ShowTimeQuitActivity2 extends Activity {
	Context appC = null;
	private Button checkButton; 
	private Button exitButton;
	private EditText keyEdit;
	private TextView idText;

	SharedPreferences pref;
	static int mode_theme;

	/**
	 * Both strings need at least 8 characters; the key passes only when all four tested positions
	 * hold: the characters at index 2 and 4 differ from the id's by exactly 1 in char code and
	 * those at 3 and 5 by exactly 2, in either direction, while other positions are not compared.
	 */
	public boolean isValidKey(String arg_id, String arg_key) {

		int i_count_valid = 0;
		if (arg_id == null) return false;
		if (arg_key == null) return false;

		int len_id = arg_id.length();
		if (len_id < 8) return false;

		int len_key = arg_key.length();
		if (len_key < 8) return false;

		char c_id, c_key;
		int i_id_1, i_key_1;

		c_id = arg_id.charAt(2);   c_key = arg_key.charAt(2);
		i_id_1 = (int)c_id;  i_key_1 = (int)c_key;
		if (Math.abs(i_id_1 - i_key_1) == 1) i_count_valid++;

		c_id = arg_id.charAt(3);   c_key = arg_key.charAt(3);
		i_id_1 = (int)c_id;  i_key_1 = (int)c_key;
		if (Math.abs(i_id_1 - i_key_1) == 2) i_count_valid++;

		c_id = arg_id.charAt(4);   c_key = arg_key.charAt(4);
		i_id_1 = (int)c_id;  i_key_1 = (int)c_key;
		if (Math.abs(i_id_1 - i_key_1) == 1) i_count_valid++;

		c_id = arg_id.charAt(5);   c_key = arg_key.charAt(5);
		i_id_1 = (int)c_id;  i_key_1 = (int)c_key;
		if (Math.abs(i_id_1 - i_key_1) == 2) i_count_valid++;

		if (i_count_valid == 4) return true;
		return false;
	}

	/**
	 * Reads the ID from its last character backwards and appends each char code c as the digit c %
	 * 9 + 1, e.g. code 97 gives 7 + 1 = 8; eight digits of at most 9 stay within int range, and a
	 * null ID or one shorter than 8 yields "0".
	 */
	public String readDeviceId() {
		String deviceId_1 = "";
		int device_id = 0;
		int device_one = 0;
		try {
			deviceId_1 = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if (deviceId_1 == null) return String.format("%d", device_id);

			char val;
			int len = deviceId_1.length();
			  // minimum length
            if (len < 8) return String.format("%d", device_id);
			int i;
			for (i = 0; i < 8; i++) {
				val = deviceId_1.charAt(len - i - 1);
				device_one = val;
				device_one = device_one % 9 + 1;  // 1 ~ 9
				device_id = device_id * 10 + device_one;
			}	     	 
		}
		catch (Exception e) {
			// keep the digits gathered so far
		}

		return String.format("%d", device_id);
	} 

	@Override
	public void onBackPressed(){
		// super finishes this activity; finishAffinity then also finishes the activities below it
		// with the same affinity, and any exception it throws is ignored.
		super.onBackPressed();
		try {
			finishAffinity();   // exit activity completely 
		} catch (Exception e) {

		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		mode_theme = Integer.parseInt(pref.getString("key_showtime_theme", "0"));

		int language_id = Integer.parseInt(pref.getString("config_language_type", "0"));		
		ShowTimeApplication.applyLanguage(this, language_id);

		switch (mode_theme) {
		case 0:
			setTheme(R.style.MyWhiteTheme);
			break;
		case 1:
			setTheme(R.style.MyBlackTheme);
			break;
		}

		Activity myActivity = this;
		appC = this;

		Window window = myActivity.getWindow();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Assignment leaves only dim-behind among the existing flags; addFlags then lets the
		// screen show over the keyguard and stay on.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.75f;  // 0 ~ 1
		window.setAttributes(params);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.showtime_quit2);

		idText = (TextView)findViewById(R.id.textID);
		// Final so that the click listener checks the key against the same code shown on screen.
		final String deviceId = readDeviceId();
		idText.setText(deviceId);

		keyEdit = (EditText)findViewById(R.id.editKEY);  
		checkButton = (Button)findViewById(R.id.buttonCheck);


		int buy = 1;
		// With buy set to 1 the check button is disabled and the field shows a masked placeholder,
		// so a disabled button delivers no clicks to the listener below.
		if (buy == 1) { 
			checkButton.setText("Registered");
			checkButton.setEnabled(false);

			// edit key text
			keyEdit.setText("********");
			keyEdit.setEnabled(false);
		}

		checkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// validate the entered key against the device id
				String str_key = keyEdit.getText().toString();
				String str_toast;
				Toast toast;
				boolean b_valid = isValidKey(deviceId, str_key);
				if (b_valid) {
					str_toast = "Congratulations! You've registered.";
					toast = Toast.makeText(ShowTimeQuitActivity2.this, str_toast, Toast.LENGTH_LONG);
					toast.show();

					SharedPreferences.Editor editor = pref.edit();

					// commit writes synchronously; a later failed check overwrites this flag with
					// false.
					editor.putBoolean("key_showtime_register", true);
					editor.commit();

					// button
					checkButton.setText("Registered");
					checkButton.setEnabled(false);

					keyEdit.setEnabled(false);
				} else {
					str_toast = "Sorry. The key is not valid.";
					toast = Toast.makeText(ShowTimeQuitActivity2.this, str_toast, Toast.LENGTH_LONG);
					toast.show();

					SharedPreferences.Editor editor = pref.edit();

					editor.putBoolean("key_showtime_register", false);
					editor.commit();
				}
			}
		});
		exitButton = (Button)findViewById(R.id.buttonExit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				try {
					// Closes this activity and those below it in the task that share its affinity;
					// any exception is ignored.
					finishAffinity();
				} catch (Exception e) {

				}

			}
		});
	}


}
