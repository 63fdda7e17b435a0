/*
 * Reuses the memo layout as a one-field editor. It hides the ads area and the voice button and
 * relabels the prompt. The field is pre-filled from the incoming extra, and the typed text goes
 * back under the same extra key.
 */
package wan.util.showtime;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Edits the user-defined date pattern in the memo layout. OK returns the pattern under
 * DATE_FORMAT_EDIT with RESULT_OK; Cancel returns RESULT_CANCELED.
 */
public class ShowTimeDateFormatActivity extends Activity {
	private EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The theme and the matching memo layout are chosen together, and both layouts must
		// provide the view ids used below.
		int mode_theme = Integer.parseInt(pref.getString("key_showtime_theme", "0"));
		ShowTimeApplication.applyLanguage(this, Integer.parseInt(pref.getString("config_language_type", "0")));

		switch (mode_theme) {
		case 0:
			setTheme(R.style.MyWhiteTheme);
			setContentView(R.layout.showtime_memo_white);
			break;
		case 1:
			setTheme(R.style.MyBlackTheme);
			setContentView(R.layout.showtime_memo_black);
			break;
		}

		findViewById(R.id.RelativeLayoutAds).setVisibility(View.GONE);
		findViewById(R.id.imageButtonTextVoice).setVisibility(View.GONE);
		((TextView) findViewById(R.id.textText)).setText(R.string.str_prepost_date);

		content = (EditText) findViewById(R.id.editText);
		// When the extra is missing, getStringExtra returns null and the field starts empty.
		content.setText(getIntent().getStringExtra("DATE_FORMAT_EDIT"));

		((Button) findViewById(R.id.buttonOK)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent result = new Intent();
				// The text goes back exactly as typed. Pattern validity is not checked here.
				result.putExtra("DATE_FORMAT_EDIT", content.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		((Button) findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});
	}
}
