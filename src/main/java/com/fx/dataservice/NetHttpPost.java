/*
 * Runs one HTTP exchange with HttpURLConnection and reports it to a ProgressListener. execute
 * encodes the pairs as a UTF-8 application/x-www-form-urlencoded body and then reads the status.
 * It copies the response or error body in 8192-byte blocks, either into the file with a progress
 * call per block, or into memory. Whenever a connection was opened, it is disconnected before the
 * listener is called.
 */
package com.fx.dataservice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * One HTTP request, run on the calling thread: a POST of the form parameters when there are any
 * (even none in an empty list), else a GET. The body goes to the file when a path is given, else
 * to onResponse. The listener always hears the end, with code -1 when the request failed.
 */
public class NetHttpPost {
	public interface ProgressListener {
		/**
		 * transferred is the running byte count and num4notify the block number counted from 1.
		 * For example, 20000 bytes read in full buffers gives 8192/1, 16384/2 and 20000/3.
		 */
		void transferred(long transferred, long num4notify);
		void onResponse(int code, String msg, byte[] data);
		void onWriteToFileEnd(int code, String msg, String pathFileName);
	}

	private String mUrl;
	private List<NameValuePair> mPostParameters;
	private String mPathFileName;
	private ProgressListener mListener;

	public NetHttpPost(Context context, String url, List<NameValuePair> postParameters, String pathFileName, ProgressListener listener) {
		mUrl = url;
		mPostParameters = postParameters;
		mPathFileName = pathFileName;
		mListener = listener;
	}

	public NetHttpPost(Context context, String url, String pathFileName) {
		this(context, url, null, pathFileName, null);
	}

	public void setListener(ProgressListener listener) {
		mListener = listener;
	}

	public void execute() {
		int code;
		String msg;
		byte[] data = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			if (mPostParameters != null) {
				StringBuilder form = new StringBuilder();
				for (NameValuePair pair : mPostParameters) {
					if (form.length() > 0)
						form.append('&');
					// Names and values are encoded separately, so "li lei" becomes li+lei and
					// "9&1" becomes 9%261, which keeps & free to act as the separator.
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			code = conn.getResponseCode();
			msg = conn.getResponseMessage();
			// Statuses of 400 and above are read from the error stream, which may be null and then
			// yields an empty body.
			InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
			OutputStream out = mPathFileName != null ? new FileOutputStream(mPathFileName) : new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				long transferred = 0;
				long num4notify = 0;
				int n;
				while (in != null && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					transferred += n;
					if (mPathFileName != null && mListener != null)
						mListener.transferred(transferred, ++num4notify);
				}
			} finally {
				out.close();
				if (in != null)
					in.close();
			}
			if (mPathFileName == null)
				data = ((ByteArrayOutputStream) out).toByteArray();
		} catch (Exception e) {
			// Any failure, from connecting to writing the file, ends as code -1 with the
			// exception's text, and data then stays null.
			code = -1;
			msg = e.toString();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		if (mListener == null)
			return;
		if (mPathFileName != null)
			mListener.onWriteToFileEnd(code, msg, mPathFileName);
		else
			mListener.onResponse(code, msg, data);
	}
}
