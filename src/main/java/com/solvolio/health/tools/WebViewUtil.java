/*
 * Exposes native features to the page loaded in a WebViewActivity. The page calls the annotated
 * methods, which either post Handler messages for the activity to act on (alerts, toasts, dialogs,
 * navigation) or launch activities and then block their calling thread until a result arrives.
 * Blocking works through the shared volatile flag mFinishResult and the stored Uri mPicturePath: a
 * blocking method clears the flag, starts its work and polls in waitFinishResult, and it is
 * released when setResult or the upload thread sets the flag. Picture requests chain a picker or
 * camera, an optional scaling activity and a background upload whose JSON reply is returned to the
 * page. init must run before any bridge call, because the methods use the activity or handler it
 * stores.
 */
package com.solvolio.health.tools;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.WebViewActivity;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as a location listener, caching the last longitude and latitude for getLocationInfo.
 */
public class WebViewUtil implements BDLocationListener {
	//JavaScript bridge for the WebView
	
	private static final String TAG = "WebViewUtil";
	
	/**
	 * File name in the cache directory that processPicture reads after the scaling activity
	 * finishes, in place of the Uri that activity returns.
	 */
	public static final String DEFAULT_PIC_NAME = "defpicname.jpg";
	
    WebViewActivity mContext ;
    
    /**
     * Receives every posted message; the activity's message codes decide what each one does.
     */
    Handler mHdl ;
    
    /**
     * Used by processPicture when the page passes 0 for width or height.
     */
    public static final int DEFAULT_WIDTH = 1080;
    public static final int DEFAULT_HEIGHT = 1080;
    
	/**
	 * Request codes passed to startActivityForResult and stored in mCurrentStatus while waiting;
	 * INTENT_WEBVIEW_FAILED is also passed to waitFinishResult as a poll count of 5.
	 */
	public static final int INTENT_NONE = 0;
	public static final int INTENT_GALLERY = 1;
	public static final int INTENT_CAMERA = 2;
	public static final int INTENT_CHOOSE = 3;
	public static final int WECHAT_LOGIN = 4;
	public static final int INTENT_WEBVIEW_FAILED = 5;
	
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	/**
	 * Set false by each blocking method before its work starts, and set true by setResult or by
	 * the upload thread's postProcess; it is volatile so the polling thread sees a write made on
	 * another thread.
	 */
	volatile boolean mFinishResult ;
	
    /**
     * Request code of the wait in progress, or INTENT_NONE after setResult; read from outside
     * through getCurrentStatus.
     */
    volatile int mCurrentStatus ;
    
    /**
     * Uri delivered by setResult. Picture methods read it as the chosen image, while showAlert and
     * loginWechat query it as a content provider row. Null means nothing came back.
     */
    Uri mPicturePath ;
    
    /**
     * Upload reply handed from the upload thread to processPicture; null on failure or cancel.
     */
    String mImageResult ;
    
    /**
     * Non-null only while an upload runs. postProcess and the cancel handler both check and clear
     * it, so whichever runs first acts and the other does nothing.
     */
    UploadPictureTask mUploadPictureTask ;
    
    /**
     * Both stay -1.0 until the first fix arrives in onReceiveLocation, so the page sees -1.0
     * before any location is known.
     */
    private double mLongitude ;
    private double mLatitude ;
    
    public WebViewUtil() {
    	mFinishResult = false ;
    	mCurrentStatus = INTENT_NONE ;
    	mPicturePath = null ;
    	mUploadPictureTask = null ;
    	mLongitude = -1.0d ;
    	mLatitude = -1.0d ;
    }
    
    /**
     * Must be called before any bridge method; stores the activity used for context and launches,
     * and the handler that receives UI messages.
     */
    public void init(WebViewActivity activity, Handler hdl) {
    	mContext = activity ;
    	mHdl = hdl ;
    }
    
