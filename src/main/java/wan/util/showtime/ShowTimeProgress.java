/*
 * A slider preference that stores an int between the min and max attributes and shows it as the
 * number followed by a unit marker. The constructors read layout attributes and build one SeekBar
 * whose range is max minus min, so bar progress equals value minus min. onCreateView inflates the
 * row. onBindView moves that same SeekBar into the row's container and wires the left and right
 * buttons to step the progress by one. onProgressChanged clamps the value, snaps it to the
 * interval, asks the change listener and persists the accepted value.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ShowTimeProgress extends Preference implements SeekBar.OnSeekBarChangeListener
{
	//Namespaces to read attributes
	private String androidNamespace = "http://schemas.android.com/apk/res/android";
	/**
	 * Custom attributes such as min, units, unitsLeft, unitsRight, unitsMarker and interval are
	 * read under this app namespace; only max comes from the android namespace.
	 */
	private String appNamespace = "http://schemas.android.com/apk/res/wan.util.showtime";

	//Attribute values with defaults
	private int defaultValue = 70;
	private int maxValue = 100;
	private int minValue = 0;
	/**
	 * Step size used for snapping in onProgressChanged; 1 means no snapping.
	 */
	private int interval = 1;
	private String unitsLeft = "";
	private String unitsRight = "";
	private String unitsMarker = "";

	private SeekBar seekBar;
	private TextView percentText;
	private Button leftButton;
	private Button rightButton;

	//Current value
	private int value;
	/**
	 * Row inflated by onCreateView; it stays null if inflation failed, and then dependency changes
	 * leave the SeekBar's enabled state untouched.
	 */
	private RelativeLayout layout;


	public ShowTimeProgress(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public ShowTimeProgress(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	//Initialize
	private void init(Context context, AttributeSet attrs)
	{
		readAttributes(attrs);
		// A SeekBar counts from 0, so its max is the span max minus min; for min 10 and max 50 the
		// bar runs 0 to 40.
		seekBar = new SeekBar(context, attrs);
		seekBar.setMax(maxValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);
	}

	//Read string attributes
	private String getStringAttribute(AttributeSet attrs, String namespace, String name, String defaultVal)
	{
		String value = attrs.getAttributeValue(namespace, name);

		if(value == null)
			value = defaultVal;

		return value;
	}

	//Read attribute values
	private void readAttributes(AttributeSet attrs)
	{
		maxValue = attrs.getAttributeIntValue(androidNamespace, "max", 100);
		minValue = attrs.getAttributeIntValue(appNamespace, "min", 0);
		unitsLeft = getStringAttribute(attrs, appNamespace, "unitsLeft", "");
		String units = getStringAttribute(attrs, appNamespace, "units", "");   
		// unitsRight falls back to the generic units attribute, then to an empty string.
		unitsRight = getStringAttribute(attrs, appNamespace, "unitsRight", units);
		unitsMarker = getStringAttribute(attrs, appNamespace, "unitsMarker", "%");

		try
		{
			// A non-numeric interval is swallowed by the empty catch, leaving the step at 1.
			String newInterval = attrs.getAttributeValue(appNamespace, "interval");
			if(newInterval != null)
				interval = Integer.parseInt(newInterval);
		}
		catch(Exception e)
		{
		}
	}

	//Set the seekbar value and store it
	public void setValue(int value)
	{
		this.value = value;
		// This version also persists the value; the visible bar and label change only at the next
		// bind through updateViews.
		persistInt(value);
	}


	//Update a SeekBarPreference view with our current state
	protected void updateViews(View view)
	{
		try {
			RelativeLayout layout = (RelativeLayout)view;
			percentText = (TextView)layout.findViewById(R.id.textViewPercent);
			percentText.setText(String.valueOf(value) + unitsMarker);   
			// The stored value is shifted back into the bar's 0-based range.
			seekBar.setProgress(value - minValue);

			TextView unitsRightText = (TextView)layout.findViewById(R.id.seekBarPrefUnitsRight);
			unitsRightText.setText(unitsRight);

			TextView unitsLeftText = (TextView)layout.findViewById(R.id.seekBarPrefUnitsLeft);
			unitsLeftText.setText(unitsLeft);               
		} catch (Exception e) {

		}
	}


	@Override
	public void onBindView(View view)
	{       
		super.onBindView(view);


		try {        // get the seekbar's current parent and the new container
			// The SeekBar object outlives rebuilt row views, and a view cannot have two parents,
			// so it is removed from its previous parent before being added to the new container.
			ViewParent oldContainer = seekBar.getParent();
			ViewGroup newContainer = (ViewGroup)view.findViewById(R.id.seekBarPrefBarContainer);

			leftButton = (Button)view.findViewById(R.id.buttonLeft);
			// Steps go through setProgress, so onProgressChanged applies the same clamping,
			// interval and listener checks as a drag.
			leftButton.setOnTouchListener(new RepeatTouchListener(300, 50, new View.OnClickListener() {

				public void onClick(View arg0) {
					int seek = seekBar.getProgress();
					seekBar.setProgress(seek - 1);

				}
			}));
			rightButton = (Button)view.findViewById(R.id.buttonRight);
			rightButton.setOnTouchListener(new RepeatTouchListener(300, 50, new View.OnClickListener() {
				public void onClick(View arg0) {
					int seek = seekBar.getProgress();
					seekBar.setProgress(seek + 1);

				}
			}));  

			if(oldContainer != newContainer)
			{
				// remove the seekbar from the old view
				if(oldContainer != null)
					((ViewGroup) oldContainer).removeView(seekBar);

				// remove the existing seekbar (there may not be one) and add ours
				newContainer.removeAllViews();
				newContainer.addView(seekBar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		} catch (Exception e) {

		}
		// The bar is disabled when the row is disabled, and the labels and bar position are
		// refreshed only after the SeekBar sits in its new container.
		if(layout != null && !layout.isEnabled()) seekBar.setEnabled(false);
		updateViews(view);
		notifyChanged();
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		layout = null;

		try {
			LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout)mInflater.inflate(R.layout.showtime_progress, parent, false);           
		} catch (Exception e) {
		}

		return layout;
	}

	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent)
	{
		super.onDependencyChanged(dependency, disableDependent);

		//Disable movement of seek bar when dependency is false
		if(layout != null)
			seekBar.setEnabled(!disableDependent);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{       
		// Reads the XML default as an int, falling back to 70.
		int defaultValue = ta.getInt(index, this.defaultValue);
		return defaultValue;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch)
	{
		int newInterval = 0;
		// Progress is shifted back by min and clamped; with a step other than 1 the value rounds
		// to the nearest multiple, e.g. interval 5 turns 12 into round(2.4)=2, giving 10, and 13
		// into round(2.6)=3, giving 15.
		newValue = newValue + minValue;

		if(newValue > maxValue)
			newValue = maxValue;
		else if(newValue < minValue)
			newValue = minValue;
		else if(interval != 1 && newValue % interval != 0)
		{
			float newValueFloat = newValue;
			newInterval = Math.round(newValueFloat/interval);
			newValue = interval * newInterval;
		}

		// change rejected, revert to the previous value
		if(!callChangeListener(newValue))
		{ 
			// If the listener refuses, the bar jumps back to the last accepted value, which can
			// trigger this method again with that value.
			seek.setProgress(value - minValue); 
			return; 
		}

		// change accepted, store it
		value = newValue;
		// Accepted values update the label and are persisted at once, not only when the drag
		// stops.
		percentText.setText(String.valueOf(newValue) + unitsMarker);
		persistInt(newValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		int val;
		if(restore) {
			// On restore, the persisted int is read with the current field as fallback; otherwise
			// the XML default is persisted, or 0 if it is not an Integer.
			val = getPersistedInt(this.value);
		} else {
			try {
				val = (Integer)defaultValue;
			} catch (Exception e) {
				val = 0;
			}
			persistInt(val);
		}
		this.value = val;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek)
	{}

	@Override
	public void onStopTrackingTouch(SeekBar seek)
	{    
		// notifyChanged makes the preference rebind its row, so the label and bar are redrawn from
		// the stored value after a drag.
		notifyChanged();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		seekBar.setEnabled(enabled);
	}

}
