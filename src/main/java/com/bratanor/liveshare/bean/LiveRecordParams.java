/*
 * Holds the live quality, frame rate and two bitrates the client submits, all as strings. Each
 * setter replaces missing or unusable input with a default, and a getter returns null for any
 * field whose setter never ran.
 */
package com.bratanor.liveshare.bean;

import com.bratanor.liveshare.util.StringUtil;

import java.io.Serializable;

/**
 * 客户端配置
 * 用户提交到服务器，计算参数
 *
 */
public class LiveRecordParams  implements Serializable {
	private static final long serialVersionUID = -6715979768035087634L;
	
	private String performance;
	private String frame;
	private String bitrate_3;
	private String bitrate_4;
	
	/**
	 * 直播视频质量
	 * 1:'清晰',2:'高清',3:'超清',4:'自动'
	 */
	public String getPerformance() {
		return performance;
	}
	public void setPerformance(String performance) {
		// Only "1", "2" and "3" are kept; null or any other text, "4" included, is stored as "1".
		if(performance == null||(!performance.equals("1")&&!performance.equals("2")&&!performance.equals("3"))){//默认1 清晰
			this.performance = "1";
		}else{
			this.performance = performance;
		}
	}
	
	/**
	 * 视频帧率
	 */
	public String getFrame() {
		return frame;
	}
	public void setFrame(String frame) {
		if(StringUtil.isBlank(frame)){//默认10
			this.frame = "10";
		}else{
			// Non-numeric text makes Integer.parseInt throw NumberFormatException out of this
			// setter; a number is kept only within 8..25, so "25" stays and "30" becomes "10".
			int _frame = Integer.parseInt(frame);
			if(_frame >=8 && _frame <= 25){
				this.frame = frame;
			}else{
				this.frame = "10";
			}
		}
	}
	
	/**
	 * 视频码率
	 * 高清3
	 */
	public String getBitrate_3() {
		return bitrate_3;
	}
	public void setBitrate_3(String bitrate_3) {
		if(StringUtil.isBlank(bitrate_3)){
			this.bitrate_3 = "150";	
		}else {
			// Non-blank text is stored as given, with no numeric or range test.
			this.bitrate_3 = bitrate_3;			
		}
	}
	
	/**
	 * 视频码率
	 * 超清4
	 */
	public String getBitrate_4() {
		return bitrate_4;
	}
	public void setBitrate_4(String bitrate_4) {
		if(StringUtil.isBlank(bitrate_4)){
			this.bitrate_4 = "300";		
		}else {
			this.bitrate_4 = bitrate_4;			
		}
	}
	
	@Override
	public String toString() {
		return "LiveRecordParams [performance=" + performance + ", frame="
				+ frame + ", bitrate_3=" + bitrate_3 + ", bitrate_4="
				+ bitrate_4 + "]";
	}
	
}
