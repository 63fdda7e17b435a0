/*
 * Handler that, for any message, calls refreshText on its ShowTimeService2 context and discards
 * any exception, including a failed cast.
 */
package wan.util.showtime;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ShowTimeHandler2 extends Handler {
  Context context;
  ShowTimeHandler2(Context c) {
    this.context = c;
  }
  @Override
  public void handleMessage(Message msg) {
    try {
      ((ShowTimeService2)context).refreshText();
    } catch (Exception ex) {
    }
  }
}
