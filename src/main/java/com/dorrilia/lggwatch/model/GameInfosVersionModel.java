/*
 * Plain holder for two kinds of data: the download address of a newer version, and a promoted
 * app's title, description, icon, address and package name. Each field is a string with a getter
 * and setter and no checks, and stays null until set.
 */
package com.dorrilia.lggwatch.model;

/**
 * 新版本和交叉推广信息的model
 */
public class GameInfosVersionModel {
	private String updatePath; // 新版本下载地址
	private String ntTitle; // 推广应用的标题
	private String ntMsg; // 推广应用的描述
	private String picPath; // 推广应用的图标
	private String ntPath; // 推广应用的地址
	private String ntId; // 推广应用的包名

	public String getUpdatePath() {
		return updatePath;
	}

	public void setUpdatePath(String updatePath) {
		this.updatePath = updatePath;
	}

	public String getNtTitle() {
		return ntTitle;
	}

	public void setNtTitle(String ntTitle) {
		this.ntTitle = ntTitle;
	}

	public String getNtMsg() {
		return ntMsg;
	}

	public void setNtMsg(String ntMsg) {
		this.ntMsg = ntMsg;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getNtPath() {
		return ntPath;
	}

	public void setNtPath(String ntPath) {
		this.ntPath = ntPath;
	}

	public String getNtId() {
		return ntId;
	}

	public void setNtId(String ntId) {
		this.ntId = ntId;
	}
}
