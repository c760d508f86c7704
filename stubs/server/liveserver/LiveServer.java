// Part of the server replacement: a small stand-in for the app's backend, which can't be had (see README).
package liveserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stands in for the app's backend: a small HTTP server (REST under restUrl = baseUrl(), uploaded
 * pictures under picUrl = baseUrl() + "pic/", the APK, share pages, the stream and CDN answers)
 * plus a websocket server for the live rooms (wsUrl). All state is in memory and made by the calls
 * users send. Replies are {"flag":10000,"data":...}; errors carry another flag and a message
 * string, 10001 meaning the token is unknown or a guest's where a user is needed.
 */
public class LiveServer {

	private final int requestedPort, requestedWsPort;
	private HttpServer http;
	private ExecutorService pool;
	private Rooms rooms;
	private State state;
	private final Gson gson = new Gson();
	private volatile boolean logging = true;

	private volatile int verCode = Integer.getInteger("liveshare.version.code", 1);
	private volatile String verName = System.getProperty("liveshare.version.name", "1.0");
	private volatile boolean forced = Boolean.getBoolean("liveshare.version.forced");
	private volatile String adPath, adLink;
	private final List<String> streamRequests = new java.util.concurrent.CopyOnWriteArrayList<String>();

	/** port 0 = any free port; the websocket takes a free port of its own. */
	public LiveServer(int port) {
		this(port, 0);
	}

	public LiveServer(int port, int wsPort) {
		this.requestedPort = port;
		this.requestedWsPort = wsPort;
	}

