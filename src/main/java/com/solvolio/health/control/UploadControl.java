/*
 * Uploads one picture and reports the result to observers. uploadFile writes the bytes to a temp
 * file on the work thread and posts it to the upload URL, then parses the reply. It always ends
 * with one postNotify, after the temp file has been deleted. The single shared instance is the
 * Observable that callers subscribe to.
 */
package com.solvolio.health.control;

import com.solvolio.health.Doc.BaseInfo;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.HttpRequest;
import com.solvolio.health.net.JsonUtil;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.tools.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;

import z.ext.wrapper.ZWorkThread;

/**
 * Uploads one picture of the post being written to HttpContants.POST_UPLOAD on the work thread,
 * then notifies UPLOAD_SUCCESS_CODE with the parsed reply, or UPLOAD_SERVER_ERROR_CODE.
 */
public class UploadControl extends Observable {
	private static final UploadControl instance = new UploadControl();

	public static UploadControl getInstance() {
		return instance;
	}

	void postNotify(Evt evt) {
		// notifyObservers does nothing unless setChanged was called first; with no observers, the
		// change flag is not set at all.
		if (countObservers() > 0) {
			setChanged();
			notifyObservers(evt);
		}
	}

	public void uploadFile(final byte[] pngBytes) {
		ZWorkThread.postRunnable(new Runnable() {
			@Override
			public void run() {
				Evt evt = new Evt();
				// The event starts as the error event, so any exception, or any reply that does
				// not parse, leaves it as the error.
				evt.mEvt = MsgKey.UPLOAD_SERVER_ERROR_CODE;
				File file = null;
				try {
					file = File.createTempFile("upload", ".png");
					FileOutputStream out = new FileOutputStream(file);
					out.write(pngBytes);
					out.close();
					String reply = HttpRequest.uploadFile(HttpContants.getRootUrl() + HttpContants.POST_UPLOAD,
							file.getPath(), "img");
					BaseInfo info = JsonUtil.getBaseInfoFromJSON(JsonUtil.getJsonObjectFromString(reply));
					// The raw reply is attached even when its code is not the success code, so
					// observers can inspect it.
					evt.mObject = reply;
					// Only a parsed reply whose "code" equals "20000" changes the event to
					// UPLOAD_SUCCESS_CODE and carries the parsed map.
					if (info != null && "20000".equals(info.getInfo("code"))) {
						evt.mEvt = MsgKey.UPLOAD_SUCCESS_CODE;
						evt.mMapData = info;
					}
				} catch (IOException e) {
					Utils.writeErrorLog(e);
				} finally {
					// The temp file is removed in every case, including after an IOException
					// during the write or the upload.
					if (file != null) {
						file.delete();
					}
				}
				postNotify(evt);
			}
		});
	}
}
