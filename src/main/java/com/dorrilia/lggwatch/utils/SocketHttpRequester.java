/*
 * Sends HTTP POST requests, either as a multipart body with text fields and one file or as a
 * URL-encoded form. Both share open to set up the connection, and both report success only on
 * status 200.
 */
package com.dorrilia.lggwatch.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * POST请求: 带一个文件的multipart上传, 或者普通表单
 */
public class SocketHttpRequester {

	/** multipart上传文字字段和一个文件, 返回是否成功 */
	public static boolean post(String path, Map<String, String> params, FormFile formFile) throws Exception {
		// The same boundary string must appear in the header, on each part's opening line and on
		// the closing line.
		String boundary = "---------------------------" + System.currentTimeMillis();
		HttpURLConnection conn = open(path, "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
					.append(entry.getKey()).append("\"\r\n\r\n").append(entry.getValue()).append("\r\n");
		}
		// The file part's header is written last, just before the raw bytes, so all text fields
		// come before the file.
		sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
				.append(formFile.getParameterName()).append("\"; filename=\"").append(formFile.getFile().getName())
				.append("\"\r\nContent-Type: ").append(formFile.getContentType()).append("\r\n\r\n");
		out.write(sb.toString().getBytes("UTF-8"));
		InputStream in = new FileInputStream(formFile.getFile());
		byte[] buffer = new byte[1024];
		int len;
		// Copies the file into the request body in chunks of up to 1024 bytes.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		// The closing boundary has a trailing -- that marks the end of the multipart body.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		// Reading the response code completes the request; any status other than 200 returns
		// false, while I/O errors go to the caller.
		return conn.getResponseCode() == 200;
	}

	/** 普通表单POST, 返回是否成功 */
	public static boolean post(String path, Map<String, String> params, String encoding) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			// Only values are URL-encoded and keys are written as they are; for example, key q
			// with value a b in UTF-8 gives q=a+b, and pairs are joined by &.
			sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), encoding));
		}
		HttpURLConnection conn = open(path, "application/x-www-form-urlencoded; charset=" + encoding);
		OutputStream out = conn.getOutputStream();
		out.write(sb.toString().getBytes(encoding));
		out.close();
		return conn.getResponseCode() == 200;
	}

	private static HttpURLConnection open(String path, String contentType) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(60000);
		// setDoOutput must be true before getOutputStream is called, or the request body cannot be
		// written.
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		return conn;
	}
}
