/*
 * Carries a forum user's nickname and avatar path from PersonalActivity's worker thread to its
 * handler, which adds the forum base address to the path.
 */
package com.dorrilia.lggwatch.model;

/**
 * 论坛用户资料: 昵称和头像地址
 */
public class PdtContentModel {
	private String nickName;
	private String userHead;

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserHead() {
		return userHead;
	}

	public void setUserHead(String userHead) {
		this.userHead = userHead;
	}
}
