/*
 * Shows labelled toggle rows backed by the default shared preferences and remembers how the rows
 * were reordered. All its keys carry a 2 suffix, so its order map (key_order_item2<n>) and its
 * switches are stored apart from the unsuffixed keys. Moving a row edits the caller's labels and
 * states lists in place and rotates the order map to match. A toggle click maps the displayed
 * position back to the original item index, which decides the preference written.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public final class ShowTimeAdapter2 extends BaseAdapter implements OrderedItems, OrderChangeListener {

  /**
   * Only index 0 of each id array is used: one layout, one title view id and one toggle view id
   * for every row.
   */
  private int[] layoutIds;
  private int[] titleIds;
  private int[] toggleIds;
  private LayoutInflater inflater;
  /**
   * Parallel caller-owned lists of String labels and Boolean states, indexed by displayed row.
   */
  private ArrayList labels;
  private ArrayList states;
  /**
   * Overwritten by each getView call with the holder of the row currently being bound.
   */
  private ViewHolder holder = null;
  private Context context;
  /**
   * Opened once in setup and shared by all toggle click handlers.
   */
  SharedPreferences prefs;
  SharedPreferences.Editor editor;

  public ShowTimeAdapter2(Context context, int[] layoutIds, int[] titleIds, int[] toggleIds,
      ArrayList labels, ArrayList states) {
    setup(context, layoutIds, titleIds, toggleIds, labels, states);
  }

  private void setup(Context context, int[] layoutIds, int[] titleIds, int[] toggleIds,
                     ArrayList labels, ArrayList states) {
    inflater = LayoutInflater.from(context);
    this.titleIds = titleIds;
    this.toggleIds = toggleIds;
    this.layoutIds = layoutIds;
    this.labels = labels;
    this.states = states;
    this.context = context;
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    editor = prefs.edit();
  }

  /**
   * Sixteen string ids ordered like the switch cases 0 to 15 below.
   */
  static int[] labelIds = {
    R.string.str_prepost_date,
    R.string.str_prepost_line,
    R.string.str_prepost_time,
    R.string.str_prepost_line,
    R.string.str_prepost_battery,
    R.string.str_prepost_temperature,
    R.string.str_prepost_plug,
    R.string.str_prepost_line,
    R.string.str_prepost_network,
    R.string.str_prepost_line,
    R.string.str_prepost_memo,
    R.string.str_prepost_line,
    R.string.str_prepost_timer,
    R.string.str_prepost_memory,
    R.string.str_prepost_volume,
    R.string.str_prepost_fps,
  };

  /**
   * Reorders both lists, then shifts the saved original indices between from and to by one slot
   * toward from. The moved item's index is placed at to. Missing keys default to their own
   * position.
   */
  @Override
  public void onItemMoved(int from, int to) {
    String labelMoved = (String) labels.get(from);
    // remove(int) followed by add(to, ...) leaves the item at final index to.
    labels.remove(from);
    labels.add(to, labelMoved);
    Boolean stateMoved = (Boolean) states.get(from);
    states.remove(from);
    states.add(to, stateMoved);

    // preferences
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Local prefs and editor hide the fields inside this method.
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("key_order_item2" + to, prefs.getInt("key_order_item2" + from, from));
    // Example with no saved order, from 0 and to 2: key 2 gets 0, the loop sets key 0 to 1 and key
    // 1 to 2, giving the map 1, 2, 0.
    if (from > to) {
      for (int i = from; i > to; i--) {
        editor.putInt("key_order_item2" + i, prefs.getInt("key_order_item2" + (i - 1), (i - 1)));
      }
    } else {
      for (int i = from; i < to; i++) {
        editor.putInt("key_order_item2" + i, prefs.getInt("key_order_item2" + (i + 1), (i + 1)));
      }
    }
    // Synchronous commit, so the new map is readable as soon as this returns.
    editor.commit();
  }

  /**
   * Row index to original item index; an unsaved row maps to itself.
   */
  public int getOrderedPosition(int position) {
    return prefs.getInt("key_order_item2" + position, position);
  }

  @Override
  public int getCount() {
    return labels.size();
  }

  /**
   * Returns no item objects; bound data comes from labels and states by position.
   */
  @Override
  public Object getItem(int position) {
    return null;
  }

  /**
   * Position doubles as id, so ids follow the current order.
   */
  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      // Creates the row and caches its two child views in a holder stored as the view's tag.
      view = inflater.inflate(layoutIds[0], null);
      holder = new ViewHolder();
      holder.label = (TextView) view.findViewById(titleIds[0]);
      holder.toggle = (ToggleButton) view.findViewById(toggleIds[0]);
      // Alpha 200 out of 255 dims the toggle background.
      holder.toggle.getBackground().setAlpha(200);
      holder.toggle.setClickable(false);
      holder.toggle.setFocusable(false);
      view.setTag(holder);
    } else {
      holder = (ViewHolder)view.getTag();
    }
    // Replaced on each bind so the handler captures this row's position, not the one the recycled
    // view first showed.
    holder.toggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With the map 1, 2, 0, clicking row 0 resolves to item 1 and switches
        // key_showtime_line_break1_on2.
        int orderedPosition = getOrderedPosition(position);
        if (((ToggleButton) v).isChecked()) {
          switch (orderedPosition) {
            case 0:
              // String-valued keys: switching on copies the saved _prev2 value, defaulting to "1",
              // and switching off writes "0".
              editor.putString("key_showtime_date_on2", prefs.getString("key_showtime_date_prev2", "1"));
              break;
            case 1:
              editor.putBoolean("key_showtime_line_break1_on2", true);
              break;
            case 2:
              editor.putBoolean("key_showtime_time_on2", true);
              break;
            case 3:
              editor.putBoolean("key_showtime_line_break2_on2", true);
              break;
            case 4:
              editor.putBoolean("key_showtime_show_battery2", true);
              break;
            case 5:
              editor.putString("key_showtime_temperature_on2", prefs.getString("key_showtime_temperature_prev2", "1"));
              break;
            case 6:
              editor.putBoolean("key_showtime_plug_on2", true);
              break;
            case 7:
              editor.putBoolean("key_showtime_line_break3_on2", true);
              break;
            case 8:
              editor.putBoolean("key_showtime_network_on2", true);
              break;
            case 9:
              editor.putBoolean("key_showtime_line_break4_on2", true);
              break;
            case 10:
              editor.putBoolean("key_showtime_memo_on2", true);
              break;
            case 11:
              editor.putBoolean("key_showtime_line_break5_on2", true);
              break;
            case 12:
              editor.putBoolean("key_timer_on2", true);
              break;
            case 13:
              editor.putBoolean("key_showtime_memory_on2", true);
              break;
            case 14:
              editor.putBoolean("key_showtime_volume_on2", true);
              break;
            case 15:
              editor.putBoolean("key_showtime_fps_on2", true);
              break;
          }
          // If orderedPosition is beyond 15, no case matches and nothing is written, though states
          // is still updated.
          editor.commit();
          // Mirrors the click into states so later rebinds show it.
          states.set(position, true);
        } else {
          switch (orderedPosition) {
            case 0:
              editor.putString("key_showtime_date_on2", "0");
              break;
            case 1:
              editor.putBoolean("key_showtime_line_break1_on2", false);
              break;
            case 2:
              editor.putBoolean("key_showtime_time_on2", false);
              break;
            case 3:
              editor.putBoolean("key_showtime_line_break2_on2", false);
              break;
            case 4:
              editor.putBoolean("key_showtime_show_battery2", false);
              break;
            case 5:
              editor.putString("key_showtime_temperature_on2", "0");
              break;
            case 6:
              editor.putBoolean("key_showtime_plug_on2", false);
              break;
            case 7:
              editor.putBoolean("key_showtime_line_break3_on2", false);
              break;
            case 8:
              editor.putBoolean("key_showtime_network_on2", false);
              break;
            case 9:
              editor.putBoolean("key_showtime_line_break4_on2", false);
              break;
            case 10:
              editor.putBoolean("key_showtime_memo_on2", false);
              break;
            case 11:
              editor.putBoolean("key_showtime_line_break5_on2", false);
              break;
            case 12:
              editor.putBoolean("key_timer_on2", false);
              break;
            case 13:
              editor.putBoolean("key_showtime_memory_on2", false);
              break;
            case 14:
              editor.putBoolean("key_showtime_volume_on2", false);
              break;
            case 15:
              editor.putBoolean("key_showtime_fps_on2", false);
              break;
          }
          editor.commit();
          states.set(position, false);
        }
      }
    });
    // Needs a non-null Boolean, since setChecked unboxes it.
    Boolean state = (Boolean) states.get(position);
    holder.toggle.setChecked(state);
    CharSequence label = (CharSequence) labels.get(position);
    holder.label.setText(label);
    return view;
  }

  static class ViewHolder {
    TextView label;
    ToggleButton toggle;
  }
}
