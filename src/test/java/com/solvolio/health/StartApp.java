/*
 * Walks the decor view tree and prints the visible texts and web URLs, marking selected tabs with
 * [*]. It then lays the tree out at a fixed 480 by 800 and draws it into a bitmap using native
 * graphics. The serial check waits about ten seconds at most and never fails; it only prints what
 * the server received.
 */
package com.solvolio.health;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvolio.health.net.HttpContants;
import com.solvolio.health.tools.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn -q -Pstart test): starts the stand-in server, builds MainActivity under
 * HealthApplication as the manifest declares, prints what the main screen shows, saves it as
 * target/main-screen.png and shows the device serial that start-up registered with the server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Runs the tasks queued during setup so the printout sees the settled screen.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getString(R.string.app_name) + ": main screen ==");
		print(root);
		// Measuring and laying out at exactly the bitmap's 480 by 800 makes the drawn tree fill
		// the image whatever the default display size is.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File out = new File("target/main-screen.png");
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("screenshot: " + out.getAbsolutePath());
		String serial = Utils.getSerial(activity);
		// 200 tries of 50 ms add up to about ten seconds; unlike waitFor it does not fail on
		// timeout, since the printed line reports the set either way.
		for (int i = 0; i < 200 && !server.devices.contains(serial); i++) {
			Thread.sleep(50);
		}
		System.out.println("stand-in server " + HttpContants.getRootUrl() + " received device serials " + server.devices);
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Hidden views and their subtrees are skipped. A web view prints its last loaded URL
		// instead of its children, and a text view prints only when its text is not empty.
		if (v instanceof WebView) {
			System.out.println("web page: " + shadowOf((WebView) v).getLastLoadedUrl());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// A text also counts as selected when its direct parent is selected.
			System.out.println((v.isSelected() || ((View) v.getParent()).isSelected() ? "[*] " : "    ")
					+ ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
