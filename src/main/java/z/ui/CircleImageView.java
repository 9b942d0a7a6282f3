/*
 * Clips an ImageView's drawing to a rounded shape over the view's full bounds. Every constructor
 * first forces a software layer. onDraw then wraps the normal image drawing between Rounds.open
 * and Rounds.close.
 */
package z.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import z.gdi.DrawUtil.Rounds;

public class CircleImageView extends ImageView {
	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayer();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayer();
	}

	public CircleImageView(Context context) {
		super(context);
		initLayer();
	}

	private void initLayer() {
		// setLayerType exists only from API 11, so older versions skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the image inside a rounded mask covering the whole view
		Rect rt = new Rect(0, 0, getWidth(), getHeight());
		// The shape is sized from the view's current width and height, so it follows resizing. The
		// value from open must be passed to close after super.onDraw, so the canvas state is
		// restored.
		int nSave = Rounds.open(canvas, rt, new Rounds().set(rt.width(), rt.height()));
		super.onDraw(canvas);
		Rounds.close(canvas, nSave);
	}
}
