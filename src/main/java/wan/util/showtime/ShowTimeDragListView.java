/*
 * Extends ListView so a row can be dragged to a new position when the press lands in the left
 * quarter of the list. On press, a bitmap copy of the row is added as a separate window through
 * WindowManager and repositioned on every later touch event while the finger moves. On release or
 * cancel, the copy is removed and the start and drop adapter positions go to the
 * OrderChangeListener. The ListEventListener is told when a row is lifted, when it is restored,
 * and of each touch position in between.
 */
package wan.util.showtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class ShowTimeDragListView extends ListView {
	/**
	 * dropPosition and startPosition are adapter positions from pointToPosition and may be
	 * INVALID_POSITION.
	 */
	int dropPosition;
	/**
	 * Distance from the row's screen top to the touch point, minus the list's screen offset, so y
	 * minus this value is the row's top in screen coordinates.
	 */
	int dragOffsetY;
	/**
	 * Set only by a press in the left quarter; while true, every touch event is consumed here.
	 */
	boolean dragging;
	int startPosition;
	ImageView dragImage;
	OrderChangeListener dropListener;
	OrderedItems removeListener;
	ListEventListener dragListener;

	public ShowTimeDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    /**
     * Move the drag view.
     */
	private void moveDragView(int pointX, int pointY) {
		if (dragImage != null) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) dragImage.getLayoutParams();
			lp.x = pointX;
			lp.y = pointY - dragOffsetY;
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.updateViewLayout(dragImage, lp);
			if (dragListener != null) {
				dragListener.onItemSelected(pointX, pointY, null);
			}
		}
	}
    /**
     * Create the drag view.
     */
	private void createDragView(int position, int y) {
		// Clears any overlay still left from an earlier drag before a new one is made.
		removeDragView(position);
		// position is a child index among visible rows, not an adapter position.
		View view = getChildAt(position);
		if (view == null)
			return;
		view.setDrawingCacheEnabled(true);
		if (dragListener != null) {
			dragListener.onViewLongClicked(view);
		}
		// Copying the drawing cache gives the overlay its own bitmap, independent of the row's
		// cache.
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.gravity = Gravity.TOP;
		lp.x = 0;
		lp.y = y - dragOffsetY;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touch events keep reaching the list beneath while
        // the copy floats over it.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.windowAnimations = 0;
        Context context = getContext();
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(image, lp);
        dragImage = image;
	}
    /**
     * Remove the drag view.
     */
	private void removeDragView(int position) {
		if (dragImage != null) {
			if (dragListener != null) {
				/* Get selected view by position in ListView */
				View view = getChildAt(position);
				dragListener.onViewClicked(view);
			}
			dragImage.setVisibility(View.GONE);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragImage);
			// Dropping the drawable and the reference lets a new overlay be created on the next
			// press.
			dragImage.setImageDrawable(null);
			dragImage = null;
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		// Only presses with x below a quarter of the width start a drag; with an 800 pixel wide
		// list, x must be under 200.
		if (action == MotionEvent.ACTION_DOWN && x < this.getWidth() / 4) {
			dragging = true;
		}
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startPosition = pointToPosition(x, y);
			if (startPosition != INVALID_POSITION) {
				int mItemPosition = startPosition - getFirstVisiblePosition();
				// Example: list top at screen y 300, touch y 120, row top 100, raw y 420. Offset
				// becomes 20 minus 300, or -280, so the window y is 120 plus 280, which is 400,
				// the row's screen top.
				dragOffsetY = y - getChildAt(mItemPosition).getTop();
				dragOffsetY -= ((int) ev.getRawY()) - y;
				createDragView(mItemPosition, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
		default:
			// ACTION_CANCEL and other actions also end the drag here, and the drop is reported
			// only when both positions are valid.
			dragging = false;
			dropPosition = pointToPosition(x, y);
			removeDragView(startPosition - getFirstVisiblePosition());
			if (dropListener != null && startPosition != INVALID_POSITION && dropPosition != INVALID_POSITION) {
				dropListener.onItemMoved(startPosition, dropPosition);
			}
			break;
		}
		// Runs for every action; after release dragImage is null, so only press and move events
		// reposition the overlay.
		moveDragView(0, y);
		return true;
	}
	public void setDragListener(ListEventListener listener) {
		dragListener = listener;
	}
	public void setDropListener(OrderChangeListener l) {
		dropListener = l;
	}
	public void setRemoveListener(OrderedItems l) {
		removeListener = l;
	}
}
