/*
 * Robolectric tests of CameraActivity. Each test registers camera 0 as back-facing and turns on
 * the camera system feature before building the activity, then drives it and checks the outcome.
 * One test waits for the preview to be added to mFrameLayoutCamera, clicks the take-picture button
 * and checks the returned path. The other holds back AsyncTask work until the activity is
 * destroyed, then checks that mCamera is null.
 */
package com.solvolio.health.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.solvolio.health.AppTest;
import com.solvolio.health.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class CameraActivityTest extends AppTest {

	@Test
	public void takesAPictureAndReturnsItsPath() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		final CameraActivity shown = Robolectric.buildActivity(CameraActivity.class).setup().get();
		assertEquals(View.INVISIBLE, shown.findViewById(R.id.buttonSwitchPicture).getVisibility());
		// Clicks only once the camera frame layout holds exactly one child, so the click comes
		// after the preview is in place.
		waitFor("the camera preview", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown.mFrameLayoutCamera.getChildCount() == 1;
			}
		});
		shown.findViewById(R.id.buttonTakePicture).performClick();
		assertTrue(shown.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
		// The result intent carries the path as a string under FILE_PATH, and the file must sit
		// directly in the activity's cache directory.
		File picture = new File(shadowOf(shown).getResultIntent().getStringExtra(CameraActivity.FILE_PATH));
		assertTrue(picture.exists());
		assertEquals(shown.getCacheDir(), picture.getParentFile());
	}

	@Test
	public void leavingWhileTheCameraOpensReleasesIt() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		final List<Runnable> opening = new ArrayList<Runnable>();
		// This executor only collects runnables, so every AsyncTask the activity starts stays
		// pending until it is run by hand below.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable r) {
				opening.add(r);
			}
		});
		ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// The first held task runs only after destroy; get(0) throws if the activity queued none.
		// The final idle lets anything the task posted to the main looper run, after which mCamera
		// must be null.
		opening.get(0).run();
		idle();
		assertNull(c.get().mCamera);
	}
}
