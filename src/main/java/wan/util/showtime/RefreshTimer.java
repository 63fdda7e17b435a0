package wan.util.showtime;

import android.os.Handler;

/**
 * Sends its handler an empty message every interval ms on the handler's thread, until paused or
 * finished. A change of interval takes effect from the next tick.
 */
public class RefreshTimer {
	Handler handler;
	int interval;
	private boolean paused = false;
	private boolean finished = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (paused || finished) return;
			handler.sendEmptyMessage(0);
			handler.postDelayed(this, interval);
		}
	};

	public RefreshTimer(Handler handler, int interval) {
		this.handler = handler;
		this.interval = interval;
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, interval);
	}

	public void pause() {
		paused = true;
		handler.removeCallbacks(tick);
	}

	/**
	 * Starts ticking again after a pause; a running timer keeps its schedule.
	 */
	public void resume() {
		if (finished || !paused) return;
		paused = false;
		handler.postDelayed(tick, interval);
	}

	public void finish() {
		finished = true;
		handler.removeCallbacks(tick);
	}
}
