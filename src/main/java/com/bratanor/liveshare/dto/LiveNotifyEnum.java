/*
 * Notification types, each tied to a numeric string code from "0" to "12". getEnumByValue scans
 * the constants in declaration order and returns the one whose code equals the argument, or null
 * for an unknown or null code.
 */
package com.bratanor.liveshare.dto;

/**
 * 直播的通知
 */
public enum LiveNotifyEnum {
	UNSPEAKSELF("0"),UNSPEAKALL("1"),SPEAKSELF("2"),SPEAKALL("3"),SPEAKBIGROOM("4"),
	LIVEPAUSE("5"),LIVEGOON("6"),LIVESTOP("7"),CUTPLAY("8"),KICKOUT("9"),SYSTEM("10"),EMOJIBIGROOM("11"),LIVEDELETE("12");
	
	private String value;
	
	private LiveNotifyEnum(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * 根据枚举值，得到枚举类型
	 * @param value
	 * @return
	 */
	public static LiveNotifyEnum getEnumByValue(String value) {
		LiveNotifyEnum[] values = LiveNotifyEnum.values();
		for (LiveNotifyEnum notifyType : values) {
			if(notifyType.getValue().equals(value))
				return notifyType;
		}
		return null;
	}

}
