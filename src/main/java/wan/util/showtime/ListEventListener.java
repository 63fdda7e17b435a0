/*
 * Callbacks for view clicks, long clicks and selection of list items.
 */
package wan.util.showtime;

import android.view.View;
import android.widget.ListView;

public interface ListEventListener {
  void onViewClicked(View v);
  void onViewLongClicked(View v);
  void onItemSelected(int position, int id, ListView list);
}
