/*
 * Plain holder for a room's state in five string fields, covering joining, playback, fullness, and
 * speaking for the user and for the whole room. Values are kept as strings without parsing or
 * validation, and toString lists all five.
 */
package com.bratanor.liveshare.dto;

/**
 * 房间状态
 */
public class RoomState{
	
	private String allowJoin;
	private String playState;
	private String roomFull;
	
	private String selfSpeak;
	
	private String roomSpeak;

	public String getAllowJoin() {
		return allowJoin;
	}

	public void setAllowJoin(String allowJoin) {
		this.allowJoin = allowJoin;
	}

	public String getPlayState() {
		return playState;
	}

	public void setPlayState(String playState) {
		this.playState = playState;
	}

	public String getRoomFull() {
		return roomFull;
	}

	public void setRoomFull(String roomFull) {
		this.roomFull = roomFull;
	}

	public String getSelfSpeak() {
		return selfSpeak;
	}

	public void setSelfSpeak(String selfSpeak) {
		this.selfSpeak = selfSpeak;
	}

	public String getRoomSpeak() {
		return roomSpeak;
	}

	public void setRoomSpeak(String roomSpeak) {
		this.roomSpeak = roomSpeak;
	}

	@Override
	public String toString() {
		return "RoomState [allowJoin=" + allowJoin + ", playState="
				+ playState + ", roomFull=" + roomFull + ", selfSpeak="
				+ selfSpeak + ", roomSpeak=" + roomSpeak + "]";
	}
	
}
