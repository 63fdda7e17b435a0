/*
 * Builds a settings screen where the user reorders and toggles the items of a time display, backed
 * by default SharedPreferences. onCreate applies theme and language, resolves each label from
 * ShowTimeAdapter.labelIds, and reads each item's on/off state through loadDisplayOptions. It then
 * arranges items by the stored "key_order_item" indexes and hands both lists to a ShowTimeAdapter.
 * Drag callbacks from a ShowTimeDragListView forward moves to that adapter and restyle the dragged
 * row. A popup menu can restore the default order, and on creation the screen marks the display
 * enabled and starts ShowTimeService when overlay drawing is allowed.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ShowTimeDragListActivity extends ListActivity {
	/**
	 * labels and checkStates are indexed by an item's fixed position in ShowTimeAdapter.labelIds,
	 * while items and checkedItems hold the same data in the current display order and are the
	 * lists the adapter is built on.
	 */
	String[]              labels;
	Boolean[]             checkStates;
	ArrayList             items;
	ArrayList             checkedItems; 
	TextView              reorderLabel;
	ImageView             dotButton;
	SharedPreferences     prefs;
	Context               context;
	ShowTimeAdapter       adapter;

	/**
	 * Receives adapter positions from the list view on release; the adapter reorders its data, and
	 * invalidateViews redraws the visible rows from it.
	 */
	private OrderChangeListener dropListener = new OrderChangeListener() {
		@Override
		public void onItemMoved(int from, int to) {
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof ShowTimeAdapter) {
				((ShowTimeAdapter) adapter).onItemMoved(from, to);
				getListView().invalidateViews();
			}
		}
	};

	/* Leave it now */
	private OrderedItems removeListener = new OrderedItems() {
	};

	private ListEventListener dragListener = new ListEventListener() {
		// Alpha 0x88 gives a grey that is roughly half opaque.
		int backgroundColor = 0x88B1B1B1;
		// Captured in onViewLongClicked; if onViewClicked runs before any long click, it stays 0
		// and the row gets a fully transparent background.
		int defaultBackgroundColor;

		@Override
		public void onItemSelected(int position, int itemId, ListView listView) {

		}
		
		@Override
		public void onViewClicked(View view) {
			view.setVisibility(View.VISIBLE);
			/* Set the original color backgound */
			view.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = view.findViewById(R.id.ImageView01);
			if (iv != null) {
				iv.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onViewLongClicked(View view) {
			view.setVisibility(View.INVISIBLE);
			/* Get the original color backgound */
			defaultBackgroundColor = view.getDrawingCacheBackgroundColor();
			/* Set the backgound to semi transparent color */
			view.setBackgroundColor(backgroundColor);
			ImageView iv = view.findViewById(R.id.ImageView01);
			if (iv != null) {
				iv.setVisibility(View.INVISIBLE);
			}
		}
	};
    /**
     * Clears every state, then maps preferences to fixed indexes 0 to 15, so checkStates must
     * already hold at least 16 entries. Date and temperature are stored as numeric strings and
     * count as on when above zero, e.g. "2" gives true and "0" false; a non-numeric string throws
     * NumberFormatException.
     */
    public void loadDisplayOptions() {
    	int i, value;

    	for (i = 0; i < ShowTimeAdapter.labelIds.length; i++)
    		checkStates[i] = false;    	

		value = Integer.parseInt(prefs.getString("key_showtime_date_on", "0"));
		if (value > 0)  
			checkStates[0] = true;
		// Booleans are turned into 1 or 0 so they share the same greater-than-zero test.
		value = prefs.getBoolean("key_showtime_line_break1_on", false) ? 1 : 0;
		if (value > 0)  
			checkStates[1] = true;
		value = prefs.getBoolean("key_showtime_time_on", false) ? 1 : 0;
		if (value > 0)  
			checkStates[2] = true;
		value = prefs.getBoolean("key_showtime_line_break2_on", false) ? 1 : 0;
		if (value > 0)  
			checkStates[3] = true;
		value = prefs.getBoolean("key_showtime_show_battery", false) ? 1 : 0;
		if (value > 0)
			checkStates[4] = true;
		value = Integer.parseInt(prefs.getString("key_showtime_temperature_on", "0"));
		if (value > 0)  
			checkStates[5] = true;
		value = prefs.getBoolean("key_showtime_plug_on", false) ? 1 : 0;
		if (value > 0) 
			checkStates[6] = true;
		value = prefs.getBoolean("key_showtime_line_break3_on", false) ? 1 : 0;
		if (value > 0)
			checkStates[7] = true;
		value = prefs.getBoolean("key_showtime_network_on", false) ? 1 : 0;
		if (value > 0)
			checkStates[8] = true;
		value = prefs.getBoolean("key_showtime_line_break4_on", false) ? 1 : 0;
		if (value > 0)
			checkStates[9] = true;
		value = prefs.getBoolean("key_showtime_memo_on", false) ? 1 : 0;
		if (value > 0) 
			checkStates[10] = true;
		value = prefs.getBoolean("key_showtime_line_break5_on", false) ? 1 : 0;
		if (value > 0)
			checkStates[11] = true;
		value = prefs.getBoolean("key_timer_on", false) ? 1 : 0;
		if (value > 0) 
			checkStates[12] = true;
		value = prefs.getBoolean("key_showtime_memory_on", false) ? 1 : 0;
		if (value > 0) 
			checkStates[13] = true;
		value = prefs.getBoolean("key_showtime_volume_on", false) ? 1 : 0;
		if (value > 0) 
			checkStates[14] = true;
		value = prefs.getBoolean("key_showtime_fps_on", false) ? 1 : 0;
		if (value > 0) 
			checkStates[15] = true;
    }

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		// Always true, so the ads layout below is always hidden.
		boolean non_ads = true; /* hide ads banner */
		int theme = 0, themeValue = 0;
    	
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The theme must be set before super.onCreate and setContentView so the inflated views use
		// it; values other than 0 or 1 keep the manifest theme.
		themeValue = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
		ShowTimeApplication.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
		if (themeValue == 0) {
			theme = R.style.MyWhiteTheme;
			setTheme(theme);
		} else if (themeValue == 1) {
			theme = R.style.MyBlackTheme;
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showtime_drag_list);

		context = this;  /* For PopupMenu */
		RelativeLayout RL = (RelativeLayout) findViewById(R.id.RelativeLayoutAds);
		if (non_ads)
			RL.setVisibility(View.GONE);

		// Both arrays follow labelIds in length, so the preference indexes in loadDisplayOptions
		// have to stay within that length.
		labels = new String[ShowTimeAdapter.labelIds.length];
		checkStates = new Boolean[ShowTimeAdapter.labelIds.length];
		items = new ArrayList(labels.length);
		checkedItems = new ArrayList(labels.length);

		for (int i = 0; i < ShowTimeAdapter.labelIds.length; i++)
			labels[i] = getResources().getString(ShowTimeAdapter.labelIds[i]);

		// Must run before the ordering loop, which copies entries out of checkStates.
		loadDisplayOptions();

		// Slot i shows the item whose original index is stored under "key_order_item" + i, with i
		// itself as the default. For example, if slot 0 stores 2, the first row shows labels[2]
		// with checkStates[2]. A stored index outside labels throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < ShowTimeAdapter.labelIds.length; i++) {
			int idx = prefs.getInt("key_order_item" + i, i);
			items.add(labels[idx]);
			checkedItems.add(checkStates[idx]);
		}
		adapter = new ShowTimeAdapter(this, new int[] { R.layout.showtime_drag_item }, new int[] { R.id.TextView01 },
				new int[] { R.id.ToggleButton01 }, items, checkedItems);

		setListAdapter(adapter);
		
		ListView lv = getListView();
		
		// Drag support is wired up only when the layout's list view is a ShowTimeDragListView;
		// otherwise the list stays static.
		if (lv instanceof ShowTimeDragListView) {
			ShowTimeDragListView elv = (ShowTimeDragListView) lv;
			elv.setDropListener(dropListener);
			elv.setRemoveListener(removeListener);
			elv.setDragListener(dragListener);
		}
		
		/* Reset Button */
        dotButton = (ImageView) findViewById(R.id.ImageViewDot);
        
        dotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// context holds the activity so the popup and dialog get an activity context.
            	PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.list_option, popup.getMenu());
    	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
    	            @Override
    	            public boolean onMenuItemClick(MenuItem item) {
    	                switch (item.getItemId()) {
    					// Reset asks for confirmation first; only the positive button changes
    					// anything.
    					case R.id.listOptionReset:
    						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    						alertDialogBuilder.setTitle(getResources().getString(R.string.str_reset));
    						alertDialogBuilder.setPositiveButton(getResources().getString(android.R.string.yes),
    								new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int id) {
    								Toast.makeText(getBaseContext()
    										, getResources().getString(R.string.str_reset)
    										, Toast.LENGTH_LONG).show();
    								// Reloads on/off states from preferences, writes the identity
    								// order back, and overwrites both lists in place. The adapter
    								// was built on these same list objects, so
    								// notifyDataSetChanged alone is enough to redraw in default
    								// order.
    								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    								loadDisplayOptions();
    						    	for (int i = 0; i < adapter.labelIds.length; i++) {
    						    		editor.putInt("key_order_item" + i, i);
    						    		items.set(i, labels[i]);
    						    		checkedItems.set(i, checkStates[i]);
    						    	}
    								editor.commit();
    								adapter.notifyDataSetChanged();
    							}
    						});
    						alertDialogBuilder.setNegativeButton(getResources().getString(android.R.string.no),
    								new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int id) {
    								dialog.cancel();
    							}
    						});
    						AlertDialog alertDialog = alertDialogBuilder.create();
    						alertDialog.show();
    	                    // Returning true marks the reset item as handled; any other menu id
    	                    // returns false.
    	                    return true;
    					default:
    						break;
    	                }
             
    	                return false;
    	            }
    	        });
    	        popup.show();          
            }
        });
		
		reorderLabel = (TextView) findViewById(R.id.TextViewReorder);
		/* Enable it to scroll text */
		reorderLabel.setSelected(true);
		
		SharedPreferences.Editor editor = prefs.edit();  
		// Committed synchronously each time the screen is created, so opening it always marks the
		// display as enabled.
		editor.putBoolean("key_showtime_on", true);
		editor.commit();

		// Before API 23 overlay drawing needs no runtime grant; from API 23 on,
		// Settings.canDrawOverlays must report it, or the user only gets a toast.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context))) {
			// The service's static isRunning flag keeps a second start from happening, and the
			// widget is updated only when the service is started here.
			if (!ShowTimeService.isRunning) {
				Intent i = new Intent(this, ShowTimeService.class);
				startService(i);
				ShowTimeService.updateWidget(this, true);
			}
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.str_overlay_permission)
					, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
