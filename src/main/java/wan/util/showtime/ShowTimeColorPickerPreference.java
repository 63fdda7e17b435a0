/*
 * Keeps the current colour in a field and builds a new dialog on every click. The four sliders
 * start from that colour's channels, and each move recomposes the colour to repaint the preview.
 * OK passes the composed colour through the change listener before storing it.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A colour setting, stored as an ARGB int under its key. A click opens a dialog with alpha, red,
 * green and blue sliders over a preview of the colour; OK stores it and Cancel leaves it.
 */
public class ShowTimeColorPickerPreference extends Preference implements DialogInterface.OnClickListener {
	int color = Color.BLACK;
	View preview;
	SeekBar[] sliders;

	public ShowTimeColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, with black used when the attribute gives none.
		return a.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When restoring, the persisted value is used, falling back to the current field.
		// Otherwise the default is adopted and written out immediately.
		color = restore ? getPersistedInt(color) : (Integer) defaultValue;
		if (!restore) persistInt(color);
	}

	@Override
	protected void onClick() {
		Context context = getContext();
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		preview = new View(context);
		box.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 120);
		// This order matches the Color.argb arguments in pickedColor, so slider i holds channel i:
		// 0x80FF0000 gives 128, 255, 0, 0.
		int[] channels = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
		sliders = new SeekBar[channels.length];
		for (int i = 0; i < channels.length; i++) {
			sliders[i] = new SeekBar(context);
			sliders[i].setMax(255);
			sliders[i].setProgress(channels[i]);
			sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					preview.setBackgroundColor(pickedColor());
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			box.addView(sliders[i]);
		}
		// The preview is painted once here, because the listener fires only after a slider moves.
		preview.setBackgroundColor(color);
		new AlertDialog.Builder(context)
				.setTitle(getTitle())
				.setView(box)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	int pickedColor() {
		return Color.argb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress(), sliders[3].getProgress());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int picked = pickedColor();
		// If a change listener rejects the colour, nothing is stored and the field keeps its old
		// value.
		if (callChangeListener(picked)) {
			color = picked;
			persistInt(color);
			// notifyChanged makes the preference list redraw this row with the new colour.
			notifyChanged();
		}
	}
}
