/*
 * Builds a horizontal row of three number fields for hour, minute and second, each ranging from 0
 * to its own maximum and shown as two digits. setTime writes all three at once and the getters
 * read each field back.
 */
package wan.util.showtime;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Hour, minute and second fields side by side; hours run 0 to 23 in 24-hour view, else 0 to 11.
 */
public class ShowTimeTimePicker extends LinearLayout {
	NumberPicker hourPicker, minutePicker, secondPicker;

	public ShowTimeTimePicker(Context context, boolean is24HourView) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		hourPicker = addField(context, is24HourView ? 23 : 11);
		minutePicker = addField(context, 59);
		secondPicker = addField(context, 59);
	}

	private NumberPicker addField(Context context, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setFormatter(new NumberPicker.Formatter() {
			public String format(int value) {
				// Pads single digits, so 5 shows as 05.
				return String.format("%02d", value);
			}
		});
		// Width 0 with weight 1 gives each field an equal third of the row.
		addView(picker, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return picker;
	}

	public void setTime(int hour, int minute, int second) {
		hourPicker.setValue(hour);
		minutePicker.setValue(minute);
		secondPicker.setValue(second);
	}

	public int getHour() {
		return hourPicker.getValue();
	}

	public int getMinute() {
		return minutePicker.getValue();
	}

	public int getSecond() {
		return secondPicker.getValue();
	}
}