	public synchronized void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		state = new State("http://127.0.0.1:" + http.getAddress().getPort() + "/");
		rooms = new Rooms(state, requestedWsPort);
		rooms.logging = logging;
		try {
			rooms.startAndWait();
		} catch (Exception e) {
			http.stop(0);
			throw new IOException("websocket server failed to start", e);
		}
		state.rooms = rooms;
		pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "liveserver-http");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				LiveServer.this.handle(ex);
			}
		});
		http.start();
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			try {
				rooms.stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			http = null;
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public int getWsPort() {
		return rooms.getPort();
	}

	/** The restUrl handed out by sys/init: "http://127.0.0.1:<port>/". */
	public String baseUrl() {
		return state.baseUrl;
	}

	public String picUrl() {
		return baseUrl() + "pic/";
	}

	/** "ws://127.0.0.1:<wsPort>/ws"; the app appends "?token=..&videoId=..". */
	public String wsUrl() {
		return "ws://127.0.0.1:" + getWsPort() + "/ws";
	}

	public void setLogging(boolean on) {
		logging = on;
		if (rooms != null) {
			rooms.logging = on;
		}
	}

	// ---- helpers for tests and --seed, on the endpoints' own operations ---------------------

	/** The code last sent for (phone, codeType) by account/phonecode, or null. */
	public String lastCode(String telNum, int codeType) {
		synchronized (state) {
			return state.lastCodes.get(telNum + "#" + codeType);
		}
	}

	public List<Map<String, String>> reports() {
		return copy(state.reports);
	}

	/** The play addresses players have opened (path and query), oldest first. */
	public List<String> streamRequests() {
		return Collections.unmodifiableList(new ArrayList<String>(streamRequests));
	}

	public List<Map<String, String>> feedback() {
		return copy(state.feedback);
	}

	public List<Map<String, String>> deviceReports() {
		return copy(state.devices);
	}

	private List<Map<String, String>> copy(List<Map<String, String>> list) {
		synchronized (state) {
			return Collections.unmodifiableList(new ArrayList<Map<String, String>>(list));
		}
	}

	/** A registered phone user (name may be null); returns the owlId. */
	public String createUser(String phone, String password, String name) {
		return state.createUser(phone, password, name).owlId;
	}

	/** What the server holds of a user: its own view (name, profile, figureUrl, accountStatus, telNum...). */
	public Map<String, String> account(String owlId) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		synchronized (state) {
			for (Map.Entry<String, JsonElement> e : state.userJson(state.user(owlId), true).entrySet()) {
				m.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
			}
		}
		return m;
	}

	/** The owlId a token is logged in as, or null for a guest's or an unknown token. */
	public String owlIdOf(String token) {
		State.User u = state.userOf(token);
		return u == null ? null : u.owlId;
	}

	/** A new login token for the user, as account/login would give. */
	public String loginToken(String owlId) {
		return state.newLoginToken(state.user(owlId).owlId);
	}

	/** Forgets a token, as the server does with a session that has expired. */
	public void expireToken(String token) {
		synchronized (state) {
			state.sessions.remove(token);
		}
	}

	/** now: on air at once (live/immediate_create); else booked an hour ahead. Returns videoId. */
	public String createLive(String ownerOwlId, String title, boolean now) {
		if (now) {
			return String.valueOf(state.createNow(loginToken(ownerOwlId), title, null, "", "").id);
		}
		return createLive(ownerOwlId, title, State.timeFormat().format(new Date(System.currentTimeMillis() + 3600 * 1000L)));
	}

	/** A live booked for beginTime "yyyy-MM-dd HH:mm" (live/subscribe_create without poster). */
	public String createLive(String ownerOwlId, String title, String beginTime) {
		return String.valueOf(state.book(loginToken(ownerOwlId), title, null, "", "", beginTime, null, null).id);
	}

	/** Ends a live as its owner's live/stop does. */
	public void stopLive(String videoId) {
		State.Video v = state.video(videoId);
		state.stop(loginToken(v.owlId), videoId);
	}

	public void follow(String owlId, String targetOwlId) {
		state.follow(owlId, targetOwlId, true);
	}

	/** Open websocket connections in a live's room, the owner's included. */
	public int inRoom(String videoId) {
		return rooms.connections(Integer.parseInt(videoId));
	}

	/** Every video, oldest first, as its owner's live/detail shows it (state, paused, counts...). */
	public List<JsonObject> videos() {
		synchronized (state) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (State.Video v : state.videos.values()) {
				list.add(state.videoJson(v, true));
			}
			return list;
		}
	}

	/** What sys/version and sys/init announce; forced = state 1 (download without asking). */
	public void setLatestVersion(int code, String name, boolean forced) {
		this.verCode = code;
		this.verName = name;
		this.forced = forced;
	}

	/** The welcome ad of sys/init (sourceUrl, linkUrl); null image = none. */
	public void setAd(byte[] image, String linkUrl) {
		adPath = image == null ? null : state.storeFile("ad", "welcome", "ad.png", image);
		adLink = linkUrl;
	}

	// ---- HTTP ---------------------------------------------------------------------------------

	/** Request parameters from the query, a urlencoded, multipart or JSON body. */
	static class Params {
		final Map<String, String> values = new LinkedHashMap<String, String>();
		Multipart multipart;

		String get(String name) {
			String v = values.get(name);
			return v == null || "null".equals(v) ? null : v;
		}

		String get(String name, String alias) {
			return State.empty(get(name)) ? get(alias) : get(name);
		}

		int num(String name, int def) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		Multipart.Part file(String name) {
			if (multipart == null) {
				return null;
			}
			Multipart.Part p = multipart.files.get(name);
			return p != null || multipart.files.isEmpty() ? p : multipart.files.values().iterator().next();
		}
	}

	static Map<String, String> parseQuery(String q) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (q == null) {
			return m;
		}
		for (String pair : q.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			try {
				m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				m.put(k, v);
			}
		}
		return m;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			byte[] body = ex.getRequestBody().readAllBytes();
			Params p = new Params();
			p.values.putAll(parseQuery(ex.getRequestURI().getRawQuery()));
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type.toLowerCase();
			String text = new String(body, StandardCharsets.UTF_8);
			if (type.startsWith("multipart/form-data")) {
				p.multipart = new Multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
				p.values.putAll(p.multipart.fields);
			} else if (text.startsWith("{")) {
				for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
					if (e.getValue().isJsonPrimitive()) {
						p.values.put(e.getKey(), e.getValue().getAsString());
					}
				}
			} else if (body.length > 0) {
				p.values.putAll(parseQuery(text));
			}
			if (logging) {
				Map<String, String> shown = new LinkedHashMap<String, String>(p.values);
				for (String k : new String[] { "passwd", "oldPasswd", "newPasswd" }) {
					if (shown.containsKey(k)) {
						shown.put(k, "***");
					}
				}
				System.out.println(ex.getRequestMethod() + " /" + path + " " + shown
						+ (p.multipart != null ? " files=" + p.multipart.files.keySet() : ""));
			}
			if (serveStatic(ex, path, p)) {
				return;
			}
			Object data;
			synchronized (state) {
				data = route(path, p);
			}
			reply(ex, 200, 10000, data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
		} catch (State.ApiError e) {
			reply(ex, 200, e.flag, new JsonPrimitive(e.getMessage()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 200, 10500, new JsonPrimitive("Server error: " + e));
		}
	}

	private void reply(HttpExchange ex, int status, int flag, JsonElement data) throws IOException {
		String json = "{\"flag\":" + flag + ",\"data\":" + gson.toJson(data == null ? JsonNull.INSTANCE : data) + "}";
		send(ex, status, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** GETs that are not REST: pictures, the APK, share pages, streams and CDN answers. */
	private boolean serveStatic(HttpExchange ex, String path, Params p) throws IOException {
		if (path.startsWith("pic/")) {
			byte[] b;
			synchronized (state) {
				b = state.files.get(path.substring(4));
			}
			if (b == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
				send(ex, 200, ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : "image/jpeg", b);
			}
			return true;
		}
		if (path.startsWith("download/")) {
			// A small stand-in package: a zip header and the version, enough for a download.
			byte[] b = new byte[4096];
			byte[] head = ("PK\u0003\u0004liveshare " + verName + " (" + verCode + ")").getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(head, 0, b, 0, head.length);
			send(ex, 200, "application/vnd.android.package-archive", b);
			return true;
		}
		if (path.startsWith("s/")) {
			String title = "The live starts soon", creator = "";
			synchronized (state) {
				State.Link link = state.links.get(baseUrl() + path);
				if (link == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return true;
				}
				State.Video v = link.videoId == null ? null : state.videos.get(link.videoId);
				State.User u = link.owlId == null ? null : state.users.get(link.owlId);
				if (v != null) {
					title = v.title;
				}
				creator = u == null ? "" : u.name;
			}
			String html = "<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
					+ escape(title) + "</h1><p>" + escape(creator) + "</p></body></html>";
			send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		if (path.startsWith("stream/")) {
			// The play address of a live: an FLV header while it is on air, 404 otherwise (also while
			// its host has paused it: nothing is being pushed then).
			boolean live = false;
			streamRequests.add(ex.getRequestURI().toString());
			try {
				synchronized (state) {
					State.Video v = state.videos.get(Integer.valueOf(path.substring(7).replace(".flv", "")));
					live = v != null && v.state == State.LIVE && !v.paused;
				}
			} catch (NumberFormatException e) {
				live = false;
			}
			if (live) {
				send(ex, 200, "video/x-flv", new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
			} else {
				send(ex, 404, "text/plain", "not live".getBytes(StandardCharsets.UTF_8));
			}
			return true;
		}
		if (path.equals("cdn/center")) {
			// IpDetector's centre: one address per line, each pinged and ranked by the app.
			send(ex, 200, "text/plain", "127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
			return true;
		}
		if (path.equals("cdn/dilian")) {
			// DilianCdn's list: {"sug":["ip"],"bak":["ip",..]}.
			send(ex, 200, "application/json", "{\"sug\":[\"127.0.0.1\"],\"bak\":[\"127.0.0.1\"]}".getBytes(StandardCharsets.UTF_8));
			return true;
		}
		if (path.isEmpty()) {
			send(ex, 200, "text/plain;charset=UTF-8", ("LiveShare test server\nrestUrl " + baseUrl() + "\npicUrl " + picUrl()
					+ "\nwsUrl " + wsUrl() + "\n").getBytes(StandardCharsets.UTF_8));
			return true;
		}
		return false;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- REST -----------------------------------------------------------------------------------

	private Object route(String path, Params p) {
		String token = p.get("token");
		State.User caller = state.userOf(token);
		String callerId = caller == null ? null : caller.owlId;
		switch (path) {
		case "sys/init":
			return serviceUrl(state.init(token));
		case "sys/version":
			return version();
		case "sys/feedback":
			if (State.empty(p.get("content"))) {
				throw new State.ApiError(State.BAD_REQUEST, "Please enter your feedback");
			}
			state.log(state.feedback, "owlId", callerId, "content", p.get("content"), "version", p.get("version"),
					"terminalType", p.get("terminalType"));
			return "Thank you for your feedback";
		case "sys/device_report":
			if (caller != null && !State.empty(p.get("pushToken"))) {
				caller.pushToken = p.get("pushToken");
			}
			state.log(state.devices, "event", "open", "owlId", callerId, "token", token, "pushToken", p.get("pushToken"),
					"terminalType", p.get("terminalType"), "hardware", p.get("hardware"));
			return null;
		case "sys/device_shutdown":
			state.log(state.devices, "event", "shutdown", "owlId", callerId, "token", token, "network", p.get("network"));
			return null;
		case "account/phonecode":
			state.sendCode(p.get("telNum"), p.num("codeType", 0));
			return null;
		case "account/phoneregister":
			return loginReply(state.register(p.get("telNum"), p.get("verifyCode"), p.get("passwd"), p.get("pushToken")));
		case "account/login": {
			int loginType = p.num("loginType", 1);
			if (loginType == 1) {
				return loginReply(state.login(p.get("telNum"), p.get("passwd"), p.get("pushToken")));
			}
			String id = loginType == 4 ? p.get("openId", "accessToken") : p.get("accessToken", "openId");
			return loginReply(state.thirdLogin(loginType, id, p.get("pushToken")));
		}
		case "account/forget_pwd":
			return loginReply(state.forgetPwd(p.get("telNum"), p.get("verifyCode"), p.get("passwd"), p.get("pushToken")));
		case "account/update_pwd":
			return state.updatePwd(token, p.get("oldPasswd"), p.get("newPasswd"));
		case "account/exit":
			return state.exit(token, p.get("pushToken"));
		case "account/bindingphone":
			state.bindPhone(token, p.get("telNum"), p.get("verifyCode"));
			return null;
		case "account/bindingweibo":
			state.bindThird(token, 3, p.get("accessToken"));
			return null;
		case "account/bindingqq":
			state.bindThird(token, 2, p.get("accessToken"));
			return null;
		case "account/bindingweixin":
			state.bindThird(token, 4, p.get("openId", "accessToken"));
			return null;
		case "account/unbinding":
			state.unbind(token, p.num("type", 0));
			return null;
		case "account/setting_get": {
			State.User u = state.requireUser(token);
			JsonObject o = new JsonObject();
			o.addProperty("newFans", u.settings[0]);
			o.addProperty("followedLive", u.settings[1]);
			o.addProperty("followedSubscribeLive", u.settings[2]);
			o.addProperty("subscribeLive", u.settings[3]);
			return o;
		}
		case "account/setting_update":
			state.setting(token, p.num("settingType", 0), p.get("setting"));
			return null;
		case "account/home": {
			String owlId = p.get("owlId", "oid");
			State.User u = state.user(State.empty(owlId) ? callerId : owlId);
			return state.userJson(u, u == caller);
		}
		case "account/update_userInfo":
			state.updateInfo(token, p.get("userName", "name"), p.get("userProfile", "note"));
			return null;
		case "account/update_personalTag":
			state.updateTag(token, p.get("tagName"), p.get("tagUrl"));
			return null;
		case "account/upload_header": {
			Multipart.Part f = p.file("figureFile");
			return state.uploadHeader(token, p.num("type", 0), f == null ? null : f.filename, f == null ? null : f.data);
		}
		case "account/follow": {
			State.User u = state.requireUser(token);
			boolean on = p.num("operation", 1) != 2;
			state.follow(u.owlId, p.get("owlId"), on);
			return on ? "Followed" : "Unfollowed";
		}
		case "account/myFollowList":
			return new ArrayList<String>(state.requireUser(token).following);
		case "account/followList":
			return page(state.users(state.user(p.get("owlId")).following), p);
		case "account/fansList":
			return page(state.users(state.user(p.get("owlId")).fans), p);
		case "account/topList":
			// Everyone, the caller included: the app shows one's own card without a follow button.
			return page(state.ranked(null), p);
		case "account/search": {
			String key = p.get("keyWord");
			return page(State.empty(key) || key.trim().isEmpty() ? recommended(callerId) : state.search(key.trim(), callerId), p);
		}
		case "account/recommend":
			return state.usersJson(recommended(callerId));
		case "live/home_one": {
			JsonObject o = new JsonObject();
			o.add("my", state.videosJson(state.mine(caller)));
			o.add("now", state.videosJson(state.now()));
			return o;
		}
		case "live/home_two":
			return state.videosJson(state.others(caller));
		case "live/my_subscribe_ids": {
			List<String> ids = new ArrayList<String>();
			for (Integer id : state.requireUser(token).subscribed) {
				ids.add(String.valueOf(id));
			}
			return ids;
		}
		case "live/subscribe":
			state.subscribe(token, p.get("videoId"), p.num("operation", 1) != 2);
			return p.num("operation", 1) != 2 ? "Subscribed" : "Subscription cancelled";
		case "live/init":
			return state.newLink(callerId);
		case "live/immediate_create":
			return state.videoJson(state.createNow(token, p.get("title"), p.get("shortUrl"), p.get("coordinate"),
					p.get("location")), true);
		case "live/subscribe_create": {
			Multipart.Part f = p.file("posterFile");
			State.Video v = state.book(token, p.get("title"), p.get("shortUrl"), p.get("coordinate"), p.get("location"),
					p.get("beginTime"), f == null ? null : f.filename, f == null ? null : f.data);
			JsonObject o = new JsonObject();
			o.addProperty("videoId", String.valueOf(v.id));
			o.addProperty("poster", v.poster == null ? "" : v.poster);
			return o;
		}
		case "live/start":
			return state.videoJson(state.start(token, p.get("videoId"), p.get("coordinate"), p.get("location")), true);
		case "live/stop": {
			State.Video v = state.stop(token, p.get("videoId"));
			JsonObject o = new JsonObject();
			o.addProperty("viewers", String.valueOf(v.viewers.size()));
			o.addProperty("points", String.valueOf(v.points));
			return o;
		}
		case "live/share":
			state.share(p.get("videoId"), p.get("shortUrl"));
			return "Shared";
		case "live/report": {
			State.Video v = state.video(p.get("videoId"));
			State.Session s = state.session(token);
			state.log(state.reports, "owlId", callerId != null ? callerId : s != null ? "#" + s.guestNo : null,
					"videoId", String.valueOf(v.id), "content", p.get("content"));
			return "Thank you, your report was sent";
		}
		case "live/detail": {
			State.Video v = state.video(p.get("videoId"));
			return state.videoJson(v, v.owlId.equals(callerId));
		}
		default:
			throw new State.ApiError(10404, "Unknown request: " + path);
		}
	}

	private List<State.User> recommended(String callerId) {
		List<State.User> list = state.ranked(callerId);
		return list.size() > 20 ? list.subList(0, 20) : list;
	}

	/** ListObject<User>: {"total":n,"list":[...]} for pageSize/pageNum. */
	private JsonObject page(List<State.User> all, Params p) {
		int size = Math.max(1, p.num("pageSize", 10));
		int num = Math.max(1, p.num("pageNum", 1));
		int from = Math.min(all.size(), (num - 1) * size);
		JsonObject o = new JsonObject();
		o.addProperty("total", all.size());
		o.add("list", state.usersJson(all.subList(from, Math.min(all.size(), from + size))));
		return o;
	}

	private JsonObject loginReply(State.User u) {
		JsonObject o = state.userJson(u, true);
		o.addProperty("token", state.newLoginToken(u.owlId));
		return o;
	}

	private String apkUrl() {
		return baseUrl() + "download/liveshare-" + verCode + ".apk";
	}

	private JsonObject version() {
		JsonObject o = new JsonObject();
		o.addProperty("verCode", verCode);
		o.addProperty("verName", verName);
		o.addProperty("content", "Version " + verName);
		o.addProperty("url", apkUrl());
		o.addProperty("state", forced ? 1 : 0);
		return o;
	}

	/** ServiceUrl: addresses, token, labels, streaming settings, ad and update info. */
	private JsonObject serviceUrl(String token) {
		JsonObject o = new JsonObject();
		o.addProperty("restUrl", baseUrl());
		o.addProperty("picUrl", picUrl());
		o.addProperty("wsUrl", wsUrl());
		o.addProperty("token", token);
		o.addProperty("liveTimeScale", 300);
		o.addProperty("performance", "1");
		o.addProperty("frame", "15");
		o.addProperty("bitrate_3", "150");
		o.addProperty("bitrate_4", "300");
		o.addProperty("viewer", "#viewers");
		o.addProperty("point", "Points earned: #");
		if (adPath != null) {
			o.addProperty("sourceUrl", adPath);
			o.addProperty("linkUrl", adLink);
		}
		o.addProperty("versionCode", verCode);
		if (forced) {
			o.addProperty("forceUpdate", 1);
			o.addProperty("downloadUrl", apkUrl());
		}
		return o;
	}

	// ---- main -----------------------------------------------------------------------------------

	/** Creates a few users and lives through the same operations the endpoints use. */
	public void seed() {
		String a = createUser("13800000001", "123456", "Ming");
		String b = createUser("13800000002", "123456", "Hong");
		String c = createUser("13800000003", "123456", "Qiang");
		synchronized (state) {
			state.user(a).userProfile = "Likes shooting landscapes";
			state.user(b).userProfile = "Street food live every day";
			state.user(c).userProfile = "Guitarist";
		}
		follow(a, b);
		follow(a, c);
		follow(b, a);
		follow(c, b);
		String replay = createLive(c, "Last night's rehearsal", true);
		stopLive(replay);
		createLive(b, "Weekend street photos", true);
		createLive(c, "Evening concert", false);
		createLive(a, "Sunset by the lake", State.timeFormat().format(new Date(System.currentTimeMillis() + 3 * 60 * 1000L)));
		System.out.println("Seeded users (password 123456): 13800000001 Ming (" + a + "), 13800000002 Hong (" + b
				+ "), 13800000003 Qiang (" + c + ")");
	}

	public static void main(String[] args) throws Exception {
		String port = System.getProperty("liveshare.port", "8090");
		boolean seed = false;
		for (String arg : args) {
			if (arg.equals("--seed")) {
				seed = true;
			} else if (!arg.startsWith("--")) {
				port = arg;
			}
		}
		final LiveServer server = new LiveServer(Integer.parseInt(port), Integer.getInteger("liveshare.wsport", 0));
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.stop();
			}
		});
		if (seed) {
			server.seed();
		}
		System.out.println("LiveShare test server");
		System.out.println("  restUrl " + server.baseUrl());
		System.out.println("  picUrl  " + server.picUrl());
		System.out.println("  wsUrl   " + server.wsUrl());
		System.out.println("  CDN centre " + server.baseUrl() + "cdn/center, CDN list " + server.baseUrl() + "cdn/dilian");
	}
}
