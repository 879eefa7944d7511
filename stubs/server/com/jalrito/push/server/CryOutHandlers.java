/*
 * Stand-in for the app's backend, which is not in this repository: cry-outs (吆喝). A user cries out one of his
 * items to everybody: Store.FREE_YO_TIMES a day are free, each further one costs Store.YO_POINT_NEED points
 * (Codes.NOT_ENOUGH_POINTS, -2004, when he has fewer). The square lists the cried-out items, latest first.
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

final class CryOutHandlers {

	static void register(PushServer s) {
		s.route("getYoFreeTimes", Auth.TOKEN, req -> Req.ok()
				.put("freeTimes", freeTimes(req.store, req.me.id))
				.put("userPointTotal", req.me.points)
				.put("yoPointNeed", Store.YO_POINT_NEED));
		s.route("getYoPublish", Auth.TOKEN, CryOutHandlers::publish);
		s.route("getCryOutList", Auth.TOKEN, CryOutHandlers::cryOutList);
		s.route("getYosByUser", Auth.BODY_USER, CryOutHandlers::yosByUser);
		s.route("yoAddFriend", Auth.TOKEN, CryOutHandlers::addFriend);
		s.route("getAdvertImg", Auth.TOKEN, req -> {
			JSONArray list = new JSONArray();
			for (Store.Advert a : req.store.adverts) {
				list.put(new JSONObject().put("adImageUrl", a.imageUrl).put("adRedirectUrl", a.redirectUrl));
			}
			return Req.ok().put("count", list.length()).put("list", list);
		});
	}

	static long freeTimes(Store store, long userId) {
		long used = 0;
		for (Store.Yo y : store.yos) {
			if (y.userId == userId && y.free && store.today(y.time)) {
				used++;
			}
		}
		return Math.max(0, Store.FREE_YO_TIMES - used);
	}

	private static JSONObject publish(Req req) {
		Store store = req.store;
		Store.Item it = PushDataHandlers.myItem(req);
		Store.Yo y = new Store.Yo();
		y.userId = req.me.id;
		y.itemId = it.id;
		y.free = freeTimes(store, req.me.id) > 0;
		if (!y.free) {
			if (req.me.points < Store.YO_POINT_NEED) {
				throw new Fail(Codes.NOT_ENOUGH_POINTS, "积分不足");
			}
			store.addPoints(req.me, "YO_PUBLISH", -Store.YO_POINT_NEED, 0, it.id);
		}
		y.time = store.now();
		store.yos.add(y);
		it.yoTime = y.time;
		return Req.ok();
	}

	/** Cried-out items, latest first, through the filters MutualFans sends, without those the caller handled today. */
	private static JSONObject cryOutList(Req req) throws JSONException {
		Store store = req.store;
		String category = req.optStr("categoryCode");
		String city = req.optStr("city");
		int gender = req.body.optInt("gender", 0);
		String age = req.optStr("age");
		// MutualFans sends the position in its relation grid (fiend_array, icons nofriend / friend / all):
		// 0 not friends (also its default, and the caller himself), 1 friends, 2 all. CryOutSquare sends none.
		int friendFilter = req.body.optInt("friendStatus", 2);
		String keyword = req.optStr("keyword");
		List<Store.Item> cried = new ArrayList<Store.Item>();
		for (Store.Item it : store.items.values()) {
			if (!it.deleted && it.yoTime != 0
					&& !store.handled(req.me.id, it.id, true, Store.HANDLE_PUSH, Store.HANDLE_IGNORE)) {
				cried.add(it);
			}
		}
		cried.sort((a, b) -> Long.compare(b.yoTime, a.yoTime));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Item it : cried) {
			Store.User u = store.user(it.userId);
			int friendStatus = store.areFriends(req.me.id, u.id) ? Store.FRIEND
					: store.pendingRequest(req.me.id, u.id) != null ? Store.REQUESTING : 0;
			if ((!category.isEmpty() && !category.equalsIgnoreCase(it.categoryCode))
					|| (!city.isEmpty() && !city.equals(u.city))
					|| (gender != 0 && gender != u.gender)
					|| (!age.isEmpty() && !age.equals(u.age))
					|| (friendFilter == 0 && friendStatus == Store.FRIEND)
					|| (friendFilter == 1 && friendStatus != Store.FRIEND)
					|| (!keyword.isEmpty() && !it.content.contains(keyword) && !u.name.contains(keyword))) {
				continue;
			}
			rows.add(new JSONObject()
					.put("id", it.id)
					.put("pushContent", it.content)
					.put("pushUserId", u.id)
					.put("createTime", store.time(it.yoTime))
					.put("pushDataImgId", it.imgId)
					.put("pushUserPoint", u.points)
					.put("friendStatus", friendStatus)
					.put("categoryName", Store.categoryName(it.categoryCode)));
		}
		return req.paged(rows);
	}

	/** The cried-out items of the user userId. */
	private static JSONObject yosByUser(Req req) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Item it : PushDataHandlers.newestFirst(req.store)) {
			if (it.userId == req.me.id && !it.deleted && it.yoTime != 0) {
				rows.add(new JSONObject()
						.put("id", it.id)
						.put("pushContent", it.content)
						.put("createTime", req.store.time(it.yoTime))
						.put("pushDataImgId", it.imgId)
						.put("categoryName", Store.categoryName(it.categoryCode)));
			}
		}
		return req.paged(rows);
	}

	/** Adding the poster of a cried-out item makes friends at once. */
	private static JSONObject addFriend(Req req) {
		Store store = req.store;
		Store.User f = req.user("friendId");
		if (f == req.me) {
			throw new Fail(Codes.SELF_FRIEND, "不能添加自己为好友");
		}
		if (store.areFriends(req.me.id, f.id)) {
			throw new Fail(Codes.ALREADY_FRIEND, "你们已经是好友了");
		}
		store.befriend(req.me.id, f.id);
		for (Store.FriendRequest r : store.friendRequests) {
			if (r.state == 0 && ((r.from == f.id && r.to == req.me.id) || (r.from == req.me.id && r.to == f.id))) {
				r.state = 1;
			}
		}
		return Req.ok();
	}

	private CryOutHandlers() {
	}
}
