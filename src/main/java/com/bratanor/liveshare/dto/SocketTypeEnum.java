/*
 * Message type names as bare enum constants with no values or behavior.
 */
package com.bratanor.liveshare.dto;

public enum SocketTypeEnum {
	state,list,inout,msg,praise,emoji,notify,stat,reply,upmsg,uppraise,upemoji,uppm,hb,exch;
	
}
