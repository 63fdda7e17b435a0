/*
 * Shows a memo dialog over the lock screen where the user edits text passed in by the caller, and
 * returns the edited text as the activity result. onCreate reads the theme and language from
 * default shared preferences and applies them before inflating the matching layout. It then fills
 * a read-only label from the MEMO_TEXT extra and the editable field from MEMO_EDIT. When a network
 * is up and some activity handles speech recognition, the voice button starts recognition with
 * request code 12, and onActivityResult puts the first recognized phrase into the field. OK
 * returns the field text with RESULT_OK; Cancel returns RESULT_CANCELED.
 */
package wan.util.showtime;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ShowTimeMemoActivity extends Activity {
	private EditText content;
	private Button okButton;
	private Button cancelButton;

	private TextView contentText;

	/**
	 * contentStr holds the MEMO_TEXT extra shown in the label; contentEdit holds MEMO_EDIT, the
	 * starting text of the editable field.
	 */
	String contentStr;
	String contentEdit;

	SharedPreferences pref;
	/**
	 * Static, so the theme index read by the latest onCreate is shared by all instances; 0 selects
	 * the white theme and layout, 1 the black ones.
	 */
	static int mode_theme;

	/**
	 * Set to this activity in onCreate and passed by isVoiceInputAvailable to isNetworkAvailable,
	 * which returns false for null, so voice input reports unavailable before onCreate.
	 */
	Context appC = null;

	ImageButton buttonVoice;

	/**
	 * Returns true only when the mobile or the Wi-Fi network reports connected; no other network
	 * type is queried, and a null context or missing connectivity service gives false.
	 */
	public boolean isNetworkAvailable(Context context) {
		boolean flag = false;
		if (context == null)
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkInfo net_mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo net_wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			boolean flag_mobile, flag_wifi;
			flag_mobile = false;   flag_wifi = false;

			if (net_mobile != null)
				flag_mobile = net_mobile.isConnected();
			if (net_wifi != null)
				flag_wifi = net_wifi.isConnected();

			if (flag_mobile || flag_wifi)
				flag = true;
		}

		return flag;
	}

	/**
	 * Speech input is offered only when a network is connected and the package manager finds at
	 * least one activity for ACTION_RECOGNIZE_SPEECH.
	 */
	public boolean isVoiceInputAvailable() {
		if (!isNetworkAvailable(appC))
			return false;

		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		if (list.size() == 0)
			return false;
		else
			return true; 
	}

	/**
	 * The argument becomes the request code and must match the 12 that onActivityResult tests; if
	 * no recognizer activity exists, the launch throws and a long toast is shown instead.
	 */
	public void startVoiceInput(int code) {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.str_memo));
			startActivityForResult(intent, code);           
		} catch (ActivityNotFoundException a) {
			String text = "Voice service is not available";
			Toast t = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
			t.show();
		}       
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request code 12 is handled; the first recognized phrase
		// replaces the whole field text rather than being appended.
		if (resultCode == RESULT_OK && requestCode == 12) {
			ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String s = thingsYouSaid.get(0);
			content.setText(s);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());    
		// The theme is stored as a string preference and parsed here; a missing key gives 0, the
		// white theme.
		mode_theme = Integer.parseInt(pref.getString("key_showtime_theme", "0"));

		int language_id = Integer.parseInt(pref.getString("config_language_type", "0"));
		ShowTimeApplication.applyLanguage(this, language_id);

		// setTheme runs before setContentView so that the layout inflates with the chosen style.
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
		// Plain assignment replaces every existing window flag with dim-behind alone; addFlags
		// below then adds the keep-on, show-when-locked, turn-on and dismiss-keyguard flags so the
		// memo appears over the lock screen.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.75f;  // 0 ~ 1
		window.setAttributes(params);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		switch (mode_theme) {
		case 0:
			setContentView(R.layout.showtime_memo_white);
			break;
		case 1:
			setContentView(R.layout.showtime_memo_black);
			break;
		}

		int buy = 1;
		if (buy == 1) { 
			// ads	
			RelativeLayout layout_Ads = (RelativeLayout)findViewById(R.id.RelativeLayoutAds);
			layout_Ads.setVisibility(View.GONE);
		}

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The bundle is used without a null check, so the launching intent must carry extras.
		contentStr = bundle.getString("MEMO_TEXT");
		contentEdit = bundle.getString("MEMO_EDIT");


		buttonVoice = (ImageButton)findViewById(R.id.imageButtonTextVoice);

		// set Voice Input Button
		boolean boolean_input_available = isVoiceInputAvailable();
		if (boolean_input_available)  {
			buttonVoice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// call voice input
					startVoiceInput(12);
				}
			});
		} else {
			buttonVoice.setVisibility(View.GONE);
		}

		contentText = (TextView)findViewById(R.id.textText);
		contentText.setText(contentStr);  
		contentText.setSelected(true);

		content = (EditText)findViewById(R.id.editText);
		content.setText(contentEdit);

		okButton = (Button)findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent2 = new Intent();

				// The edited text goes back under the same MEMO_TEXT key that the caller used for
				// the label text.
				intent2.putExtra("MEMO_TEXT", content.getText().toString());

				setResult(RESULT_OK, intent2);
				finish();
			}
		});

		cancelButton = (Button)findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// check special string for app internal code
				String str_compare = "register";
				String str_one = content.getText().toString();
				int len_one = str_one.length();
				if (len_one > 0) {
					// When the field holds exactly "register", Cancel first opens
					// ShowTimeQuitActivity2 and then finishes with RESULT_CANCELED; any other text
					// just cancels.
					if (str_one.equals(str_compare)) {
						Intent intent_quit = new Intent(ShowTimeMemoActivity.this, ShowTimeQuitActivity2.class);
						startActivity(intent_quit);
					}
				}

				Intent intent_b = new Intent();

				setResult(RESULT_CANCELED, intent_b);
				finish();
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
