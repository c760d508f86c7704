/*
 * Runs the WebSocket link of a live room. An incoming JSON message is matched by its flag to a
 * Gson type, deserialized into a SuperModel, and passed to the Handler in a Bundle under the key
 * "data". Each constructor starts a heartbeat Runnable on the Handler that checks every 29 seconds
 * and sends a HEART message once 50 seconds pass without a successful send. Every send resets
 * operTime, which serves as the shared idle clock. When the remote side closes a client that
 * close() has not closed, ISocketClientRestart is asked to reconnect, and both close and error
 * stop the heartbeat.
 */
package com.bratanor.liveshare.httprequest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.bratanor.liveshare.bean.Comment;
import com.bratanor.liveshare.bean.Commentator;
import com.bratanor.liveshare.bean.LiveDto;
import com.bratanor.liveshare.bean.LiveTypeEnum;
import com.bratanor.liveshare.bean.SocketTypeEnum;
import com.bratanor.liveshare.bean.SuperModel;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient extends WebSocketClient {

	private static final long DELAYED = 29 * 1000;
	/**
	 * Idle threshold of 50,000 ms. Checks run every 29 s, so after a send at t=0 the check at 29 s
	 * finds 29,000 < 50,000 and the check at 58 s sends the heartbeat.
	 */
	private static final long HEARTDELAYED = 50 * 1000;

	private static final String TAG = "SocketClient";

	/**
	 * Time in ms of the last successful send, or of construction. The heartbeat reads it, and each
	 * send made while the socket is open resets it.
	 */
	private long operTime = 0;

	private Gson gson = null;

	private Handler handler;

	private ISocketClientRestart clientRestart;
	
	private static final int TIMEOUT = 1000*30;//超时时间
	
	/**
	 * Set only by close(). It is volatile so that the callbacks see the write. Once set, incoming
	 * messages are only logged and a later close does not request a restart.
	 */
	private volatile boolean isClose;

	public SocketClient(URI serverUri, Draft draft, Handler handler, 
			ISocketClientRestart clientRestart) {
		// Passes null headers and a 30,000 ms connect timeout to WebSocketClient.
		super(serverUri, draft, null, TIMEOUT);
		this.handler = handler;
		this.clientRestart = clientRestart;
		gson = new Gson();
		operTime = System.currentTimeMillis();
		Log.i(TAG, "operTime=" + operTime);
		// The heartbeat is scheduled here, before any connection exists; the isOpen check inside
		// it covers that gap.
		handler.postDelayed(runnable, DELAYED);
	}

	public SocketClient(URI serverURI, Handler handler, 
			ISocketClientRestart clientRestart) {
		// Uses the default draft and timeout of the library; the rest of the setup is the same as
		// in the other constructor.
		super(serverURI);
		this.handler = handler;
		this.clientRestart = clientRestart;
		gson = new Gson();
		operTime = System.currentTimeMillis();
		Log.i(TAG, "operTime=" + operTime);
		handler.postDelayed(runnable, DELAYED);
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		Log.i(TAG, "opened connection  identityHashCode="+System.identityHashCode(this));
	}

	@Override
	public void onMessage(String message) {
		if(this.isClose){
			Log.i(TAG, "onMessage isClose="+isClose+"  received:" + message+"    identityHashCode="+System.identityHashCode(this));
		}else{
			Log.i(TAG, "onMessage received: " + message+"   identityHashCode="+System.identityHashCode(this));
			
			Type type = null;
			try {
				// Text that is not JSON is dropped without a log entry; a message with an unknown
				// flag is logged and dropped by the return below.
				if (message.startsWith("{")||message.startsWith("[")) {
					// getString throws JSONException when the flag is missing or the message is an
					// array, and the catch below logs it.
					String flag = new JSONObject(message).getString("flag");
					if (flag.equals(SocketTypeEnum.JOIN.toString())||flag.equals(SocketTypeEnum.EXIT.toString())) {
						type = new TypeToken<SuperModel<Commentator>>() {
						}.getType();
					} else if(flag.equals(SocketTypeEnum.LIST.toString())){
						type = new TypeToken<SuperModel<List<Commentator>>>() {
						}.getType();
					}else if(flag.equals(SocketTypeEnum.NORMAL.toString())||flag.equals(SocketTypeEnum.SYS.toString())
							||flag.equals(SocketTypeEnum.CARTOON.toString())){
						type = new TypeToken<SuperModel<Comment>>() {
						}.getType();
					}else if(flag.equals(SocketTypeEnum.END.toString())){
						type = new TypeToken<SuperModel<LiveDto>>() {
						}.getType();
					}else if(flag.equals(SocketTypeEnum.GOON.toString())){
						type = new TypeToken<SuperModel<String>>() {
						}.getType();
					}else{
						Log.e(TAG, "received: flag = " + flag);
						return;
					}
					
					StringReader reader = new StringReader(message);
					JsonReader jsonReader = new JsonReader(reader);
					jsonReader.setLenient(true);
					// Lenient reading lets Gson accept slightly malformed JSON. The SuperModel
					// result must be Serializable for putSerializable.
					SuperModel<?> result = gson.fromJson(jsonReader, type);
					Log.i(TAG, "result=" + result.toString());
					
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putSerializable("data",result);
					msg.setData(bundle);
					// The message carries no what code, so the receiver tells messages apart by
					// the flag of the data.
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onFragment(Framedata fragment) {
		Log.i(TAG, "received fragment: "
				+ new String(fragment.getPayloadData().array())+" "+System.identityHashCode(this));
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		Log.i(TAG, "Connection closed by " + (remote ? "remote peer" : "us")+"   identityHashCode="+System.identityHashCode(this));
		Log.i(TAG, "Connection closed reason:" + reason+"   identityHashCode="+System.identityHashCode(this));
		// Only a remote close of a client not closed locally triggers reStart; the timer is
		// stopped in every case.
		if(!this.isClose){
			if(remote && clientRestart != null){
				clientRestart.reStart();
			}
		}
		stopTimer();
	}

	@Override
	public void onError(Exception ex) {
		Log.e(TAG, ex.getMessage(), ex);
		stopTimer();
	}

	// 心跳：每29秒检查一次，空闲超过50秒则发送心跳
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			long nowTime = System.currentTimeMillis();
			Log.i(TAG, "operTime=" + operTime);
			Log.i(TAG, "nowTime=" + nowTime);
			Log.i(TAG, "time - operTime=" + (nowTime - operTime));
			// If the socket is not open, the heartbeat is skipped and operTime is left unchanged,
			// so the next check tries to send again.
			if (nowTime - operTime >= HEARTDELAYED) {
				SuperModel<String> heartbeatModel = new SuperModel<String>();
				heartbeatModel.setFlag(SocketTypeEnum.HEART.toString());
				String json = gson.toJson(heartbeatModel);
				Log.i(TAG, "send json="+json+"   identityHashCode="+System.identityHashCode(this));
				Log.i(TAG, "send isOpen="+isOpen()+"   identityHashCode="+System.identityHashCode(this));
				if(isOpen()){
					operTime = System.currentTimeMillis();
					Log.i(TAG, "operTime=" + operTime);
					SocketClient.this.send(json);
				}
			}
			// Reschedules itself, so the loop runs until stopTimer removes it on close or error.
			SocketClient.this.handler.postDelayed(runnable, DELAYED);
		}
	};

	/**
	 * 发送房间消息
	 * @param socktype
	 * @param msg
	 */
	public void sendMsg(SocketTypeEnum socktype, String msg) {
		Comment comment = null;
		SuperModel<Comment> model = new SuperModel<Comment>();
		// BROADCAST puts msg into the comment text, CARTOON sends type "1" and ignores msg, and
		// EXIT puts msg into owlId. Any other type sends the flag with null data.
		if (socktype == SocketTypeEnum.BROADCAST) {
			//弹幕
			comment = new Comment();
			comment.setMsg(msg);
		}else if(socktype == SocketTypeEnum.CARTOON){
			//卡通
			comment = new Comment();
			comment.setType("1");
		}
		else if (socktype == SocketTypeEnum.EXIT) {
			//退出房间
			comment = new Comment();
			comment.setOwlId(msg);
		} 
			
		model.setFlag(socktype.toString());
		model.setData(comment);

		String json = gson.toJson(model);
		Log.i(TAG, "send json="+json+"   identityHashCode="+System.identityHashCode(this));
		Log.i(TAG, "send isOpen="+isOpen()+"   identityHashCode="+System.identityHashCode(this));
		// A send while the socket is not open is dropped without error and does not reset
		// operTime.
		if(isOpen()){
			operTime = System.currentTimeMillis();
			Log.i(TAG, "operTime=" + operTime);
			send(json);
		}
	}

	/**
	 * 变更视频状态
	 * @param socktype
	 */
	public void sendLive(LiveTypeEnum socktype) {
		LiveDto live = null;
		SuperModel<LiveDto> model = new SuperModel<LiveDto>();
		live = new LiveDto();
		// The getValue of the enum becomes the LiveDto type, which is sent under the LIVE flag.
		live.setType(socktype.getValue());
		model.setFlag(SocketTypeEnum.LIVE.toString());
		model.setData(live);
		String json = gson.toJson(model);
		Log.i(TAG, "send json="+json+"   identityHashCode="+System.identityHashCode(this));
		Log.i(TAG, "send isOpen="+isOpen()+"   identityHashCode="+System.identityHashCode(this));
		if(isOpen()){
			operTime = System.currentTimeMillis();
			Log.i(TAG, "operTime=" + operTime);
			send(json);
		}
	}

	private void stopTimer() {
		handler.removeCallbacks(runnable);
	}

	public static interface ISocketClientRestart {
		public void reStart();
	}
	
	@Override
	public void close() {
		// isClose is set before the close of the library so that the resulting onClose sees a
		// local close and skips reStart.
		this.isClose = true;
		super.close();
	}

}
