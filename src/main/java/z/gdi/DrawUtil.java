package z.gdi;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class DrawUtil {
	/**
	 * A rounded mask: open() saves the canvas and clips it to the rect with corner radii w/2, h/2;
	 * close() restores it.
	 */
	public static class Rounds {
		float rx;
		float ry;

		public Rounds set(int w, int h) {
			// Half the width and height round the rect into an ellipse: 40 by 30 gives radii 20
			// and 15.
			rx = w / 2f;
			ry = h / 2f;
			return this;
		}

		public static int open(Canvas canvas, Rect rect, Rounds rounds) {
			// This count must go to close() so the clip is undone; nested opens unwind by their
			// own counts.
			int save = canvas.save();
			Path path = new Path();
			path.addRoundRect(new RectF(rect), rounds.rx, rounds.ry, Path.Direction.CW);
			canvas.clipPath(path);
			return save;
		}

		public static void close(Canvas canvas, int saveCount) {
			canvas.restoreToCount(saveCount);
		}
	}
}
