// Part of the server replacement: a small stand-in for the app's backend, which can't be had (see README).
package liveserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The server's whole memory: users, tokens, follows, videos, subscriptions, share links, codes,
 * files and the logs nothing reads back. Every operation the endpoints (and the test helpers of
 * LiveServer) use lives here; each is synchronized on this object, and the rooms lock it too.
 */
class State {

	/** Error answered to the app as {"flag":flag,"data":message}. */
	static class ApiError extends RuntimeException {
		final int flag;

		ApiError(int flag, String message) {
			super(message);
			this.flag = flag;
		}
	}

	static final int TOKEN_EXPIRED = 10001, BAD_REQUEST = 10002, NOT_FOUND = 10003, FORBIDDEN = 10004;

	static final int SCHEDULED = 0, LIVE = 1, ENDED = 3;

	static class User {
		String owlId, telNum, passwd, name, userProfile = "", figureUrl, backgroundUrl, tagName, tagUrl, pushToken;
		int point;
		/** Third-party ids: a non-null id means bound. */
		String weiboId, weixinId, qqId;
		boolean phoneBound;
		/** newFans, followedLive, followedSubscribeLive, subscribeLive (settingType 1..4). */
		String[] settings = { "0", "1", "1", "1" };
		final Set<String> following = new LinkedHashSet<String>();
		final Set<String> fans = new LinkedHashSet<String>();
		final Set<Integer> subscribed = new LinkedHashSet<Integer>();
	}

	static class Session {
		final String token;
		/** null for a guest. */
		final String owlId;
		final int guestNo;

		Session(String token, String owlId, int guestNo) {
			this.token = token;
			this.owlId = owlId;
			this.guestNo = guestNo;
		}
	}

	static class Video {
		int id;
		String owlId, title = "", shortUrl, coordinate = "", location = "", beginTime, poster;
		int state;
		boolean paused;
		/** 1 live now, 2 booked. */
		int liveType;
		int subscribeCount, shareCount, praises, comments;
		/** Distinct viewers ever (owlId or #guest), the owner left out. */
		final Set<String> viewers = new LinkedHashSet<String>();
		/** Set when the live ends; a second stop answers the same. */
		Integer points;
		long createdAt, startedAt, endedAt;
	}

	static class Link {
		final String url, owlId;
		Integer videoId;
		int pendingShares;

		Link(String url, String owlId) {
			this.url = url;
			this.owlId = owlId;
		}
	}

	final String baseUrl;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<Integer, Video> videos = new LinkedHashMap<Integer, Video>();
	final Map<String, Link> links = new HashMap<String, Link>();
	/** "telNum#codeType" -> {code, time}; the code is taken away once used. */
	final Map<String, String[]> codes = new HashMap<String, String[]>();
	final Map<String, String> lastCodes = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
	/** Set by LiveServer so that an ended live tells its room. */
	Rooms rooms;

	private final SecureRandom random = new SecureRandom();
	private int nextOwlId = 10001, nextVideoId = 1001, nextGuest = 1, nextFile = 1;

	State(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	static SimpleDateFormat timeFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	}

	static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	// ---- tokens --------------------------------------------------------------------------------

	synchronized Session session(String token) {
		return empty(token) ? null : sessions.get(token);
	}

	synchronized String newGuestToken() {
		Session s = new Session("g" + randomHex(12), null, nextGuest++);
		sessions.put(s.token, s);
		return s.token;
	}

	/** A guest number for a websocket whose token is unknown. */
	synchronized int guestNo() {
		return nextGuest++;
	}

	synchronized String newLoginToken(String owlId) {
		Session s = new Session(randomHex(16), owlId, 0);
		sessions.put(s.token, s);
		return s.token;
	}

	/** The user behind a login token, or 10001. */
	synchronized User requireUser(String token) {
		Session s = session(token);
		if (s == null || s.owlId == null || !users.containsKey(s.owlId)) {
			throw new ApiError(TOKEN_EXPIRED, "Your login has expired, please log in again");
		}
		return users.get(s.owlId);
	}

