package com.bratanor.liveshare.bean;

/**
 * socket消息类型
 */
public enum SocketTypeEnum{
	JOIN, //加入房间，发起人也会收到该消息
	LIST, // 初始化时，获取房间内关注用户列表
	SYS,
	NORMAL, //普通弹幕消息
	BROADCAST, //系统广播信息
	CARTOON, //动漫弹幕消息，此时content字段为漫画URL
	HEART, // 点赞
	EXIT,  //退出房间
	END,  //直播结束
	LIVE, //直播视频质量变更
	GOON; //主播和关注主播视频聊天重新进入
}
