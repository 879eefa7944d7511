/*
 * Stand-in for the app's backend, which is not in this repository: friends. A request (addFriend) waits until
 * the other user accepts or refuses it (friendRequestDeal); deleting ends the friendship on both sides.
 * Every change of a friendship is stamped, so getFriendIncrement hands out what changed since the app's last sync.
 */
package com.jalrito.push.server;

import com.jalrito.push.server.PushServer.Auth;
import com.jalrito.push.server.PushServer.Fail;
import com.jalrito.push.server.PushServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class FriendHandlers {

	static void register(PushServer s) {
		s.route("addFriend", Auth.TOKEN, FriendHandlers::addFriend);
		s.route("friendRequest", Auth.TOKEN, FriendHandlers::friendRequests);
		s.route("friendRequestDeal", Auth.TOKEN, FriendHandlers::deal);
		s.route("delFriend", Auth.TOKEN, FriendHandlers::delete);
		s.route("updateFriendRemark", Auth.TOKEN, req -> {
			Store.Friend f = friendship(req);
			f.remark = req.optStr("remarkName");
			f.time = req.store.now();
			return Req.ok();
		});
		s.route("searchUserInfo", Auth.TOKEN, FriendHandlers::search);
		s.route("findFriend", Auth.TOKEN, FriendHandlers::findFriend);
		s.route("getFriendIncrement", Auth.TOKEN, FriendHandlers::increment);
		s.route("todayFriendStatistic", Auth.TOKEN, req -> Req.ok()
				.put("requestFriendCount", pendingTo(req.store, req.me.id).size())
				.put("friendTotal", req.store.friendIds(req.me.id).size()));
	}

	private static JSONObject addFriend(Req req) {
		Store store = req.store;
		Store.User f = req.user("friendId");
		if (f == req.me) {
			throw new Fail(Codes.SELF_FRIEND, "不能添加自己为好友");
		}
		if (store.areFriends(req.me.id, f.id)) {
			throw new Fail(Codes.ALREADY_FRIEND, "你们已经是好友了");
		}
		Store.FriendRequest r = store.pendingRequest(req.me.id, f.id);
		if (r == null) {
			r = new Store.FriendRequest();
			r.from = req.me.id;
			r.to = f.id;
			store.friendRequests.add(r);
		}
		r.time = store.now();
		return Req.ok();
	}

	static List<Store.FriendRequest> pendingTo(Store store, long userId) {
		List<Store.FriendRequest> out = new ArrayList<Store.FriendRequest>();
		for (Store.FriendRequest r : store.friendRequests) {
			if (r.to == userId && r.state == 0) {
				out.add(0, r);
			}
		}
		return out;
	}

	private static JSONObject friendRequests(Req req) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.FriendRequest r : pendingTo(req.store, req.me.id)) {
			rows.add(card(req.store.user(r.from), null));
		}
		return req.paged(rows);
	}

	/** accepted "1" makes friends, "-1" refuses. */
	private static JSONObject deal(Req req) {
		Store store = req.store;
		Store.User f = req.user("friendId");
		Store.FriendRequest r = store.pendingRequest(f.id, req.me.id);
		if (r == null) {
			throw new Fail(Codes.NOT_FOUND, "好友请求不存在");
		}
		boolean accepted = "1".equals(req.str("accepted"));
		r.state = accepted ? 1 : -1;
		if (accepted) {
			store.befriend(req.me.id, f.id);
			Store.FriendRequest back = store.pendingRequest(req.me.id, f.id);
			if (back != null) {
				back.state = 1;
			}
		}
		return Req.ok();
	}

	private static JSONObject delete(Req req) {
		Store.Friend mine = friendship(req);
		Store.Friend theirs = req.store.friend(mine.friend, req.me.id);
		long now = req.store.now();
		for (Store.Friend f : new Store.Friend[] { mine, theirs }) {
			if (f != null) {
				f.status = 0;
				f.remark = "";
				f.time = now;
			}
		}
		return Req.ok();
	}

	/** The caller's friendship with friendId. */
	private static Store.Friend friendship(Req req) {
		Store.Friend f = req.store.friend(req.me.id, req.lng("friendId"));
		if (f == null || f.status != Store.FRIEND) {
			throw new Fail(Codes.NOT_FRIEND, "你们还不是好友");
		}
		return f;
	}

	/**
	 * Users whose code or mobile is the query, or whose name holds it; friendStatus 1 friend, 10 requested.
	 * The caller himself is among them (the screens label that row "自己"); an empty query finds nobody.
	 */
	private static JSONObject search(Req req) throws JSONException {
		Store store = req.store;
		String q = req.optStr("query");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if (!q.isEmpty()) {
			for (Store.User u : store.users.values()) {
				if (u.code.equals(q) || u.mobile.equals(q) || u.name.contains(q)) {
					int status = store.areFriends(req.me.id, u.id) ? Store.FRIEND
							: store.pendingRequest(req.me.id, u.id) != null ? Store.REQUESTING : 0;
					rows.add(card(u, null).put("friendStatus", status));
				}
			}
		}
		return req.paged(rows);
	}

	/** The caller's friends whose remark, name, code or mobile holds the query (all of them for ""). */
	private static JSONObject findFriend(Req req) throws JSONException {
		Store store = req.store;
		String q = req.optStr("query");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (long id : store.friendIds(req.me.id)) {
			Store.User u = store.user(id);
			String name = UserHandlers.shownName(store, req.me.id, u);
			if (name.contains(q) || u.name.contains(q) || u.code.contains(q) || u.mobile.contains(q)) {
				rows.add(card(u, name));
			}
		}
		return req.paged(rows);
	}

	/** Friendships changed after startTime: status 1 = friend, 0 = no longer a friend. */
	private static JSONObject increment(Req req) throws JSONException {
		Store store = req.store;
		long since = req.body.optLong("startTime", 0);
		JSONArray list = new JSONArray();
		for (Store.Friend f : store.friends) {
			if (f.owner == req.me.id && f.time > since && list.length() < req.size()) {
				Store.User u = store.user(f.friend);
				list.put(card(u, f.remark.isEmpty() ? u.name : f.remark).put("status", f.status));
			}
		}
		return Req.ok().put("latestTime", store.now()).put("list", list);
	}

	static JSONObject card(Store.User u, String shownName) throws JSONException {
		return new JSONObject()
				.put("id", u.id)
				.put("name", shownName == null ? u.name : shownName)
				.put("gender", u.gender)
				.put("imageUrl", u.imageUrl)
				.put("code", u.code)
				.put("mobile", u.mobile);
	}

	private FriendHandlers() {
	}
}