	/** The user behind a token, or null for guests and unknown tokens. */
	synchronized User userOf(String token) {
		Session s = session(token);
		return s == null || s.owlId == null ? null : users.get(s.owlId);
	}

	/** sys/init: the same token while it is known, else a new guest token. */
	synchronized String init(String token) {
		return session(token) != null ? token : newGuestToken();
	}

	/** account/exit: the token dies, the push id is detached, and a guest token comes back. */
	synchronized String exit(String token, String pushToken) {
		Session s = session(token);
		if (s != null && s.owlId != null) {
			sessions.remove(token);
			User u = users.get(s.owlId);
			if (u != null && (empty(pushToken) || pushToken.equals(u.pushToken))) {
				u.pushToken = null;
			}
		}
		return newGuestToken();
	}

	// ---- codes, registration, login -------------------------------------------------------------

	synchronized User byPhone(String telNum) {
		for (User u : users.values()) {
			if (telNum != null && telNum.equals(u.telNum)) {
				return u;
			}
		}
		return null;
	}

	/** account/phonecode: a new 6-digit code for (phone, codeType). */
	synchronized String sendCode(String telNum, int codeType) {
		if (telNum == null || !telNum.matches("1\\d{10}")) {
			throw new ApiError(BAD_REQUEST, "Please enter a valid phone number");
		}
		if (codeType < 0 || codeType > 2) {
			throw new ApiError(BAD_REQUEST, "Unknown verification code type");
		}
		User owner = byPhone(telNum);
		if (codeType == 0 && owner != null) {
			throw new ApiError(BAD_REQUEST, "This phone number is already registered");
		}
		if (codeType == 1 && owner == null) {
			throw new ApiError(NOT_FOUND, "This phone number is not registered");
		}
		if (codeType == 2 && owner != null) {
			throw new ApiError(BAD_REQUEST, "This phone number is already linked to another account");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(telNum + "#" + codeType, new String[] { code, String.valueOf(System.currentTimeMillis()) });
		lastCodes.put(telNum + "#" + codeType, code);
		System.out.println("SMS code for " + telNum + " (type " + codeType + "): " + code);
		return code;
	}

	/** Checks and uses up the code; codes live 10 minutes. */
	private void useCode(String telNum, int codeType, String verifyCode) {
		String[] c = codes.get(telNum + "#" + codeType);
		if (c == null || verifyCode == null || !c[0].equals(verifyCode.trim())
				|| System.currentTimeMillis() - Long.parseLong(c[1]) > 10 * 60 * 1000L) {
			throw new ApiError(BAD_REQUEST, "The verification code is wrong or has expired");
		}
		codes.remove(telNum + "#" + codeType);
	}

	private static void checkPassword(String passwd) {
		if (passwd == null || passwd.length() < 6) {
			throw new ApiError(BAD_REQUEST, "The password needs at least 6 characters");
		}
	}

	/** A new user with a phone and a password; the shared step of register and seeding. */
	synchronized User createUser(String telNum, String passwd, String name) {
		if (byPhone(telNum) != null) {
			throw new ApiError(BAD_REQUEST, "This phone number is already registered");
		}
		checkPassword(passwd);
		User u = newUser(empty(name) ? "User " + telNum.substring(Math.max(0, telNum.length() - 4)) : name);
		u.telNum = telNum;
		u.passwd = passwd;
		u.phoneBound = true;
		return u;
	}

	private User newUser(String name) {
		User u = new User();
		u.owlId = String.valueOf(nextOwlId++);
		u.name = name;
		users.put(u.owlId, u);
		return u;
	}

	synchronized User register(String telNum, String verifyCode, String passwd, String pushToken) {
		if (byPhone(telNum) != null) {
			throw new ApiError(BAD_REQUEST, "This phone number is already registered");
		}
		checkPassword(passwd);
		useCode(telNum, 0, verifyCode);
		User u = createUser(telNum, passwd, null);
		setPush(u, pushToken);
		return u;
	}

	synchronized User login(String telNum, String passwd, String pushToken) {
		User u = byPhone(telNum);
		if (u == null) {
			throw new ApiError(NOT_FOUND, "This phone number is not registered");
		}
		if (u.passwd == null || !u.passwd.equals(passwd)) {
			throw new ApiError(BAD_REQUEST, "Wrong phone number or password");
		}
		setPush(u, pushToken);
		return u;
	}

	/** loginType 2 QQ, 3 Weibo, 4 WeChat: the user bound to that id, a new one if none is. */
	synchronized User thirdLogin(int loginType, String thirdId, String pushToken) {
		if (empty(thirdId) || loginType < 2 || loginType > 4) {
			throw new ApiError(BAD_REQUEST, "The sign-in details are not valid");
		}
		User u = byThird(loginType, thirdId);
		if (u == null) {
			u = newUser((loginType == 2 ? "QQ user " : loginType == 3 ? "Weibo user " : "WeChat user ") + nextOwlId);
			setThird(u, loginType, thirdId);
		}
		setPush(u, pushToken);
		return u;
	}

	synchronized User forgetPwd(String telNum, String verifyCode, String passwd, String pushToken) {
		User u = byPhone(telNum);
		if (u == null) {
			throw new ApiError(NOT_FOUND, "This phone number is not registered");
		}
		checkPassword(passwd);
		useCode(telNum, 1, verifyCode);
		u.passwd = passwd;
		setPush(u, pushToken);
		return u;
	}

	/** account/update_pwd: the old token is replaced by the one returned. */
	synchronized String updatePwd(String token, String oldPasswd, String newPasswd) {
		User u = requireUser(token);
		if (u.passwd == null || !u.passwd.equals(oldPasswd)) {
			throw new ApiError(BAD_REQUEST, "The old password is wrong");
		}
		checkPassword(newPasswd);
		u.passwd = newPasswd;
		sessions.remove(token);
		return newLoginToken(u.owlId);
	}

	private static void setPush(User u, String pushToken) {
		if (!empty(pushToken)) {
			u.pushToken = pushToken;
		}
	}

	// ---- bindings ----------------------------------------------------------------------------

	private User byThird(int type, String id) {
		for (User u : users.values()) {
			if (id.equals(type == 2 ? u.qqId : type == 3 ? u.weiboId : u.weixinId)) {
				return u;
			}
		}
		return null;
	}

	private static void setThird(User u, int type, String id) {
		if (type == 2) {
			u.qqId = id;
		} else if (type == 3) {
			u.weiboId = id;
		} else {
			u.weixinId = id;
		}
	}

	synchronized void bindThird(String token, int type, String id) {
		User u = requireUser(token);
		if (empty(id)) {
			throw new ApiError(BAD_REQUEST, "The authorisation is not valid");
		}
		User other = byThird(type, id);
		if (other != null && other != u) {
			throw new ApiError(BAD_REQUEST, "This account is already linked to another user");
		}
		setThird(u, type, id);
	}

	synchronized void bindPhone(String token, String telNum, String verifyCode) {
		User u = requireUser(token);
		User other = byPhone(telNum);
		if (other != null && other != u) {
			throw new ApiError(BAD_REQUEST, "This phone number is already linked to another account");
		}
		useCode(telNum, 2, verifyCode);
		u.telNum = telNum;
		u.phoneBound = true;
	}

	synchronized void unbind(String token, int type) {
		User u = requireUser(token);
		if (type < 2 || type > 4) {
			throw new ApiError(BAD_REQUEST, "Unknown account type to unlink");
		}
		int ways = (u.phoneBound && u.passwd != null ? 1 : 0) + (u.qqId != null ? 1 : 0)
				+ (u.weiboId != null ? 1 : 0) + (u.weixinId != null ? 1 : 0);
		boolean bound = (type == 2 ? u.qqId : type == 3 ? u.weiboId : u.weixinId) != null;
		if (bound && ways <= 1) {
			throw new ApiError(BAD_REQUEST, "This is your only way to log in, so it cannot be unlinked");
		}
		setThird(u, type, null);
	}

	static String accountStatus(User u) {
		return (u.weiboId != null ? "1" : "0") + "," + (u.weixinId != null ? "1" : "0") + ","
				+ (u.qqId != null ? "1" : "0") + "," + (u.phoneBound ? "1" : "0");
	}

	// ---- settings and profile -------------------------------------------------------------------

	synchronized void setting(String token, int settingType, String value) {
		User u = requireUser(token);
		if (settingType < 1 || settingType > 4 || !("0".equals(value) || "1".equals(value))) {
			throw new ApiError(BAD_REQUEST, "Unknown setting");
		}
		u.settings[settingType - 1] = value;
	}

	synchronized User user(String owlId) {
		User u = empty(owlId) ? null : users.get(owlId);
		if (u == null) {
			throw new ApiError(NOT_FOUND, "No such user");
		}
		return u;
	}

	/** Empty or missing values leave a field as it is. */
	synchronized void updateInfo(String token, String name, String profile) {
		User u = requireUser(token);
		if (!empty(name)) {
			u.name = name;
		}
		if (!empty(profile)) {
			u.userProfile = profile;
		}
	}

	synchronized void updateTag(String token, String tagName, String tagUrl) {
		User u = requireUser(token);
		if (!empty(tagName)) {
			u.tagName = tagName;
		}
		if (!empty(tagUrl)) {
			u.tagUrl = tagUrl;
		}
	}

	/** Keeps the bytes under a new relative path (served under picUrl). */
	synchronized String storeFile(String dir, String owner, String filename, byte[] data) {
		String ext = ".jpg";
		if (filename != null && filename.lastIndexOf('.') > 0) {
			ext = filename.substring(filename.lastIndexOf('.')).toLowerCase(Locale.US);
			if (!ext.matches("\\.[a-z0-9]{1,5}")) {
				ext = ".jpg";
			}
		}
		String path = dir + "/" + owner + "_" + (nextFile++) + ext;
		files.put(path, data);
		return path;
	}

	synchronized String uploadHeader(String token, int type, String filename, byte[] data) {
		User u = requireUser(token);
		if (data == null || data.length == 0) {
			throw new ApiError(BAD_REQUEST, "Please choose a picture");
		}
		String path = storeFile(type == 1 ? "background" : "head", u.owlId, filename, data);
		if (type == 1) {
			u.backgroundUrl = path;
		} else {
			u.figureUrl = path;
		}
		return path;
	}

	// ---- follows ---------------------------------------------------------------------------------

	synchronized void follow(String owlId, String targetId, boolean follow) {
		User u = user(owlId);
		User t = user(targetId);
		if (u == t) {
			throw new ApiError(BAD_REQUEST, "You cannot follow yourself");
		}
		if (follow) {
			u.following.add(t.owlId);
			t.fans.add(u.owlId);
		} else {
			u.following.remove(t.owlId);
			t.fans.remove(u.owlId);
		}
	}

	/** Users sorted by points, then fans, the caller left out. */
	synchronized List<User> ranked(String exceptOwlId) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (!u.owlId.equals(exceptOwlId)) {
				list.add(u);
			}
		}
		Collections.sort(list, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				if (a.point != b.point) {
					return b.point - a.point;
				}
				return b.fans.size() - a.fans.size();
			}
		});
		return list;
	}

	synchronized List<User> search(String keyWord, String exceptOwlId) {
		String k = keyWord.toLowerCase(Locale.ROOT);
		List<User> list = new ArrayList<User>();
		for (User u : ranked(exceptOwlId)) {
			if ((u.name != null && u.name.toLowerCase(Locale.ROOT).contains(k)) || u.owlId.equals(keyWord)) {
				list.add(u);
			}
		}
		return list;
	}

	synchronized List<User> users(Set<String> ids) {
		List<User> list = new ArrayList<User>();
		for (String id : ids) {
			if (users.containsKey(id)) {
				list.add(users.get(id));
			}
		}
		return list;
	}

	// ---- share links and videos ------------------------------------------------------------------

	synchronized String newLink(String owlId) {
		String url = baseUrl + "s/" + randomHex(4);
		links.put(url, new Link(url, owlId));
		return url;
	}

	synchronized Video video(String videoId) {
		Video v = null;
		try {
			v = videoId == null ? null : videos.get(Integer.valueOf(videoId.trim()));
		} catch (NumberFormatException e) {
			v = null;
		}
		if (v == null) {
			throw new ApiError(NOT_FOUND, "No such live");
		}
		return v;
	}

	private Video newVideo(User u, String title, String shortUrl, String coordinate, String location) {
		Video v = new Video();
		v.id = nextVideoId++;
		v.owlId = u.owlId;
		v.title = empty(title) ? u.name + "'s live" : title;
		v.coordinate = coordinate == null ? "" : coordinate;
		v.location = location == null ? "" : location;
		v.createdAt = System.currentTimeMillis();
		Link link = shortUrl == null ? null : links.get(shortUrl);
		if (link == null || link.videoId != null) {
			link = links.get(newLink(u.owlId));
		}
		link.videoId = v.id;
		v.shortUrl = link.url;
		v.shareCount = link.pendingShares;
		videos.put(v.id, v);
		return v;
	}

	/** live/immediate_create: a live that is on air at once; the owner's earlier lives end. */
	synchronized Video createNow(String token, String title, String shortUrl, String coordinate, String location) {
		User u = requireUser(token);
		Video v = newVideo(u, title, shortUrl, coordinate, location);
		v.liveType = 1;
		v.beginTime = timeFormat().format(new Date());
		goLive(v);
		return v;
	}

	/** live/subscribe_create: a booked live starting at beginTime. */
	synchronized Video book(String token, String title, String shortUrl, String coordinate, String location,
			String beginTime, String posterName, byte[] poster) {
		User u = requireUser(token);
		if (empty(title)) {
			throw new ApiError(BAD_REQUEST, "Please enter a title for the live");
		}
		Date begin;
		try {
			begin = timeFormat().parse(beginTime == null ? "" : beginTime.trim());
		} catch (ParseException e) {
			throw new ApiError(BAD_REQUEST, "The start time is not valid");
		}
		if (begin.getTime() < System.currentTimeMillis() - 60 * 1000L) {
			throw new ApiError(BAD_REQUEST, "The start time has passed");
		}
		Video v = newVideo(u, title, shortUrl, coordinate, location);
		v.liveType = 2;
		v.state = SCHEDULED;
		v.beginTime = timeFormat().format(begin);
		if (poster != null && poster.length > 0) {
			v.poster = storeFile("poster", String.valueOf(v.id), posterName, poster);
		}
		return v;
	}

	/** live/start: only the owner starts a booked live. */
	synchronized Video start(String token, String videoId, String coordinate, String location) {
		User u = requireUser(token);
		Video v = video(videoId);
		if (!v.owlId.equals(u.owlId)) {
			throw new ApiError(FORBIDDEN, "You can only start your own live");
		}
		if (v.state == ENDED) {
			throw new ApiError(BAD_REQUEST, "This live has ended");
		}
		if (!empty(coordinate)) {
			v.coordinate = coordinate;
		}
		if (!empty(location)) {
			v.location = location;
		}
		goLive(v);
		return v;
	}

	/** Puts a live on air; one broadcast per user, so the owner's other lives end. */
	synchronized void goLive(Video v) {
		for (Video o : new ArrayList<Video>(videos.values())) {
			if (o != v && o.owlId.equals(v.owlId) && o.state == LIVE) {
				end(o, null);
			}
		}
		if (v.state != LIVE) {
			v.state = LIVE;
			v.startedAt = System.currentTimeMillis();
		}
		v.paused = false;
	}

	/** live/stop: the owner ends the live; a second stop answers the same numbers. */
	synchronized Video stop(String token, String videoId) {
		User u = requireUser(token);
		Video v = video(videoId);
		if (!v.owlId.equals(u.owlId)) {
			throw new ApiError(FORBIDDEN, "You can only end your own live");
		}
		end(v, null);
		return v;
	}

	/**
	 * Ends a live: points = 10 per distinct viewer + 1 per praise + 1 per comment, added once to
	 * the owner; the room hears END (except the given connection, the one that sent LIVE STOP).
	 */
	synchronized void end(Video v, Object exceptConn) {
		if (v.state == ENDED) {
			return;
		}
		v.state = ENDED;
		v.paused = false;
		v.endedAt = System.currentTimeMillis();
		v.points = v.viewers.size() * 10 + v.praises + v.comments;
		User owner = users.get(v.owlId);
		if (owner != null) {
			owner.point += v.points;
		}
		if (rooms != null) {
			rooms.sendEnd(v.id, exceptConn);
		}
	}

	synchronized void subscribe(String token, String videoId, boolean on) {
		User u = requireUser(token);
		Video v = video(videoId);
		if (on) {
			if (v.owlId.equals(u.owlId)) {
				throw new ApiError(BAD_REQUEST, "You cannot subscribe to your own live");
			}
			if (v.state == ENDED) {
				throw new ApiError(BAD_REQUEST, "This live has ended");
			}
			if (u.subscribed.add(v.id)) {
				v.subscribeCount++;
			}
		} else if (u.subscribed.remove(v.id)) {
			v.subscribeCount = Math.max(0, v.subscribeCount - 1);
		}
	}

	/** live/share: by videoId, else by shortUrl; a link not yet used keeps the count for its video. */
	synchronized void share(String videoId, String shortUrl) {
		Video v = null;
		if (!empty(videoId)) {
			try {
				v = videos.get(Integer.valueOf(videoId.trim()));
			} catch (NumberFormatException e) {
				v = null;
			}
		}
		Link link = shortUrl == null ? null : links.get(shortUrl);
		if (v == null && link != null && link.videoId != null) {
			v = videos.get(link.videoId);
		}
		if (v != null) {
			v.shareCount++;
		} else if (link != null) {
			link.pendingShares++;
		}
	}

	/** home_one.now: lives on air (paused ones too), newest first. */
	synchronized List<Video> now() {
		List<Video> list = new ArrayList<Video>();
		for (Video v : videos.values()) {
			if (v.state == LIVE) {
				list.add(0, v);
			}
		}
		return list;
	}

	/** home_one.my: the caller's own booked lives; the app sets an alarm to go live for each. */
	synchronized List<Video> mine(User u) {
		List<Video> list = new ArrayList<Video>();
		if (u == null) {
			return list;
		}
		for (Video v : videos.values()) {
			if (v.state == SCHEDULED && v.owlId.equals(u.owlId)) {
				list.add(v);
			}
		}
		sortByBegin(list);
		return list;
	}

	/** home_two: the other booked lives by start time, then replays, newest first. */
	synchronized List<Video> others(User u) {
		List<Video> mine = mine(u);
		List<Video> booked = new ArrayList<Video>();
		List<Video> ended = new ArrayList<Video>();
		for (Video v : videos.values()) {
			if (v.state == SCHEDULED && !mine.contains(v)) {
				booked.add(v);
			} else if (v.state == ENDED) {
				ended.add(0, v);
			}
		}
		sortByBegin(booked);
		booked.addAll(ended);
		return booked.size() > 50 ? new ArrayList<Video>(booked.subList(0, 50)) : booked;
	}

	private static void sortByBegin(List<Video> list) {
		Collections.sort(list, new Comparator<Video>() {
			@Override
			public int compare(Video a, Video b) {
				return String.valueOf(a.beginTime).compareTo(String.valueOf(b.beginTime));
			}
		});
	}

	/** The live a user is on air with, for the profile's "living" field. */
	synchronized Video livingOf(String owlId) {
		for (Video v : videos.values()) {
			if (v.state == LIVE && v.owlId.equals(owlId)) {
				return v;
			}
		}
		return null;
	}

	// ---- logs ------------------------------------------------------------------------------------

	synchronized void log(List<Map<String, String>> list, String... keyValues) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			m.put(keyValues[i], keyValues[i + 1]);
		}
		m.put("time", timeFormat().format(new Date()));
		list.add(Collections.unmodifiableMap(m));
	}

	// ---- JSON as the app's beans read it ---------------------------------------------------------

	synchronized JsonObject userJson(User u, boolean self) {
		JsonObject o = new JsonObject();
		o.addProperty("owlId", u.owlId);
		o.addProperty("name", u.name);
		o.addProperty("userProfile", u.userProfile);
		// Blank rather than absent: the app compares the signed-in user's figureUrl with equals.
		o.addProperty("figureUrl", u.figureUrl == null ? "" : u.figureUrl);
		o.addProperty("backgroundUrl", u.backgroundUrl == null ? "" : u.backgroundUrl);
		o.addProperty("point", String.valueOf(u.point));
		o.addProperty("followCount", String.valueOf(u.following.size()));
		o.addProperty("fansCount", String.valueOf(u.fans.size()));
		o.addProperty("tagName", u.tagName);
		o.addProperty("tagUrl", u.tagUrl);
		// The same facts under the names the orphan user popup reads.
		Video living = livingOf(u.owlId);
		o.addProperty("oid", u.owlId);
		o.addProperty("score", String.valueOf(u.point));
		o.addProperty("follows", String.valueOf(u.following.size()));
		o.addProperty("fans", String.valueOf(u.fans.size()));
		o.addProperty("head", u.figureUrl);
		o.addProperty("note", u.userProfile);
		o.addProperty("vip", "0");
		o.addProperty("living", living == null ? "0" : String.valueOf(living.id));
		if (self) {
			o.addProperty("accountStatus", accountStatus(u));
			o.addProperty("telNum", u.telNum);
		}
		return o;
	}

	synchronized JsonArray usersJson(List<User> list) {
		JsonArray a = new JsonArray();
		for (User u : list) {
			a.add(userJson(u, false));
		}
		return a;
	}

	String playUrl(Video v) {
		return baseUrl + "stream/" + v.id + ".flv";
	}

	static String pushUrl(Video v) {
		return "rtmp://127.0.0.1:1935/live/" + v.id;
	}

	synchronized JsonObject videoJson(Video v, boolean withPush) {
		User owner = users.get(v.owlId);
		JsonObject o = new JsonObject();
		o.addProperty("videoId", String.valueOf(v.id));
		o.addProperty("owlId", v.owlId);
		o.addProperty("title", v.title);
		o.addProperty("creator", owner == null ? "" : owner.name);
		o.addProperty("figureUrl", owner == null ? null : owner.figureUrl);
		o.addProperty("poster", v.poster != null ? v.poster : owner == null ? null : owner.figureUrl);
		o.addProperty("location", v.location);
		o.addProperty("coordinate", v.coordinate);
		o.addProperty("beginTime", v.beginTime);
		o.addProperty("state", v.state);
		o.addProperty("paused", v.paused);
		o.addProperty("liveType", v.liveType);
		o.addProperty("subscribeCount", String.valueOf(v.subscribeCount));
		o.addProperty("shareCount", String.valueOf(v.shareCount));
		o.addProperty("viewerCount", String.valueOf(v.viewers.size()));
		o.addProperty("onlineViewer", String.valueOf(rooms == null ? 0 : rooms.online(v.id)));
		o.addProperty("shortUrl", v.shortUrl);
		o.addProperty("tagName", owner == null ? null : owner.tagName);
		o.addProperty("tagUrl", owner == null ? null : owner.tagUrl);
		o.addProperty("playUrl", playUrl(v));
		if (withPush) {
			o.addProperty("pushStreamUrl", pushUrl(v));
		}
		return o;
	}

	synchronized JsonArray videosJson(List<Video> list) {
		JsonArray a = new JsonArray();
		for (Video v : list) {
			a.add(videoJson(v, false));
		}
		return a;
	}
}
