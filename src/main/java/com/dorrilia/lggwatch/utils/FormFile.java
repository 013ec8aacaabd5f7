/*
 * Holds one file to upload with its form field name and content type; SocketHttpRequester.post
 * puts these into the name, filename and Content-Type of the file part.
 */
package com.dorrilia.lggwatch.utils;

import java.io.File;

/**
 * 上传的文件: 文件, 表单字段名和内容类型
 */
public class FormFile {
	private File file;
	private String parameterName;
	private String contentType;

	public FormFile(File file, String parameterName, String contentType) {
		this.file = file;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}
