/*
 * Wraps a preset time picker in an alert dialog whose OK button routes to this class's onClick,
 * which reads the three fields and hands them to the listener.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a ShowTimeTimePicker set to the given time. OK reports the chosen hour, minute and
 * second to the listener; Cancel reports nothing.
 */
public class ShowTimeTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnTimePickedListener {
		void onTimePicked(ShowTimeTimePicker view, int hour, int minute, int second);
	}

	private final OnTimePickedListener listener;
	final ShowTimeTimePicker picker;

	public ShowTimeTimePickerDialog(Context context, OnTimePickedListener listener,
			int hour, int minute, int second, boolean is24HourView) {
		super(context);
		this.listener = listener;
		picker = new ShowTimeTimePicker(context, is24HourView);
		picker.setTime(hour, minute, second);
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		// Cancel has no click handler, so it only closes the dialog.
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			// Dropping focus first ends any typed edit in a field, so the values read next match
			// what is shown.
			picker.clearFocus();
			listener.onTimePicked(picker, picker.getHour(), picker.getMinute(), picker.getSecond());
		}
	}
}
