/*
 * Holds one entry of a paged forum listing: poster name and avatar, release time, text, like and
 * comment text, banner and full-size image addresses, plus the page number to request next. Every
 * field has its own getter and setter and no checks, so string fields stay null until set.
 */
package com.dorrilia.lggwatch.model;

/**
 * 过滤网络分页数据的model
 */
public class ListForumsModel {
	/**
	 * An int, so it reads 0 when never set, which a caller cannot tell apart from an explicit 0.
	 */
	private int nextPage; // 下一页的页码
	private String imgReleaseFull; // 大图的地址
	private String tvUserName; // 用户名
	private String imgRelease; // 发布的banner图片地址
	private String imgUserHead; // 用户头像
	private String tvReleaseTime;// 时间
	private String tvContent; // 内容的
	private String tvUp; // 点赞的内容
	private String tvCmt; // 评论的内容
	/**
	 * Width and height are Strings, so computing the image's aspect ratio needs both parsed first;
	 * a null or non-numeric value fails that parse.
	 */
	private String fullWidth; // 大图宽
	private String fullHeight; // 大图高
	private String id;

	public String getFullWidth() {
		return fullWidth;
	}

	public void setFullWidth(String fullWidth) {
		this.fullWidth = fullWidth;
	}

	public String getFullHeight() {
		return fullHeight;
	}

	public void setFullHeight(String fullHeight) {
		this.fullHeight = fullHeight;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getNextPage() {
		return nextPage;
	}

	public void setNextPage(int nextPage) {
		this.nextPage = nextPage;
	}

	public String getImgReleaseFull() {
		return imgReleaseFull;
	}

	public void setImgReleaseFull(String imgReleaseFull) {
		this.imgReleaseFull = imgReleaseFull;
	}

	public String getImgUserHead() {
		return imgUserHead;
	}

	public void setImgUserHead(String imgUserHead) {
		this.imgUserHead = imgUserHead;
	}

	public String getImgRelease() {
		return imgRelease;
	}

	public void setImgRelease(String imgRelease) {
		this.imgRelease = imgRelease;
	}

	public String getTvUserName() {
		return tvUserName;
	}

	public void setTvUserName(String tvUserName) {
		this.tvUserName = tvUserName;
	}

	public String getTvReleaseTime() {
		return tvReleaseTime;
	}

	public void setTvReleaseTime(String tvReleaseTime) {
		this.tvReleaseTime = tvReleaseTime;
	}

	public String getTvContent() {
		return tvContent;
	}

	public void setTvContent(String tvContent) {
		this.tvContent = tvContent;
	}

	public String getTvCmt() {
		return tvCmt;
	}

	public void setTvCmt(String tvCmt) {
		this.tvCmt = tvCmt;
	}

	public String getTvUp() {
		return tvUp;
	}

	public void setTvUp(String tvUp) {
		this.tvUp = tvUp;
	}
}
