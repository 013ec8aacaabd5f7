/*
 * Holds one game news item as plain strings, each with its own getter and setter and no checks, so
 * every field stays null until set. PlanetFragment fills its list with these, and a click on a row
 * passes getId as the "id" extra and getPicFace as the "imgpath" extra to the detail screen.
 */
package com.dorrilia.lggwatch.model;

/**
 * 游戏资讯的数据model
 */
public class GameInfosModel {
	private String id; // id号用来去传递detail
	private String picFace; // 初始界面的picface图片地址
	private String tvTitle; // 内容的标题内容
	private String tvContent; // 摘要内容
	/**
	 * Kept as a String like the other counts here, so any arithmetic or sorting on it needs
	 * parsing first.
	 */
	private String tvDownloadNum; // 下载人数
	private String tvVideoPath;
	private String tvTime;
	private String tvReview;
	private String tvDigg;
	private String avatar;
	private String nickName;

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getTvDigg() {
		return tvDigg;
	}

	public void setTvDigg(String tvDigg) {
		this.tvDigg = tvDigg;
	}

	public String getTvReview() {
		return tvReview;
	}

	public void setTvReview(String tvReview) {
		this.tvReview = tvReview;
	}

	public String getTvTime() {
		return tvTime;
	}

	public void setTvTime(String tvTime) {
		this.tvTime = tvTime;
	}

	public String getTvVideoPath() {
		return tvVideoPath;
	}

	public void setTvVideoPath(String tvVideoPath) {
		this.tvVideoPath = tvVideoPath;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPicFace() {
		return picFace;
	}

	public void setPicFace(String picFace) {
		this.picFace = picFace;
	}

	public String getTvTitle() {
		return tvTitle;
	}

	public void setTvTitle(String tvTitle) {
		this.tvTitle = tvTitle;
	}

	public String getTvContent() {
		return tvContent;
	}

	public void setTvContent(String tvContent) {
		this.tvContent = tvContent;
	}

	public String getTvDownloadNum() {
		return tvDownloadNum;
	}

	public void setTvDownloadNum(String tvDownloadNum) {
		this.tvDownloadNum = tvDownloadNum;
	}

}
