package com.jalvedex.game;

/**
 * The logged-in player, filled by EngineManager.loginSuccess.
 */
public class GameSession {
	/**
	 * Stays 0 until setUID is called.
	 */
	private int uid;
	private String sessionKey;
	private String nickname;

	public int getUID() {
		return uid;
	}

	public void setUID(int uid) {
		this.uid = uid;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
