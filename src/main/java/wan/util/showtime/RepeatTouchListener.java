/*
 * Turns a press and hold on a view into repeated clicks. The click listener fires once on touch
 * down, again after initialDelay milliseconds, then every repeatInterval milliseconds until the
 * finger lifts or the gesture is cancelled. A Handler runs a Runnable that posts itself again each
 * time, and pressedView carries the touched view from the down event to each repeat.
 */
package wan.util.showtime;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatTouchListener implements View.OnTouchListener {

  /**
   * Bound to the looper of the thread that constructs the listener, so repeats run on that thread.
   */
  private Handler handler = new Handler();
  private int initialDelay;
  private final int repeatInterval;
  private final View.OnClickListener clickListener;
  private View pressedView;

  public RepeatTouchListener(int initialDelay, int repeatInterval, View.OnClickListener clickListener) {
    if (clickListener == null) {
      throw new IllegalArgumentException("null runnable");
    }
    if (initialDelay < 0 || repeatInterval < 0) {
      throw new IllegalArgumentException("negative interval");
    }

    this.initialDelay = initialDelay;
    this.repeatInterval = repeatInterval;
    this.clickListener = clickListener;
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Clears any chain still queued before starting a new one. With delay 400 and interval
        // 100, clicks land at 0, 400, 500, 600 ms and so on.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, initialDelay);
        pressedView = view;
        pressedView.setPressed(true);
        clickListener.onClick(view);
        // Returning true claims the gesture, so the up or cancel event that stops the repeats is
        // delivered here.
        return true;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        handler.removeCallbacks(repeater);
        pressedView.setPressed(false);
        pressedView = null;
        return true;
    }
    return false;
  }

  private Runnable repeater = new Runnable() {
    @Override
    public void run() {
      // Posts itself again before clicking, so the chain continues until onTouch removes it.
      handler.postDelayed(RepeatTouchListener.this.repeater, repeatInterval);
      clickListener.onClick(pressedView);
      }
  };
}
