/*
 * Stand-in for the app's backend, which is not in this repository: its data, kept in memory.
 * Every answer of the handlers is computed from what is held here, which is only what the app (or a test) put in.
 * Callers lock the store (PushServer does so around each request); tests seeding or reading data should too.
 */
package com.jalrito.push.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Store {

	/** Points a new user starts with. */
	public static final long START_POINTS = 100;
	/** Points the inviter gets when someone registers with his code. */
	public static final long INVITE_POINTS = 10;
	/** Points the pusher gets for pushing a friend's item, and the poster gets for being pushed. */
	public static final long PUSH_POINTS = 1;
	public static final long BE_PUSHED_POINTS = 1;
	/** Price of one cry-out once the free ones of the day are used. */
	public static final long YO_POINT_NEED = 10;
	/** Free cry-outs per user and day. */
	public static final long FREE_YO_TIMES = 1;
	/** A rating can be changed for this long after it was made (ms). */
	public static final long RATING_CHANGE_MS = 24L * 3600 * 1000;

	/** Category codes of push items and their names (the app's CategoryManager table); unknown codes are "其他". */
	public static final String[][] CATEGORIES = {
			{ "women", "女装" }, { "shoes", "鞋子" }, { "men", "男装" }, { "bags", "箱包" },
			{ "beauty", "美妆" }, { "home", "家居" }, { "baby", "母婴" }, { "food", "美食" },
			{ "jewelry", "珠宝" }, { "health", "健康" }, { "finance", "理财" }, { "more", "其他" } };

	public static final int ITEM_DRAFT = 1;
	public static final int ITEM_PUBLISHED = 2;

	public static final int HANDLE_IGNORE = 0;
	public static final int HANDLE_PUSH = 1;
	public static final int HANDLE_TASK_PUSH = 3;
	public static final int HANDLE_TASK_IGNORE = 4;

	public static final int FRIEND = 1;
	public static final int REQUESTING = 10;

	/** Task statuses, as the app's HelpPushAdapter reads them (-1 中途取消; 1 and 2 show no label). */
	public static final int TASK_RUNNING = 1;
	public static final int TASK_DONE = 2;
	public static final int TASK_REVOKED = -1;
	/** Publishing a task costs ceil(pointChange x pushTotal x TASK_FEE) (PublishHelpPushActivity shows that price). */
	public static final double TASK_FEE = 1.2;

	public static final int COMMENT_NONE = 0;
	public static final int COMMENT_GOOD = 1;
	public static final int COMMENT_BAD = -1;

	public static class User {
		public long id;
		public String code = "";
		public String account;
		public String password; // md5, null = none set
		public String wxAccount;
		public String token;
		public String name = "";
		public String imageUrl = "";
		public int gender;
		public String mobile = "";
		public String country = "";
		public String province = "";
		public String city = "";
		public String signature = "";
		public String weixinNbr = "";
		public String weixinImageUrl = "";
		public String age = "";
		public long points;
		public boolean registered;
		public long createTime;

		public boolean hasFinishProfile() {
			return !name.isEmpty() && gender != 0 && !city.isEmpty() && !age.isEmpty();
		}
	}

	/** One side of a friendship: owner sees friend, with an optional remark. */
	public static class Friend {
		public long owner;
		public long friend;
		public int status = FRIEND; // FRIEND, or 0 once deleted (kept for getFriendIncrement)
		public String remark = "";
		public long time;
	}

	public static class FriendRequest {
		public long from;
		public long to;
		public long time;
		public int state; // 0 pending, 1 accepted, -1 refused
	}

	/** A push item (what a user asks his friends to push), cried out or published. */
	public static class Item {
		public long id;
		public long userId;
		public String content = "";
		public String categoryCode = "";
		public long imgId;
		public int status = ITEM_DRAFT;
		public long publishTime;
		public long yoTime; // last cry-out, 0 = never
		public long pushedCount;
		public long createTime;
		public boolean deleted;
	}

	/** A push or ignore of a friend's item (handleCode 0/1) or of a help-push task (3/4). */
	public static class Handle {
		public long id;
		public long userId;
		public long itemId; // the item, or the task id for 3/4
		public int handleCode;
		public long time;
	}

	/** A cry-out (吆喝) of an item; free, or paid with YO_POINT_NEED points. */
	public static class Yo {
		public long userId;
		public long itemId;
		public boolean free;
		public long time;
	}

	/** One line of a user's point history. */
	public static class Point {
		public long id;
		public long userId;
		public String type;
		public long change;
		public long total; // balance after
		public long friendId; // the other user, 0 = none
		public long refId; // item, task or rating concerned
		public long time;
	}

	/** A help-push task: the owner pays pointChange for each of pushTotal pushes of one of his items. */
	public static class Task {
		public long id;
		public long userId;
		public long itemId;
		public long pointChange;
		public long pushTotal;
		public long pushedCount;
		public int status = TASK_RUNNING;
		public long createTime;
		public long updateTime;
	}

	/**
	 * One push of a task by a helper (the app's "pushTaskDetail"), with the task owner's rating of it. The rating
	 * has no id of its own: the app's commentId / evaluateId is this id.
	 */
	public static class TaskPush {
		public long id;
		public long taskId;
		public long pushUserId;
		public long time;
		public int commentType = COMMENT_NONE; // COMMENT_GOOD / COMMENT_BAD once rated
		public String content = "";
		public String imageUrl = "";
		public long commentTime;
		public boolean changed;

		/** 0 while the rating can still be made or changed, 1 once it is final. */
		public int status(long now) {
			return commentType == COMMENT_NONE || (!changed && now < commentTime + RATING_CHANGE_MS) ? 0 : 1;
		}
	}

	/** A banner of the cry-out square (tests seed them; the app posts none). */
	public static class Advert {
		public String imageUrl;
		public String redirectUrl;
	}

	public static class Feedback {
		public long id;
		public long userId;
		public String content;
		public String replyContent;
		public long replyTime;
		public long createTime;
	}

	public static class Report {
		public long id;
		public long userId;
		public String content;
		public long friendId;
		public long pushDataId;
		public int handleCode;
		public long time;
	}

	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	public final List<Friend> friends = new ArrayList<Friend>();
	public final List<FriendRequest> friendRequests = new ArrayList<FriendRequest>();
	public final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
	public final List<Handle> handles = new ArrayList<Handle>();
	public final List<Yo> yos = new ArrayList<Yo>();
	public final List<Point> points = new ArrayList<Point>();
	public final Map<Long, Task> tasks = new LinkedHashMap<Long, Task>();
	public final Map<Long, TaskPush> taskPushes = new LinkedHashMap<Long, TaskPush>();
	public final List<Advert> adverts = new ArrayList<Advert>();
	public final List<Feedback> feedbacks = new ArrayList<Feedback>();
	public final List<Report> reports = new ArrayList<Report>();
	public final List<String> usedWxCodes = new ArrayList<String>();
	public final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	/** userId -> image id of the WeChat QR image (MyInfomation's uploadWeixinImage). */
	public final Map<String, String> weixinImages = new LinkedHashMap<String, String>();

	private long nextId = 1;
	private long nextUserId = 100001;
	/** Added to the wall clock; tests move time forward with advance(). */
	private long clockOffset;

	/** Forgets everything (tests that need an empty server). */
	public synchronized void clear() {
		users.clear();
		friends.clear();
		friendRequests.clear();
		items.clear();
		handles.clear();
		yos.clear();
		points.clear();
		tasks.clear();
		taskPushes.clear();
		adverts.clear();
		feedbacks.clear();
		reports.clear();
		usedWxCodes.clear();
		images.clear();
		weixinImages.clear();
		clockOffset = 0;
		lastNow = 0;
	}

	private long lastNow;

	/** The server's clock: wall time plus advance(), never the same value twice. */
	public synchronized long now() {
		lastNow = Math.max(lastNow + 1, System.currentTimeMillis() + clockOffset);
		return lastNow;
	}

	/** Moves the server's clock forward (e.g. past a rating's change window, or to the next day). */
	public synchronized void advance(long ms) {
		clockOffset += ms;
	}

	public synchronized long newId() {
		return nextId++;
	}

	public String time(long ms) {
		return ms == 0 ? "null" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(ms));
	}

	public boolean today(long ms) {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		return ms != 0 && day.format(new Date(ms)).equals(day.format(new Date(now())));
	}

	// ---- users

	public synchronized User newUser() {
		User u = new User();
		u.id = nextUserId++;
		u.code = String.valueOf(u.id);
		u.createTime = now();
		users.put(u.id, u);
		addPoints(u, "START", START_POINTS, 0, 0);
		return u;
	}

	public synchronized User user(long id) {
		return users.get(id);
	}

	public synchronized User userByCode(String code) {
		for (User u : users.values()) {
			if (u.code.equals(code)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User userByAccount(String account) {
		for (User u : users.values()) {
			if (account.equals(u.account)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User userByWx(String wxAccount) {
		for (User u : users.values()) {
			if (wxAccount.equals(u.wxAccount)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User userByToken(String token) {
		for (User u : users.values()) {
			if (token.equals(u.token)) {
				return u;
			}
		}
		return null;
	}

	/** A fresh token for u; the old one stops working. */
	public synchronized String signIn(User u) {
		u.token = UUID.randomUUID().toString().replace("-", "");
		return u.token;
	}

	public static String categoryName(String code) {
		for (String[] c : CATEGORIES) {
			if (c[0].equalsIgnoreCase(code) || c[1].equals(code)) {
				return c[1];
			}
		}
		return "其他";
	}

	// ---- items and pushes

	/** The item, if it exists and is not deleted. */
	public synchronized Item item(long id) {
		Item it = items.get(id);
		return it == null || it.deleted ? null : it;
	}

	/** Has user handled item (or task) itemId with one of the codes (only today, when todayOnly)? */
	public synchronized boolean handled(long userId, long itemId, boolean todayOnly, int... codes) {
		for (Handle h : handles) {
			if (h.userId == userId && h.itemId == itemId && (!todayOnly || today(h.time))) {
				for (int c : codes) {
					if (h.handleCode == c) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public synchronized Handle handle(long userId, long itemId, int handleCode) {
		Handle h = new Handle();
		h.id = newId();
		h.userId = userId;
		h.itemId = itemId;
		h.handleCode = handleCode;
		h.time = now();
		handles.add(h);
		return h;
	}

	/** The owner of the item (handle codes 0/1) or of the task (3/4) a handle is about. */
	public synchronized long ownerOf(Handle h) {
		if (h.handleCode == HANDLE_TASK_PUSH || h.handleCode == HANDLE_TASK_IGNORE) {
			Task t = tasks.get(h.itemId);
			return t == null ? 0 : t.userId;
		}
		Item it = items.get(h.itemId);
		return it == null ? 0 : it.userId;
	}

	/** How often pusher pushed items or tasks of owner. */
	public synchronized long pushCount(long pusher, long owner) {
		long n = 0;
		for (Handle h : handles) {
			if (h.userId == pusher && (h.handleCode == HANDLE_PUSH || h.handleCode == HANDLE_TASK_PUSH)
					&& ownerOf(h) == owner) {
				n++;
			}
		}
		return n;
	}

	/** Ratings received as a helper: COMMENT_GOOD or COMMENT_BAD. */
	public synchronized long commentCount(long pushUserId, int type) {
		long n = 0;
		for (TaskPush p : taskPushes.values()) {
			if (p.pushUserId == pushUserId && p.commentType == type) {
				n++;
			}
		}
		return n;
	}

	// ---- points

	/** Changes u's balance by change and writes the history line. */
	public synchronized Point addPoints(User u, String type, long change, long friendId, long refId) {
		u.points += change;
		Point p = new Point();
		p.id = newId();
		p.userId = u.id;
		p.type = type;
		p.change = change;
		p.total = u.points;
		p.friendId = friendId;
		p.refId = refId;
		p.time = now();
		points.add(p);
		return p;
	}

	public synchronized List<Point> points(long userId, String type) {
		List<Point> out = new ArrayList<Point>();
		for (int i = points.size() - 1; i >= 0; i--) {
			Point p = points.get(i);
			if (p.userId == userId && (type == null || p.type.equals(type))) {
				out.add(p);
			}
		}
		return out;
	}

	// ---- friends

	public synchronized Friend friend(long owner, long friend) {
		for (Friend f : friends) {
			if (f.owner == owner && f.friend == friend) {
				return f;
			}
		}
		return null;
	}

	public synchronized boolean areFriends(long a, long b) {
		Friend f = friend(a, b);
		return f != null && f.status == FRIEND;
	}

	/** Makes a and b friends (both sides). */
	public synchronized void befriend(long a, long b) {
		for (long[] pair : new long[][] { { a, b }, { b, a } }) {
			Friend f = friend(pair[0], pair[1]);
			if (f == null) {
				f = new Friend();
				f.owner = pair[0];
				f.friend = pair[1];
				friends.add(f);
			}
			f.status = FRIEND;
			f.time = now();
		}
	}

	public synchronized List<Long> friendIds(long owner) {
		List<Long> out = new ArrayList<Long>();
		for (Friend f : friends) {
			if (f.owner == owner && f.status == FRIEND) {
				out.add(f.friend);
			}
		}
		return out;
	}

	public synchronized FriendRequest pendingRequest(long from, long to) {
		for (FriendRequest r : friendRequests) {
			if (r.from == from && r.to == to && r.state == 0) {
				return r;
			}
		}
		return null;
	}

	// ---- images

	public synchronized String putImage(byte[] bytes) {
		String id = String.valueOf(newId());
		images.put(id, bytes);
		return id;
	}

	public synchronized byte[] image(String id) {
		return images.get(id);
	}

	public synchronized byte[] weixinImage(String userId) {
		String id = weixinImages.get(userId);
		return id == null ? null : images.get(id);
	}

	// ---- paging

	public static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.min(all.size(), (page - 1) * size);
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}
}
