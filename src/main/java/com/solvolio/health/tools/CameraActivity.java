/*
 * Camera screen that opens a camera off the UI thread, shows its live preview and, after one shot,
 * returns the JPEG file path in FILE_PATH and finishes. onCreate reads the requested picture
 * height from PIC_SIZE and starts InitCameraTask. That task shows a progress dialog, opens the
 * camera facing mCurrentCamera through safeCameraOpen in the background, then attaches a
 * CameraPreview that picks the preview and picture sizes. Switching reruns the same task, and
 * safeCameraOpen always releases the previous camera first. Because mCamera is touched from both
 * threads, opening and releasing are synchronized on the activity.
 */
package com.solvolio.health.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.solvolio.health.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CameraActivity extends Activity implements View.OnClickListener {

	Camera mCamera;
	CameraPreview mPreview;
	FrameLayout mFrameLayoutCamera;
	private static final int MSG_EXIT_CAMERA = 1;
	private static final int MSG_FAILED_CAMERA = 2;
	Handler mHdl;
	/**
	 * Requested picture height from the PIC_SIZE extra; 0 means the last size in the camera's own
	 * unsorted list is used.
	 */
	int mSize = 0;
	View mButtonSwitch;
	/**
	 * Holds a CameraInfo facing value, not a camera index; safeCameraOpen opens the first camera
	 * with this facing.
	 */
	int mCurrentCamera = CameraInfo.CAMERA_FACING_BACK;
	public static final String PIC_SIZE = "PIC_SIZE";
	public static final String FILE_PATH = "FILE_PATH";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tool_camera_layout);

		mHdl = new UiHandler(this);

		mFrameLayoutCamera = (FrameLayout) findViewById(R.id.frameLayoutCamera);

		findViewById(R.id.buttonTakePicture).setOnClickListener(this);
		mSize = getIntent().getIntExtra(PIC_SIZE, 0);

		mButtonSwitch = findViewById(R.id.buttonSwitchPicture);

		// With fewer than two cameras there is nothing to switch to, so the button is hidden and
		// detached.
		if (Camera.getNumberOfCameras() < 2) {
			mButtonSwitch.setVisibility(View.INVISIBLE);
			mButtonSwitch.setOnClickListener(null);
		} else {
			mButtonSwitch.setVisibility(View.VISIBLE);
			mButtonSwitch.setOnClickListener(this);
		}

		// The camera opens asynchronously, so mCamera stays null until the task's background step
		// returns.
		new InitCameraTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		releaseCameraAndPreview();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonTakePicture:
			funcTakePicture();
			break;
		case R.id.buttonSwitchPicture:
			funcSwitchPicture();
			break;

		default:
			break;
		}
	}

	/**
	 * The value toggles between CAMERA_FACING_BACK and CAMERA_FACING_FRONT and is matched against
	 * CameraInfo.facing, so it picks back versus front, not a raw camera index.
	 */
	private void funcSwitchPicture() {
		if (CameraInfo.CAMERA_FACING_FRONT == mCurrentCamera) {
			mCurrentCamera = CameraInfo.CAMERA_FACING_BACK;
		} else {
			mCurrentCamera = CameraInfo.CAMERA_FACING_FRONT;
		}
		new InitCameraTask().execute();
	}

	private void funcTakePicture() {
		Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            	// The name is the current time in milliseconds, e.g. 123456789.jpg, stored in the
            	// app cache directory.
            	String fn = new Date().getTime() + ".jpg";
            	File pictureFile = new File(getCacheDir(), fn);
            	Intent it = new Intent();

                try {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }
                    // FILE_PATH is added only after a successful write; if the write fails, the
                    // caller still gets RESULT_OK but no path.
                    it.putExtra(FILE_PATH, pictureFile.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                // The saved JPEG is read back for its EXIF orientation. For 90, 180 or 270, the
                // decoded bitmap is rotated by that amount and written at quality 80 over the same
                // file.
                try {
                	int degree = 0;
         		   ExifInterface exifInterface = new ExifInterface(pictureFile.getAbsolutePath());
         		   
         		   int o = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
         				  ExifInterface.ORIENTATION_NORMAL);
         		   switch (o) {
         		case ExifInterface.ORIENTATION_ROTATE_90:
        			degree = 90;
        			break;
         		case ExifInterface.ORIENTATION_ROTATE_180:
        			degree = 180;
        			break;
         		case ExifInterface.ORIENTATION_ROTATE_270:
        			degree = 270;
        			break;
         		// A horizontal flip, like any other value, leaves degree at 0, so the file is kept
         		// as first written.
         		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        			break;

         		default:
        			break;
        		}
         		   
         		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
         		if (degree != 0) {
         			pictureFile.delete();
         			FileOutputStream fos = new FileOutputStream(pictureFile);
                    bmp = ImageTools.rotate(bmp, degree);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.close();
         		}
         	} catch (IOException e) {
         		e.printStackTrace();
         	}
                
        		// The result is set and the screen finished even when saving or rotating failed.
        		CameraActivity.this.setResult(RESULT_OK, it);
                CameraActivity.this.finish();
            }
        };

        try {
			// If takePicture throws, for example while mCamera is still null, an alert is shown
			// whose yes button sends MSG_FAILED_CAMERA to close the screen.
			mCamera.takePicture(null, null, pictureCallback);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = MSG_FAILED_CAMERA;
			msg.setTarget(mHdl);
			AlertTools.showAlert(this, R.string.app_name, 
					R.string.tools_camear_failed, msg, null);
		}
	}
	
	/**
	 * Opens the camera in three stages. onPreExecute runs on the UI thread, checks the hardware
	 * and shows a progress dialog. doInBackground opens the camera. onPostExecute builds the
	 * preview or closes the screen.
	 */
	private class InitCameraTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog mProgressDialog;
		
		@Override
		protected void onPreExecute () {
			if (!checkCameraHardware(CameraActivity.this)) {
				exitActivity();
			} else {
				// Cancelling the progress dialog sends MSG_EXIT_CAMERA, so backing out while the
				// camera opens closes the screen.
				Message msg = new Message();
				msg.what = MSG_EXIT_CAMERA;
				msg.setTarget(mHdl);
				mProgressDialog = ProgressDialog.ShowDialog(R.string.tools_camear_loading,
						CameraActivity.this, msg);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return safeCameraOpen();
		}
		
		@Override
		protected void onPostExecute (Boolean result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// The screen may have been left while the camera opened; it is released then.
			if (isFinishing()) {
				releaseCameraAndPreview();
			} else if (result) {
				// Old preview views are removed, so after a switch only one surface is bound, and
				// it is bound to the new camera.
				mFrameLayoutCamera.removeAllViews();
				mPreview = new CameraPreview(CameraActivity.this, mCamera);
				// The preview is always turned 90 degrees, whatever the display rotation that
				// surfaceCreated uses for the picture.
				mCamera.setDisplayOrientation(90);
				FrameLayout.LayoutParams lp = 
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.FILL_PARENT,
								FrameLayout.LayoutParams.FILL_PARENT);
				mFrameLayoutCamera.addView(mPreview, lp);
			} else {
				exitActivity();
			}
		}
		
		private void exitActivity()
		{
			CameraActivity.this.finish();
		}
	}
	
	private boolean checkCameraHardware(Context context) 
	{
	    if (context.getPackageManager().hasSystemFeature(
	    		PackageManager.FEATURE_CAMERA)) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Releases any current camera, then opens the first camera whose facing equals mCurrentCamera.
	 * Returns true only if that open yields a camera; returns false when none matches or opening
	 * throws. Synchronized because this runs on the background thread while release can run on the
	 * UI thread.
	 */
	private synchronized boolean safeCameraOpen()
	{
	    boolean qOpened = false;
	    CameraInfo cameraInfo = new CameraInfo();
	    int cameraCount = Camera.getNumberOfCameras();
	    
	    try {
	    	releaseCameraAndPreview();
	    	
	        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
	        	Camera.getCameraInfo(camIdx, cameraInfo);
	            if (cameraInfo.facing == mCurrentCamera) {
	                mCamera = Camera.open(camIdx);
	                return ((mCamera != null));
	            }
	        }
	    } catch (Exception e) {
	        Log.e(getString(R.string.app_name), "failed to open Camera");
	        e.printStackTrace();
	    }

	    return qOpened;  
	}   
	
	/**
	 * A second call with mCamera already null does nothing.
	 */
	private synchronized void releaseCameraAndPreview()
	{
	    if (mCamera != null)
	    {
	    	mCamera.release();
	        mCamera = null;
	    }
	}
	
	/**
	 * Surface view that binds the camera preview and, when the surface is created, picks the sizes
	 * and rotation; it is also the comparator that orders sizes by width.
	 */
	public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Comparator<Size> {
		private SurfaceHolder mHolder;
		private Camera mCamera;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Preview heights are compared with the screen width because the preview is shown
			// turned 90 degrees, so a size's height runs across the screen.
			int screenWidth = CameraActivity.this.getResources().getDisplayMetrics().widthPixels;
			
			try {
				mCamera.setPreviewDisplay(holder);
				Camera.Parameters parameters = mCamera.getParameters();
				
				List<Size> previewSize = parameters.getSupportedPreviewSizes();
				// Sizes are sorted by ascending width, and the first with a height greater than
				// the screen width wins; if none qualifies, the widest is used. Example: a screen
				// width of 720 with 640x480, 1280x720 and 1920x1080 picks 1920x1080, since 720 is
				// not greater than 720.
				Collections.sort(previewSize, this);
				if (null != previewSize && previewSize.size() > 0) {
					Size size = previewSize.get(previewSize.size() -1);
					for (int i=0; i<previewSize.size(); ++i) {
						Size csz = previewSize.get(i);
						if (csz.height > screenWidth) {
							Log.d("DBG", "SetPreviewSize:\t" + csz.width + ", " + csz.height + ", " + screenWidth);
							size = csz;
							break;
						}
					}
					parameters.setPreviewSize(size.width, size.height);
				}
				
				List<Size> pictureSizes = parameters.getSupportedPictureSizes();
				if (null != pictureSizes && pictureSizes.size() > 0) {
					Size size = null;
					
					// With a requested height, the first size by ascending width whose height
					// exceeds mSize is used; if none does, s is left at the last, widest size.
					// Example: mSize 600 with 640x480 and 1280x720 gives 1280x720.
					if (mSize != 0) {
						Collections.sort(pictureSizes, this);
						Size s = null;
						for (int i=0; i<pictureSizes.size(); ++i) {
							s = pictureSizes.get(i);
							if (s.height > mSize) {
								size = s;
								break;
							}
						}
						if (null == size) {
							size = s;
						}
					} else {
						size =pictureSizes.get(pictureSizes.size() - 1);
					}
					
					Log.d("DBG", "SetPictureSize:\t" + size.width + ", " + size.height);
					parameters.setPictureSize(size.width, size.height);
				}
				
				Camera.CameraInfo info = new Camera.CameraInfo(); 
				Camera.getCameraInfo(mCurrentCamera, info);
				
				WindowManager windowManager = CameraActivity.this.getWindowManager();  
				int rotation = windowManager.getDefaultDisplay().getRotation();
				int degrees = 0;  
				switch (rotation) {  
				case Surface.ROTATION_0:
					degrees = 0;
					break;  
				case Surface.ROTATION_90:
					degrees = 90;
					break;  
				case Surface.ROTATION_180:
					degrees = 180;
					break;  
				case Surface.ROTATION_270:
					degrees = 270;
					break;  
				}  

				// Subtracts the display rotation from the sensor orientation for the JPEG. Adding
				// 360 keeps the value non-negative before the modulo. Example: sensor 90 and
				// display 270 give (90 - 270 + 360) % 360 = 180.
				int rotate = (info.orientation - degrees + 360) % 360;
				parameters.setRotation(rotate);
				parameters.setPictureFormat(PixelFormat.JPEG);
				
				// Parameters are applied before startPreview so that the chosen sizes are in
				// effect when frames start.
				mCamera.setParameters(parameters);
				mCamera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

			if (mHolder.getSurface() == null) {
				return;
			}

			// Any running preview is stopped before the surface is rebound; errors are ignored
			// because there may be no preview yet.
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
			}

			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int compare(Size lhs, Size rhs) {
			// Orders sizes by ascending width only. Sizes with equal width keep their list order,
			// since Collections.sort is stable.
			return (lhs.width - rhs.width);
		}
	}
	
	/**
	 * Holds the activity weakly so that pending messages do not keep a closed screen alive; both
	 * message ids finish the screen.
	 */
	private static class UiHandler extends Handler {
		WeakReference<CameraActivity> mActivity = null;

		public UiHandler(CameraActivity wva) {
			mActivity = new WeakReference<CameraActivity>(wva);
		}


		@Override
		public void handleMessage(Message msg) {
			int msgId = msg.what;
			switch (msgId) {
			case MSG_EXIT_CAMERA:
				mActivity.get().finish();
				break;
			case MSG_FAILED_CAMERA:
				mActivity.get().finish();
				break;
			default:
				break;
			}
		}
	}
}
