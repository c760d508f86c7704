/*
 * Maps the live-state codes "1" to "4" to constants, gives each a Chinese label, and finds a
 * constant by its code.
 */
package com.bratanor.liveshare.bean;

public enum LiveTypeEnum {
	START("1"),STOP("2"),ERROR("3"),PAUSE("4");
	
	
	private String value;
	
	LiveTypeEnum(String value){
         this.value = value;
	 }
	 
	public String getValue(){
		return value;
	}
	
	public String getLabel(){
		
		switch(this){
		case START:
			return "直播开始";
			
		case STOP:
			return "直播结束";
			
		case ERROR:
			return "直播非正常结束";
			
		case PAUSE:
			return "暂停";
		}
		 return super.toString();
	}
	
	
	public static LiveTypeEnum getLiveTypeEnumByValue(String value) {
		LiveTypeEnum[] ltes = LiveTypeEnum.values();
		for (LiveTypeEnum lte : ltes) {
			// Compares by equals on the stored code, so null or an unknown code falls through to
			// return null.
			if (lte.getValue().equals(value)) {
				return lte;
			}
		}
		
		return null;
	}
}
