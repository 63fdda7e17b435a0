/*
 * Handler that, for any message, calls updateDisplay on its ShowTimeService context and discards
 * any exception, including a failed cast.
 */
package wan.util.showtime;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ShowTimeHandler extends Handler {
  Context context;
  ShowTimeHandler(Context c) {
    this.context = c;
  }
  @Override
  public void handleMessage(Message msg) {
    try {
      ((ShowTimeService)context).updateDisplay();
    } catch (Exception ex) {
    }
  }
}
