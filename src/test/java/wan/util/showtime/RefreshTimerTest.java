/*
 * Checks RefreshTimer against a main-looper handler that counts its messages, advancing
 * Robolectric's clock in steps. Ticks arrive every interval, and a changed interval applies after
 * the tick already queued. Pause and finish stop the ticks; resume restarts them, except after
 * finish.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;

import org.junit.Test;

public class RefreshTimerTest extends ShowTimeTestBase {
	int ticks;

	void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void ticksEveryIntervalUntilPausedOrFinished() {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ticks++;
			}
		};
		RefreshTimer timer = new RefreshTimer(handler, 1000);
		timer.start();
		advance(999);
		assertEquals(0, ticks);
		// At 3000 ms the ticks due at 1000, 2000 and 3000 have run.
		advance(2001);
		assertEquals(3, ticks);

		// the tick already due at 4000 keeps its time, the ones after it come every 250 ms
		timer.interval = 250;
		advance(2000);
		// Ticks at 4000, 4250, 4500, 4750 and 5000 add five, giving 8.
		assertEquals(8, ticks);

		timer.pause();
		advance(5000);
		assertEquals(8, ticks);
		timer.resume();
		advance(200);
		// The first resume, at 10000, puts the next tick at 10250. The second resume, at 10200,
		// leaves the count at one new tick by then.
		timer.resume();
		advance(50);
		assertEquals(9, ticks);

		timer.finish();
		timer.resume();
		advance(5000);
		assertEquals(9, ticks);
	}
}
