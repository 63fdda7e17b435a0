package wan.util.showtime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * The overlay's text. While the stroke is on, the text is drawn outlined in the stroke colour and
 * width beneath the filled text. It is drawn turned by 0, 90 or 180 degrees; at 90 the measured
 * width and height are swapped, so the text runs top to bottom.
 */
public class ShowTimeTextView extends TextView {
	int rotation = 0;
	boolean strokeOn = false;
	int strokeWidth = 0;
	int strokeColor = 0xff000000;

	public ShowTimeTextView(Context context) {
		super(context);
	}

	public void rotate0() {
		setRotationDegrees(0);
	}

	public void rotate90() {
		setRotationDegrees(90);
	}

	public void rotate180() {
		setRotationDegrees(180);
	}

	void setRotationDegrees(int degrees) {
		rotation = degrees;
		requestLayout();
		invalidate();
	}

	public void setTextStroke(boolean on) {
		strokeOn = on;
		invalidate();
	}

	public void setTextStrokeWidth(int width) {
		strokeWidth = width;
		invalidate();
	}

	public void setTextStrokeColor(int color) {
		strokeColor = color;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (rotation == 90) {
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (layout == null) {
			super.onDraw(canvas);
			return;
		}
		canvas.save();
		if (rotation == 90) {
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);
		} else if (rotation == 180) {
			canvas.rotate(180, getWidth() / 2f, getHeight() / 2f);
		}
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		TextPaint paint = getPaint();
		paint.drawableState = getDrawableState();
		if (strokeOn && strokeWidth > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(strokeColor);
			layout.draw(canvas);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getCurrentTextColor());
		layout.draw(canvas);
		canvas.restore();
	}
}
