/*
 * Callback reporting that a list item moved from one index to another.
 */
package wan.util.showtime;

public interface OrderChangeListener {
  void onItemMoved(int from, int to);
}
