/*
 * Renders ShowTimeTextView into bitmaps with native graphics and checks exact pixel colours: the
 * outline colour appears only while the stroke is on, and rotations move where the ink lies. text
 * builds a 60 px black label, draw lays it out at its natural size onto white and saves a PNG, and
 * count and heaviest measure the result.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewTest extends ShowTimeTestBase {

	/** Draws the view as the overlay window would, and keeps a PNG of it under target/. */
	static Bitmap draw(ShowTimeTextView view, String name) throws Exception {
		// Unspecified measure specs give the view its natural size, so after rotate90 the bitmap's
		// shape shows whether width and height were swapped.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// A white background means only glyph pixels are black and only outline pixels red, which
		// count and heaviest match exactly.
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	static ShowTimeTextView text(String text) {
		ShowTimeTextView view = new ShowTimeTextView(RuntimeEnvironment.getApplication());
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
		view.setTextColor(Color.BLACK);
		view.setText(text);
		return view;
	}

	static int count(Bitmap bitmap, int colour) {
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == colour) n++;
		return n;
	}

	/** Row (or column) of the most ink, as a fraction of the height (or width). */
	static float heaviest(Bitmap bitmap, boolean rows) {
		int outer = rows ? bitmap.getHeight() : bitmap.getWidth(), inner = rows ? bitmap.getWidth() : bitmap.getHeight();
		// bestCount starts at -1 so the first line wins even with no ink, making a blank bitmap
		// return 0; with strict > ties keep the earlier line.
		int best = 0, bestCount = -1;
		for (int i = 0; i < outer; i++) {
			int c = 0;
			for (int j = 0; j < inner; j++) if (bitmap.getPixel(rows ? j : i, rows ? i : j) == Color.BLACK) c++;
			if (c > bestCount) { bestCount = c; best = i; }
		}
		// For example, a bitmap 80 high whose heaviest row is 20 gives 0.25.
		return (float) best / outer;
	}

	@Test
	public void outlineShowsInItsColourOnlyWhileOn() throws Exception {
		ShowTimeTextView view = text("12:34");
		view.setTextStroke(true);
		view.setTextStrokeWidth(6);
		view.setTextStrokeColor(Color.RED);
		assertTrue(count(draw(view, "textview-outline"), Color.RED) > 50);
		view.setTextStroke(false);
		assertEquals(0, count(draw(view, "textview-plain"), Color.RED));
	}

	@Test
	public void rotationTurnsTheText() throws Exception {
		ShowTimeTextView view = text("T");
		// The crossbar of a T is its heaviest row and sits in the top half; after rotate180 it
		// must land in the bottom half.
		assertTrue(heaviest(draw(view, "textview-0"), true) < 0.5f);
		view.rotate180();
		assertTrue(heaviest(draw(view, "textview-180"), true) > 0.5f);

		// Four letters make the text wider than tall, so a taller-than-wide bitmap after rotate90
		// proves the turn, and the crossbars must then fall in the right half.
		view = text("TTTT");
		view.rotate90();
		Bitmap tall = draw(view, "textview-90");
		assertTrue(tall.getHeight() > tall.getWidth());
		assertTrue(heaviest(tall, false) > 0.5f);
	}
}
