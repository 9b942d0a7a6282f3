/*
 * Sends blocking HTTP requests with HttpURLConnection. sendGet and uploadFile each set up a
 * connection and hand it to readBody, which checks the status, reads the body as
 * HttpContants.CHARSET text and always disconnects. copy moves bytes between streams for both the
 * upload body and the reply.
 */
package com.solvolio.health.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous HTTP calls; run them off the UI thread. A reply other than 2xx is an IOException.
 */
public class HttpRequest {

	public static String sendGet(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Both the connect and read waits are 10 s, so a stalled server ends in an IOException
		// instead of blocking forever.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return readBody(conn);
	}

	public static String uploadFile(String url, String filePath, String fieldName) throws IOException {
		File file = new File(filePath);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		// The read timeout is 30 s here, longer than for GET, because the server must take the
		// whole file before it replies.
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", HttpContants.CHARSET);
		conn.setRequestProperty("Content-Type", HttpContants.CONTENT_TYPE + ";boundary=" + HttpContants.BOUNDARY);

		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		// The body is one form-data part: a boundary line, a disposition header naming the field
		// and the file, a content-type line and a blank line, followed by the raw file bytes.
		String head = HttpContants.PREFIX + HttpContants.BOUNDARY + HttpContants.LINE_END
				+ "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\""
				+ HttpContants.LINE_END
				+ "Content-Type: application/octet-stream; charset=" + HttpContants.CHARSET + HttpContants.LINE_END
				+ HttpContants.LINE_END;
		out.write(head.getBytes(HttpContants.CHARSET));
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		// The part is ended by a line break and the closing delimiter made of the boundary between
		// two PREFIX strings.
		out.write((HttpContants.LINE_END + HttpContants.PREFIX + HttpContants.BOUNDARY + HttpContants.PREFIX
				+ HttpContants.LINE_END).getBytes(HttpContants.CHARSET));
		out.flush();
		out.close();
		return readBody(conn);
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		try {
			int code = conn.getResponseCode();
			// Integer division keeps only the hundreds digit: for example, 204 / 100 = 2 passes,
			// while 302 / 100 = 3 and 500 / 100 = 5 throw.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + conn.getURL());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				copy(in, buf);
			} finally {
				in.close();
			}
			return buf.toString(HttpContants.CHARSET);
		} finally {
			// disconnect runs even when the status check or the read throws, so the connection is
			// never left open.
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
		byte[] b = new byte[8192];
		// read returns -1 only at end of stream; each chunk of up to 8192 bytes is written with
		// its real length n.
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
	}
}
