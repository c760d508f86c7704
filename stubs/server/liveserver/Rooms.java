// Part of the server replacement: a small stand-in for the app's backend, which can't be had (see README).
package liveserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The chat rooms, one per videoId, on their own websocket port. A client connects to
 * wsUrl?token=..&videoId=..; every frame is {"flag":"TYPE","data":..,"viewers":".."} as
 * SocketClient reads and writes it. The server never closes a room's connections itself (a close
 * from this side makes the app reconnect at once); an ended live sends END and the app closes.
 */
class Rooms extends WebSocketServer {

	/** One open connection in a room. */
	static class Member {
		WebSocket conn;
		int videoId;
		/** owlId, or "#n" for a guest. */
		String key;
		String owlId;
		int guestNo;
		boolean owner;
	}

	private static final Gson GSON = new Gson();
	private final State state;
	private final Map<WebSocket, Member> members = new HashMap<WebSocket, Member>();
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception startError;
	volatile boolean logging = true;

	Rooms(State state, int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.state = state;
		setConnectionLostTimeout(90);
	}

	/** Starts and waits until the port is bound. */
	void startAndWait() throws Exception {
		start();
		if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
			throw startError != null ? startError : new IllegalStateException("websocket server did not start");
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			startError = ex;
			started.countDown();
		}
		System.out.println("WS error: " + ex);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String desc = handshake.getResourceDescriptor();
		Map<String, String> q = LiveServer.parseQuery(desc.indexOf('?') < 0 ? "" : desc.substring(desc.indexOf('?') + 1));
		if (logging) {
			System.out.println("WS open " + desc);
		}
		synchronized (state) {
			State.Session s = state.session(q.get("token"));
			State.User u = s == null || s.owlId == null ? null : state.users.get(s.owlId);
			State.Video v = null;
			try {
				v = state.videos.get(Integer.valueOf(q.get("videoId")));
			} catch (NumberFormatException e) {
				v = null;
			}
			if (v == null || v.state == State.ENDED) {
				send(conn, "END", endDto(), null);
				return;
			}
			Member m = new Member();
			m.conn = conn;
			m.videoId = v.id;
			if (u != null) {
				m.owlId = u.owlId;
				m.key = u.owlId;
			} else {
				m.guestNo = s != null ? s.guestNo : state.guestNo();
				m.key = "#" + m.guestNo;
			}
			m.owner = v.owlId.equals(m.owlId);
			boolean first = !present(v.id, m.key);
			members.put(conn, m);
			if (!m.owner) {
				v.viewers.add(m.key);
			}
			String viewers = String.valueOf(v.viewers.size());
			JsonArray list = new JsonArray();
			Set<String> seen = new LinkedHashSet<String>();
			for (Member o : room(v.id)) {
				if (!o.owner && seen.add(o.key)) {
					list.add(commentator(o));
				}
			}
			send(conn, "LIST", list, viewers);
			if (!m.owner && first) {
				// The newcomer is in its own LIST already; JOIN goes to the rest.
				sendRoom(v.id, conn, "JOIN", commentator(m), viewers);
			}
			if (v.paused && !m.owner) {
				send(conn, "SYS", comment(ownerMember(v), "The host stepped away, please wait", "4"), null);
			}
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		if (logging) {
			System.out.println("WS message " + message);
		}
		JsonObject o;
		try {
			o = JsonParser.parseString(message).getAsJsonObject();
		} catch (RuntimeException e) {
			return;
		}
		String flag = o.has("flag") && o.get("flag").isJsonPrimitive() ? o.get("flag").getAsString() : "";
		JsonObject data = o.has("data") && o.get("data").isJsonObject() ? o.getAsJsonObject("data") : new JsonObject();
		synchronized (state) {
			Member m = members.get(conn);
			if (m == null) {
				return;
			}
			State.Video v = state.videos.get(m.videoId);
			if ("HEART".equals(flag)) {
				send(conn, "HEART", null, null);
			} else if ("EXIT".equals(flag)) {
				leave(conn);
			} else if (v.state == State.ENDED) {
				return;
			} else if ("BROADCAST".equals(flag)) {
				String msg = text(data, "msg");
				if (msg != null && msg.trim().length() > 0) {
					v.comments++;
					sendRoom(v.id, null, "NORMAL", comment(m, msg, null), null);
				}
			} else if ("CARTOON".equals(flag)) {
				v.praises++;
				sendRoom(v.id, null, "CARTOON", comment(m, "sent a like", "1"), null);
			} else if ("LIVE".equals(flag) && m.owner) {
				String type = text(data, "type");
				if ("1".equals(type)) {
					boolean wasPaused = v.paused;
					state.goLive(v);
					if (wasPaused) {
						sendRoom(v.id, conn, "GOON", new JsonPrimitive("The host is back"), null);
					}
				} else if ("4".equals(type) || "3".equals(type)) {
					if (!v.paused) {
						v.paused = true;
						sendRoom(v.id, conn, "SYS", comment(m, "The host stepped away, please wait", "4"), null);
					}
				} else if ("2".equals(type)) {
					state.end(v, conn);
				}
			}
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		if (logging) {
			System.out.println("WS close " + code);
		}
		synchronized (state) {
			leave(conn);
		}
	}

	/** END {"type":"1"} to a room, except the connection that asked for it. */
	void sendEnd(int videoId, Object exceptConn) {
		synchronized (state) {
			sendRoom(videoId, exceptConn, "END", endDto(), null);
		}
	}

	/** Open connections in a room, the owner's included. */
	int connections(int videoId) {
		synchronized (state) {
			return room(videoId).size();
		}
	}

	/** Distinct viewers connected now, the owner left out. */
	int online(int videoId) {
		synchronized (state) {
			Set<String> keys = new LinkedHashSet<String>();
			for (Member m : room(videoId)) {
				if (!m.owner) {
					keys.add(m.key);
				}
			}
			return keys.size();
		}
	}

	private void leave(WebSocket conn) {
		Member m = members.remove(conn);
		if (m != null && !m.owner && !present(m.videoId, m.key)) {
			sendRoom(m.videoId, null, "EXIT", commentator(m), null);
		}
	}

	private List<Member> room(int videoId) {
		List<Member> list = new ArrayList<Member>();
		for (Member m : members.values()) {
			if (m.videoId == videoId) {
				list.add(m);
			}
		}
		return list;
	}

	private boolean present(int videoId, String key) {
		for (Member m : room(videoId)) {
			if (m.key.equals(key)) {
				return true;
			}
		}
		return false;
	}

	private Member ownerMember(State.Video v) {
		Member m = new Member();
		m.owlId = v.owlId;
		m.key = v.owlId;
		m.owner = true;
		return m;
	}

	private void sendRoom(int videoId, Object exceptConn, String flag, JsonElement data, String viewers) {
		for (Member m : room(videoId)) {
			if (m.conn != exceptConn) {
				send(m.conn, flag, data, viewers);
			}
		}
	}

	private void send(WebSocket conn, String flag, JsonElement data, String viewers) {
		JsonObject o = new JsonObject();
		o.addProperty("flag", flag);
		if (data != null) {
			o.add("data", data);
		}
		if (viewers != null) {
			o.addProperty("viewers", viewers);
		}
		try {
			conn.send(GSON.toJson(o));
		} catch (RuntimeException e) {
			// A connection closing meanwhile; its close removes it from the room.
		}
	}

	private static String text(JsonObject o, String name) {
		return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : null;
	}

	private static JsonObject endDto() {
		JsonObject o = new JsonObject();
		o.addProperty("type", "1");
		return o;
	}

	/** Commentator {owlId, name, img} as the viewer strip reads it. */
	private JsonObject commentator(Member m) {
		JsonObject o = new JsonObject();
		State.User u = m.owlId == null ? null : state.users.get(m.owlId);
		o.addProperty("owlId", m.key);
		o.addProperty("name", u != null ? u.name : "Guest " + m.guestNo);
		o.addProperty("img", u != null ? u.figureUrl : null);
		return o;
	}

	/** Comment {owlId, name, img, msg, type} as the comment list reads it. */
	private JsonObject comment(Member m, String msg, String type) {
		JsonObject o = commentator(m);
		o.addProperty("msg", msg);
		if (type != null) {
			o.addProperty("type", type);
		}
		return o;
	}
}