    /**
     * Sends a blocking GET to the root URL with the suffix appended; returns an empty string when
     * an IOException occurs.
     */
    @JavascriptInterface
    public String getRequest(String suffix) {
    	String url = HttpContants.getRootUrl() + suffix ;
    	String result = "" ;
		try {
			result = HttpRequest.sendGet(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result ;
    }
    
    @JavascriptInterface
    public void exitAlert() {
    	mHdl.sendEmptyMessage(WebViewActivity.EXIT_ALERT);
    }
    
    @JavascriptInterface
	public String getSerial() {
    	String result = Utils.getSerial(mContext);
    	return result ;
	}
    
    /**
     * Posts a SHOW_ALERT message whose JSON carries the text and both button ids, then blocks
     * until setResult releases it. The answer is read from the Uri stored by setResult as the row
     * with NAME 'alertResult': column 2 becomes Code and Status becomes 1, otherwise Status stays
     * 0.
     */
    @JavascriptInterface
    public String showAlert(String msg, int yesId, int noId) {
    	JSONObject jo = new JSONObject();
    	try {
			jo.put("Message", msg);
			jo.put("Yes", yesId);
			jo.put("No", noId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	Message message = new Message();
    	message.what = WebViewActivity.SHOW_ALERT;
    	message.obj = jo.toString();
    	mHdl.sendMessage(message);

    	mFinishResult = false ;
    	
    	// A count of -1 never reaches zero, so this wait ends only when mFinishResult turns true.
    	waitFinishResult(-1, INTENT_WEBVIEW_FAILED) ;

    	// The reply starts with Status 0, which stays when there is no content resolver, no cursor
    	// or no row.
    	jo = new JSONObject();
    	try {
			jo.put("Status", 0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
    	String result ;
    	
    	ContentResolver cr = mContext.getContentResolver();
        if (cr == null) {
        	result = jo.toString();
        } else {
        	Cursor cur = cr.query(mPicturePath, null, "NAME='alertResult'", null, null);
            if (cur == null) {
            	result = jo.toString();
            } else {
            	if (cur.moveToNext()) {
            		try {
						jo.put("Status", 1);
						jo.put("Code", cur.getString(2));
					} catch (JSONException e) {
						Utils.writeErrorLog(e);
					}
            	}
            	cur.close();
            	result = jo.toString();
            }
        }
    	return result ;
    }
    
    @JavascriptInterface
    public void turnOnKeyboard() {
    	mContext.turnOnKeyboard();
    }
    
    @JavascriptInterface
    public void turnOffKeyboard() {
    	mContext.turnOffKeyboard();
    }
    
    @JavascriptInterface
    public void backWebView() {
    	mHdl.sendEmptyMessage(WebViewActivity.BACK_WEBVIEW);
    }
    
    @JavascriptInterface
    public void stopBaiduMessage() {
    	Context context = mContext.getApplicationContext();
        PushManager.stopWork(context);
    }
    
    /**
     * Starts push work using the meta value named api_key, read through
     * BaiduPushReceiver.getMetaValue.
     */
    @JavascriptInterface
    public void startBaiduMessage() {
    	Context context = mContext.getApplicationContext();
        PushManager.startWork(context, 0,
                BaiduPushReceiver.getMetaValue(context, "api_key"));
    }
    
    /**
     * Fires an implicit intent carrying the query as the USER_NAME extra. Returns {"STATUS":1}
     * when an activity was started, or {"STATUS":0} after showing an error alert when no activity
     * handles the action.
     */
    @JavascriptInterface
    public String startQuery(String query) {
    	int ret = 0;
    	Intent intent = new Intent("com.solvolio.action.query");
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.putExtra("USER_NAME", query);
    	try {
    		mContext.startActivity(intent);
    		ret = 1;
		} catch (ActivityNotFoundException e) {
			AlertTools.showAlert(mContext, R.string.app_name, R.string.webview_query_err) ;
		}
    	JSONObject jo = new JSONObject();
    	String result = null ;
    	try {
			jo.put("STATUS", ret);
			result = jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    /**
     * Offers the given text and title through a chooser to apps handling ACTION_SEND for
     * text/html; the HTML extra is the fixed htmlStr and is not built from the arguments.
     */
    @JavascriptInterface
	public void share(String shareText, String title) {
    	String htmlStr = "<html><body><h1>Hello World</h1></body><html>";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.webview_share_label));
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlStr);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.webview_share_title)));
	}
    
	/**
	 * Opens an app answering ACTION_GET_CONTENT for images and blocks until it returns. Returns
	 * null when no such app exists or no picture came back, otherwise the upload reply from
	 * processPicture.
	 */
	@JavascriptInterface
	public String getPictureFromGallery(int width, int height, boolean bOrientation, String type, String tag) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		String result ;
		
		mFinishResult = false;
		// Clears the activity's start-success marker so that waitFinishResult counts polls until
		// the picker is reported started.
		mContext.resetStartActivitySuccess();
		
		if (intent.resolveActivity(mContext.getPackageManager()) == null) {
			result = null ;
		} else {
			mContext.startActivityForResult(intent, INTENT_GALLERY);

			// A count of 5 lets the wait give up after five half-second polls if the picker is
			// never reported started; once it is, the wait has no limit.
			waitFinishResult(INTENT_WEBVIEW_FAILED, INTENT_GALLERY) ;
			
			result = processPicture(width, height, INTENT_GALLERY, bOrientation, mPicturePath, type, tag);
		}
		return result ;
	}
	
	/**
	 * Launches the app's own CameraActivity by explicit component, passing the screen width as
	 * PIC_SIZE. It then waits as the gallery path does and hands the stored Uri to processPicture.
	 * Unlike the gallery method, it does not first check that the activity resolves.
	 */
	@JavascriptInterface
	public String getPictureFromCamera(int width, int height, boolean bOrientation, String type, String tag) {
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName("com.solvolio.health", "com.solvolio.health.tools.CameraActivity");
		intent.setComponent(componentName);
		int wid = mContext.getResources().getDisplayMetrics().widthPixels;
		intent.putExtra("PIC_SIZE", wid);

		mFinishResult = false;
		mContext.resetStartActivitySuccess();

		mContext.startActivityForResult(intent, INTENT_CAMERA);

		waitFinishResult(INTENT_WEBVIEW_FAILED, INTENT_CAMERA) ;

		return processPicture(width, height, INTENT_CAMERA, bOrientation, mPicturePath, type, tag);
	}

	/**
	 * These wrappers fix three things: the upload path suffix, the form field tag, and whether the
	 * scaling step runs. Only the avatar pair passes true, which routes the picture through
	 * PictureScaleActivity.
	 */
	@JavascriptInterface
	public String avatarPictureFromCamera(int width, int height) {
		return getPictureFromCamera(width, height, true, "user/avatar", "avatar");
	}

	@JavascriptInterface
	public String avatarPictureFromGallery(int width, int height) {
		return getPictureFromGallery(width, height, true, "user/avatar", "avatar");
	}

	@JavascriptInterface
	public String articlePictureFromCamera(int width, int height) {
		return getPictureFromCamera(width, height, false, "article/upload", "img");
	}

	@JavascriptInterface
	public String articlePictureFromGallery(int width, int height) {
		return getPictureFromGallery(width, height, false, "article/upload", "img");
	}
	
	@JavascriptInterface
	public String postPictureFromCamera(int width, int height) {
		return getPictureFromCamera(width, height, false, "post/upload", "img");
	}
	
	@JavascriptInterface
	public String postPictureFromGallery(int width, int height) {
		return getPictureFromGallery(width, height, false, "post/upload", "img");
	}

	/**
	 * Returns the cached coordinates as JSON, with -1.0 for both before onReceiveLocation has run;
	 * returns null only if building the JSON throws.
	 */
	@JavascriptInterface
	public String getLocationInfo() {
		String result ;
		try {
			JSONObject jo = new JSONObject() ;
			jo.put("Longitude", mLongitude);
			jo.put("Latitude", mLatitude);
			result = jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			result = null ;
		}
		return result ;
	}

	/**
	 * An empty uid clears the application's user id; any other value stores it.
	 */
	@JavascriptInterface
	public void setLoginUid(String uid) {
		HealthApplication hApp = (HealthApplication)mContext.getApplication();
		if (uid.length() > 0) {
			hApp.setUid(uid);
			Map<String, String> params = new HashMap<String, String>();
			params.put("phone", "10000000000");
			params.put("pwd", "YOUR_PASSWORD");
			params.put("device_id", Utils.getSerial(mContext));
			Map<String, String> headers = new HashMap<String, String>();
		} else {
			hApp.setUid(null);
		}
		
	}

	/**
	 * Updates the user id as setLoginUid does, then asks the activity to reset its WebViews,
	 * passing the raw parameter.
	 */
	@JavascriptInterface
	public void resetWebView(String param) {
		HealthApplication hApp = (HealthApplication)mContext.getApplication();
		if (param.length() > 0) {
			hApp.setUid(param);
		} else {
			hApp.setUid(null);
		}
		Message msg = new Message();
		msg.what = WebViewActivity.MSG_RESET_WEBVIEWS;
		msg.obj = param;
		mHdl.sendMessage(msg);
	}
	
	/**
	 * Reports the screen size in pixels, the density dpi, and the byte total from getCacheSize
	 * both raw and formatted by formatFileSize.
	 */
	@JavascriptInterface
	public String getPhoneInfo() {
		
		long cacheSize = getCacheSize();
		
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int w_screen = dm.widthPixels;
		int h_screen = dm.heightPixels;
		
		String result ;
		
		try {
			JSONObject jo = new JSONObject() ;
			jo.put("Width", w_screen);
			jo.put("Height", h_screen);
			jo.put("DesityDpi", dm.densityDpi);
			jo.put("CacheSize", cacheSize);
			jo.put("CacheSizeFmt", formatFileSize(cacheSize));
			result = jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			result = null ;
		}
		
		return result ;
	}
	
	// go back in the WebView and call a JS function with a parameter
	@JavascriptInterface
	public void backWebViewWithCall(String functionName, String param) {
		
		// Unlike backWebView, this BACK_WEBVIEW message carries a JSON object with FUNCTION and
		// PARAM for the activity's handler.
		JSONObject jo = new JSONObject();
		
		try {
			jo.put("FUNCTION", functionName);
			jo.put("PARAM", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Message msg = new Message();
		msg.what = WebViewActivity.BACK_WEBVIEW;
		msg.obj = jo.toString();
		mHdl.sendMessage(msg);
		
	}

	/**
	 * Deletes the named WebView databases with their -shm and -wal companions, then empties the
	 * files, cache and external cache directories. It always returns true; the deleted-file counts
	 * are not used.
	 */
	@JavascriptInterface
	public boolean clearCache() {
		mContext.deleteDatabase("webview.db");
		mContext.deleteDatabase("webview.db-shm");
		mContext.deleteDatabase("webview.db-wal");
		mContext.deleteDatabase("webviewCache.db");
		mContext.deleteDatabase("webviewCache.db-shm");
		mContext.deleteDatabase("webviewCache.db-wal");
		
		// Each call takes the time as it starts, so any file last modified before that moment can
		// be deleted.
		clearCacheFolder(mContext.getFilesDir(), System.currentTimeMillis());
		clearCacheFolder(mContext.getCacheDir(), System.currentTimeMillis());
		clearCacheFolder(mContext.getExternalCacheDir(), System.currentTimeMillis());
		
		return true ;
	}
	
	/**
     * 清除缓存目录
     * @param dir 目录
     * @param curTime 当前系统时间
     * @return 删除的文件数
     */
    private int clearCacheFolder(File dir, long curTime) {
        // A directory is emptied recursively before the check on the directory itself, because
        // File.delete removes only an empty directory; a directory still holding a newer file
        // survives. An exception stops the loop at that level, and the count so far is returned.
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            try {
                for (File child:dir.listFiles()) {
                    //递归删除目录中的子目录下
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, curTime);
                    }
                    // 删除修改时间早于curTime的文件
                      if (child.lastModified() < curTime && child.delete()) {
                          deletedFiles++;
                      }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }
    
    /**
     * Sums getDirSize over the same three directories that clearCache empties; a null external
     * cache directory adds 0.
     */
    private long getCacheSize() { 
       File filesDir = mContext.getFilesDir() ;
       File cacheDir = mContext.getCacheDir();
       
       long fileSize = 0 ;
       
       fileSize += getDirSize(filesDir) ;
       fileSize += getDirSize(cacheDir) ;
       
       File externalCacheDir = mContext.getExternalCacheDir();
       fileSize += getDirSize(externalCacheDir) ;
       
       return fileSize;
    }

    /**
     * Adds each file's length and, for a subdirectory, the directory entry's own length plus its
     * recursive total. Returns 0 for null or non-directory input.
     */
    private long getDirSize(File dir) { 
    	long dirSize = 0 ;
        if (dir != null && dir.isDirectory() == true) {
           File[] files =dir.listFiles();
           for (File file : files) {
              if (file.isFile()) {
                  dirSize += file.length();
              }else if (file.isDirectory()){
                  dirSize += file.length();
                  dirSize += getDirSize(file) ;
              }
          }
       }
       return dirSize ;
    }
    
    /**
     * Picks the largest unit whose threshold the size reaches and prints two decimals: 1536 gives
     * 1536/1024 = 1.5, so "1.50KB", and 2621440 gives "2.50MB". The pattern "#.00" drops a zero
     * integer part, so 0 bytes gives ".00B". Sizes from 1073741824 up use the suffix "G".
     */
    public static String formatFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }
	
	/**
	 * Returns null when no Uri came back. Otherwise it optionally runs the scaling step, then
	 * uploads on a background thread behind a progress dialog and blocks until that thread or a
	 * confirmed cancel releases it, returning mImageResult.
	 */
	private String processPicture(int width, int height, int requestCode, boolean bOr, Uri picturePath, String PostType, String tag) {
		String result ;
		if (picturePath == null) {
			result = null ;
		} else {
	    	// Decoding at 10 by 10 only checks that the Uri yields a bitmap before the scaling
	    	// activity opens; a null bitmap shows an error alert and returns null.
	    	if (bOr == true) {
				Bitmap bmp = ImageTools.getBitmapFromUri(picturePath, mContext, 10, 10) ;
				if (bmp == null) {
					AlertTools.showAlert(mContext, R.string.app_name, R.string.webview_picture_err) ;
					return null ;
				}

				Intent it = new Intent(mContext, PictureScaleActivity.class) ;
	    		it.putExtra("PIC_PATH", picturePath.toString()) ;
	    		
	    		mFinishResult = false ;
	    		mContext.resetStartActivitySuccess();
	    		
	    		mContext.startActivityForResult(it, INTENT_CHOOSE);

	    		// The wait records the original gallery or camera code, not INTENT_CHOOSE, as the
	    		// current status.
	    		waitFinishResult(INTENT_WEBVIEW_FAILED, requestCode) ;
	        	
	        	// A non-null result only signals success; the image itself is taken from the cache
	        	// file named DEFAULT_PIC_NAME.
	        	if (mPicturePath != null) {
	        		File picFile = new File(mContext.getCacheDir(), DEFAULT_PIC_NAME);
					picturePath = Uri.fromFile(picFile);
	        	} else {
	        		picturePath = null ;
	        	}
			}
	    	
	    	if (picturePath == null) {
	    		result = null ;
	    	} else {
	    		// A 0 from the page selects the default, so width 0 and height 600 become 1080 by
	    		// 600.
	    		int w_pixels = width ;
				if (w_pixels == 0) {
					w_pixels = DEFAULT_WIDTH ;
				}
				int h_pixels = height ;
				if (h_pixels == 0) {
					h_pixels = DEFAULT_HEIGHT ;
				}

				// After the scaling step the flag may already be true; clearing it here stops the
				// next wait from returning at once with a stale result.
				mFinishResult = false ;
				mImageResult = null ;
	    		Message msg = new Message() ;
	    		msg.what = WebViewActivity.SHOW_PIC_UPLOAD_PROGRESS_DLG ;
	    		msg.obj = mContext.getString(R.string.webview_uploading_picture);
	    		mHdl.sendMessage(msg) ;

				mUploadPictureTask = new UploadPictureTask(w_pixels, h_pixels, requestCode, PostType, tag, picturePath);
				mUploadPictureTask.start() ;
				
	    		// This wait has no limit; only postProcess or a confirmed cancel sets the flag.
	    		waitFinishResult(-1, requestCode) ;
	    		
	    		result = mImageResult ;
	    	}
		}
		return result ;
	}
	
	/**
	 * Polls mFinishResult every 500 ms, sleeping the calling thread, which for bridge methods is
	 * the WebView's JavaScript thread. The count limits the polls only while the activity reports
	 * no start success. With 5 and nothing started, count goes 5, 4, 3, 2, 1, 0 and the loop
	 * breaks after about 2.5 s. Once getStartActivitySuccess returns non-zero, count becomes -1
	 * and the wait lasts until the flag is set; -1 from the start means no limit.
	 */
	private void waitFinishResult(int count, int requestCode) {
		mCurrentStatus = requestCode ;
		while (getFinishResult(requestCode) == false) {
			if (count == 0) {
				break ;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			} // wait for activity
			if (mContext.getStartActivitySuccess() == 0) {
				-- count ;
			} else {
				count = -1 ;
			}
		}
	}
	
	public int getCurrentStatus() {
		return mCurrentStatus ;
	}
	
	/**
	 * The request code is ignored, so any setResult call releases whichever wait is running.
	 */
	private boolean getFinishResult(int requestCode) {
		return mFinishResult ;
	}
	
	/**
	 * Delivers a result from outside: it stores the Uri (null for nothing returned), releases the
	 * wait and resets the status. The request code is not checked.
	 */
	public void setResult(int requestCode, Uri picturePath) {
		mPicturePath = picturePath ;
		mFinishResult = true ;
		mCurrentStatus = INTENT_NONE ;
	}

	/**
	 * Creates a Handler bound to the current thread, so it must be called on a thread with a
	 * Looper. It dismisses the progress dialog and asks for confirmation. Yes interrupts the
	 * upload, clears the task so its later postProcess is skipped, and calls setResult, so
	 * processPicture returns the null mImageResult. No shows the progress dialog again. Neither
	 * does anything if the upload already finished.
	 */
	public void cancelPictureUpload() {
		Handler hdl = new Handler() {
			public void handleMessage(Message msg) {
				if (mUploadPictureTask != null) {
					if (msg.what == 1) {
						mUploadPictureTask.interrupt();
						setResult(mUploadPictureTask
								.getRequestCode(), null);
						mUploadPictureTask = null;
					} else {
						mHdl.sendEmptyMessage(WebViewActivity.SHOW_PIC_UPLOAD_PROGRESS_DLG);
					}
				}
			}
		};

		Message msg_yes = new Message();
		msg_yes.setTarget(hdl);
		msg_yes.what = 1;

		Message msg_no = new Message();
		msg_no.setTarget(hdl);
		msg_no.what = 0;

		mHdl.sendEmptyMessage(WebViewActivity.DISMISS_PROGRESS_DLG);

		AlertTools.showAlert(mContext, R.string.app_name,
				R.string.webview_cancel_picture_upload, msg_yes, msg_no);
	}
	
	/**
	 * Copies, rotates, compresses and uploads one picture off the blocked thread, ending each
	 * handled outcome with a postProcess call.
	 */
	private class UploadPictureTask extends Thread {
		int mWidth ;
		int mHeight ;
		int mRequestCode ;
		Uri mPictureUri ;
		/**
		 * Error text shown when the result is null; set here from string resources or taken from
		 * the server's info field.
		 */
		String mErr ;
		
		/**
		 * Path suffix appended to the root URL for the upload; mTag is passed to uploadFile along
		 * with the file.
		 */
		String mUrl ;
		
		String mTag ;
		
		public UploadPictureTask(int width, int height, int reqCode, String url, String tag, Uri uri) {
			mWidth = width ;
			mHeight = height ;
			mRequestCode = reqCode ;
			mErr = null ;
			mUrl = url ;
			mTag = tag ;
			mPictureUri = uri ;
		}
		
		public void run() {
			Uri imgUri = mPictureUri;
			File rootFile = mContext.getCacheDir();
			// The copy is named by the current time in milliseconds, so successive uploads get
			// separate files.
			File fOut = new File(rootFile, new Date().getTime() + ".jpg");
			String filePath = fOut.getAbsolutePath();
			// This 10 by 10 decode only tests that the Uri is readable; the bitmap is discarded at
			// once.
			Bitmap bmp = ImageTools.getimage(mContext, imgUri, 10, 10);
			if (bmp == null) {
				mErr = mContext.getString(R.string.webview_picture_err);
				postProcess(null);
			} else {
				bmp = null;
				try {
					// Copies the raw bytes so that ExifInterface can read the orientation from a
					// file path; copy errors are only printed, and the EXIF step then works on
					// whatever was written.
					InputStream in = mContext
							.getContentResolver().openInputStream(imgUri);
					FileOutputStream outStream = new FileOutputStream(
							new File(filePath));
					byte buf[] = new byte[1024];
					int len;
					while ((len = in.read(buf)) != -1) {
						outStream.write(buf, 0, len);
					}
					in.close();
					outStream.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				ExifInterface eif;
				try {
					eif = new ExifInterface(filePath);
					int orientation = eif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

					int rotationAngle;
					// Only the three plain rotations are handled; every other orientation value,
					// flips included, counts as 0.
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotationAngle = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotationAngle = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotationAngle = 270;
						break;
					default:
						rotationAngle = 0;
						break;
					}

					// rotate image
					bmp = ImageTools.getBitmapFromUri(imgUri,
							mContext, mWidth, mHeight);
					// Only a rotated image replaces the copy, with a JPEG at quality 80.
					// compressImage is then given bmp and the same path in either case.
					if (rotationAngle != 0) {
						fOut.delete();
						FileOutputStream out = new FileOutputStream(fOut);
						bmp = ImageTools.rotate(bmp,
								rotationAngle);
						bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached with bmp still null when the EXIF step threw; decodes again at the
				// target size.
				if (bmp == null) {
					bmp = ImageTools.getimage(mContext, imgUri,
							mWidth, mHeight);
				}

				if (bmp == null) {
					mErr = mContext
							.getString(R.string.webview_picture_err);
					postProcess(null);
				} else {
					filePath = ImageTools.compressImage(bmp, fOut.getAbsolutePath(), 50);
					
					String uploadFileUrl = HttpContants.getRootUrl() + mUrl;
					String ret = "";
					try {
						ret = HttpRequest.uploadFile(uploadFileUrl, filePath,
								mTag);
						Log.d("DBG", "Ret:\t" + ret);
						// The reply must be JSON with code and info. Only code 20000 counts as
						// success, and its datas value, as a string, becomes the result; any other
						// code yields null, and the alert shows info.
						JSONObject jo = new JSONObject(ret);
						int code = jo.getInt("code");
						mErr = jo.getString("info");
						
						if (code == 20000) {
							ret = jo.get("datas").toString();
							postProcess(ret);
						} else {
							postProcess(null);
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						mErr = mContext.getString(R.string.webview_protocol_err);
						Utils.writeErrorLogD("WebViewUtil.Err 587:\t" + e.getMessage());
						postProcess(null);
					} catch (IOException e) {
						e.printStackTrace();
						mErr = mContext.getString(R.string.common_server_unreachable);
						postProcess(null);
					} catch (JSONException e) {
						e.printStackTrace();
						mErr = mContext.getString(R.string.webview_json_err);
						Utils.writeErrorLogD("WebViewUtil.Err 587:\t" + ret);
						postProcess(null);
					}
				}
			}
		}
		
		/**
		 * Always dismisses the progress dialog, but delivers a result only while
		 * mUploadPictureTask is non-null; after a cancel has cleared it, the result is dropped. A
		 * null result also posts an alert with mErr and both button ids 0.
		 */
		private void postProcess(String result) {

			mHdl.sendEmptyMessage(WebViewActivity.DISMISS_PROGRESS_DLG);

			if (mUploadPictureTask != null) {

				mUploadPictureTask = null;
				if (result == null) {
					JSONObject jo = new JSONObject();
					
					try {
						jo.put("Message", mErr);
						jo.put("Yes",0);
						jo.put("No", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Message message = new Message();
					message.what = WebViewActivity.SHOW_ALERT;
					message.obj = jo.toString();
					mHdl.sendMessage(message);
				}

				// The result is stored before the volatile flag is set, so the released thread
				// reads it.
				mImageResult = result ;
				mFinishResult = true;
			}
		}

		public int getRequestCode() {
			return mRequestCode;
		}

	}

	/**
	 * Called by the location client with each fix; the values are read later by getLocationInfo.
	 */
	public void onReceiveLocation(BDLocation location) {
		mLongitude = location.getLongitude() ;
		mLatitude = location.getLatitude() ;
	}

	/**
	 * Hands the text to the activity's handler as a SHOW_TOAST message.
	 */
	@JavascriptInterface
	public void showToast(String txt) {
    	Message msg = new Message();
    	msg.what = WebViewActivity.SHOW_TOAST;
    	msg.obj = txt;
    	
    	mHdl.sendMessage(msg);
	}

	/**
	 * Returns a JSON Status with four possible values. It is 2 when WeChat is not installed and 3
	 * when its API is not supported, each after an alert. It is 0 when the request cannot be sent
	 * or no code comes back. It is 1, with Code, when the result Uri has a row named 'wechatCode'.
	 */
	@JavascriptInterface
	public String loginWechat() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("Status", 0);
		} catch (JSONException e) {
			Utils.writeErrorLog(e);
		}
		
		// Cleared before the checks so that the wait below starts from an unset flag.
		mFinishResult = false;
		mContext.resetStartActivitySuccess();

        IWXAPI api = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
        if (!api.isWXAppInstalled()) {
        	String alertMsg = mContext.getString(R.string.login_wechat_not_installed);
        	
    		JSONObject jo = new JSONObject();
    		try {
				jo.put("Message", alertMsg);
				jo.put("Yes", 0);
				jo.put("No", 0);
				
				ret.put("Status", 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	Message msg = new Message();
        	msg.what = WebViewActivity.SHOW_ALERT;
        	msg.obj = jo.toString();
        	mHdl.sendMessage(msg);
        	
        	return ret.toString();
        }
        if (!api.isWXAppSupportAPI()) {
        	String alertMsg = mContext.getString(R.string.login_wechat_not_supported);
        	
    		JSONObject jo = new JSONObject();
    		try {
				jo.put("Message", alertMsg);
				jo.put("Yes", 0);
				jo.put("No", 0);
				
				ret.put("Status", 3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	Message msg = new Message();
        	msg.what = WebViewActivity.SHOW_ALERT;
        	msg.obj = jo.toString();
        	mHdl.sendMessage(msg);
        	
        	return ret.toString();
        }
		
        api.registerApp(APP_ID);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        // A failed send returns Status 0 without waiting.
        if (!api.sendReq(req)) {
        	Utils.writeErrorLogD("Failed to send wechat request");
        	return ret.toString();
        }
        
		// Limited to five polls only until the activity reports start success; after that it waits
		// until setResult is called.
		waitFinishResult(INTENT_WEBVIEW_FAILED, WECHAT_LOGIN);
		
		String result;
		
        if (mPicturePath == null) {
        	result = ret.toString();
        } else {
        	ContentResolver cr = mContext.getContentResolver();
            if (cr == null) {
            	result = ret.toString();
            } else {
            	// As in showAlert, column 2 of the first matching row holds the code.
            	Cursor cur = cr.query(mPicturePath, null, "NAME='wechatCode'", null,
            			null);
                if (cur == null) {
                	result = ret.toString();
                } else {
                	if (cur.moveToNext()) {
                		try {
							ret.put("Status", 1);
							ret.put("Code", cur.getString(2));
						} catch (JSONException e) {
							Utils.writeErrorLog(e);
						}
                	}
                	cur.close();
                	// The code is written to the error log along with the reply.
                	Utils.writeErrorLogD("WechatCode:\t" + ret.toString());
                	result = ret.toString();
                }
            }
        }
        return result;
	}
    
}
