/*
 * Stand-in for the app's backend, which is not in this repository: push items (create, edit, image, publish,
 * revoke, delete), the friends' publish list of the day, and pushing or ignoring friends' items and tasks.
 *
 * A published item shows in each friend's list until he has pushed or ignored it that day; a friend's running
 * help-push task shows until he has pushed or ignored it once.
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

final class PushDataHandlers {

	static void register(PushServer s) {
		s.route("addPushData", Auth.TOKEN, PushDataHandlers::addPushData);
		s.route("uploadpushDataImg", Auth.BODY_USER, PushDataHandlers::uploadImage);
		s.route("myPushDataList", Auth.BODY_USER, PushDataHandlers::myPushDataList);
		s.route("publish", Auth.TOKEN, PushDataHandlers::publish);
		s.route("revokePublish", Auth.TOKEN, PushDataHandlers::revokePublish);
		s.route("deletePushData", Auth.TOKEN, req -> {
			myItem(req).deleted = true;
			return Req.ok();
		});
		s.route("mypushedData", Auth.BODY_USER, PushDataHandlers::myPushedData);
		s.route("getFriendPublishList", Auth.TOKEN, PushDataHandlers::friendPublishList);
		s.route("handlePushDataDay", Auth.TOKEN, PushDataHandlers::handle);
		s.route("myPushRequest", Auth.TOKEN, PushDataHandlers::handle);
		s.route("friendPushCountDetail", Auth.TOKEN, PushDataHandlers::friendPushCountDetail);
	}

	/** The caller's item named by pushDataId. */
	static Store.Item myItem(Req req) {
		Store.Item it = req.store.item(req.lng("pushDataId"));
		if (it == null || it.userId != req.me.id) {
			throw new Fail(Codes.NOT_FOUND, "推送信息不存在");
		}
		return it;
	}

	/** pushDataId -1 creates an item, any other id edits the caller's item. */
	private static JSONObject addPushData(Req req) throws JSONException {
		long id = req.lng("pushDataId");
		Store.Item it;
		if (id == -1) {
			it = new Store.Item();
			it.id = req.store.newId();
			it.userId = req.me.id;
			it.createTime = req.store.now();
			req.store.items.put(it.id, it);
		} else {
			it = myItem(req);
		}
		it.content = req.str("content");
		if (req.body.has("categoryCode")) {
			it.categoryCode = req.optStr("categoryCode");
		}
		return Req.ok().put("pushDataId", it.id);
	}

	/** Multipart: fields userId, pushDataId, [categoryCode]; the file (field pushImg). */
	private static JSONObject uploadImage(Req req) throws JSONException {
		Store.Item it = myItem(req);
		it.imgId = Long.parseLong(UserHandlers.store(req, UserHandlers.anyFile(req)));
		if (req.body.has("categoryCode")) {
			it.categoryCode = req.optStr("categoryCode");
		}
		return Req.ok().put("pushDataImgId", it.imgId);
	}

	private static JSONObject myPushDataList(Req req) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Item it : newestFirst(req.store)) {
			if (it.userId == req.me.id && !it.deleted) {
				rows.add(new JSONObject()
						.put("id", it.id)
						.put("pushContent", it.content)
						.put("status", it.status)
						.put("yoStatus", req.store.today(it.yoTime) ? 1 : 0)
						.put("yoTime", it.yoTime == 0 ? JSONObject.NULL : req.store.time(it.yoTime))
						.put("categoryCode", it.categoryCode)
						.put("pushDataImgId", imgId(it))
						.put("pushedCount", it.pushedCount));
			}
		}
		return req.paged(rows);
	}

	/** One published item per user: publishing one takes the others back. */
	private static JSONObject publish(Req req) {
		Store.Item it = myItem(req);
		for (Store.Item other : req.store.items.values()) {
			if (other.userId == req.me.id && other.status == Store.ITEM_PUBLISHED) {
				other.status = Store.ITEM_DRAFT;
			}
		}
		it.status = Store.ITEM_PUBLISHED;
		it.publishTime = req.store.now();
		return Req.ok();
	}

	private static JSONObject revokePublish(Req req) {
		Store.Item it = myItem(req);
		if (it.status != Store.ITEM_PUBLISHED) {
			throw new Fail(Codes.WRONG_STATE, "该推送未发布");
		}
		it.status = Store.ITEM_DRAFT;
		return Req.ok();
	}

	/** My published item with today's push count. */
	private static JSONObject myPushedData(Req req) throws JSONException {
		JSONArray list = new JSONArray();
		for (Store.Item it : newestFirst(req.store)) {
			if (it.userId == req.me.id && !it.deleted && it.status == Store.ITEM_PUBLISHED) {
				long today = 0;
				for (Store.Handle h : req.store.handles) {
					if (h.itemId == it.id && h.handleCode == Store.HANDLE_PUSH && req.store.today(h.time)) {
						today++;
					}
				}
				list.put(new JSONObject()
						.put("pushContent", it.content)
						.put("pushedCount", today)
						.put("categoryCode", it.categoryCode));
			}
		}
		return Req.ok().put("list", list);
	}

	/** Friends' running tasks first, then friends' published items, each not yet handled by the caller. */
	private static JSONObject friendPublishList(Req req) throws JSONException {
		Store store = req.store;
		List<Long> friends = store.friendIds(req.me.id);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<Store.Task> tasks = new ArrayList<Store.Task>(store.tasks.values());
		for (int i = tasks.size() - 1; i >= 0; i--) {
			Store.Task t = tasks.get(i);
			Store.Item it = store.items.get(t.itemId);
			if (t.status == Store.TASK_RUNNING && friends.contains(t.userId) && it != null
					&& !store.handled(req.me.id, t.id, false, Store.HANDLE_TASK_PUSH, Store.HANDLE_TASK_IGNORE)) {
				rows.add(row(store, it, t.userId).put("id", t.id).put("isTask", 1).put("pointChange", t.pointChange));
			}
		}
		for (Store.Item it : newestFirst(store)) {
			if (!it.deleted && it.status == Store.ITEM_PUBLISHED && friends.contains(it.userId)
					&& !store.handled(req.me.id, it.id, true, Store.HANDLE_PUSH, Store.HANDLE_IGNORE)) {
				rows.add(row(store, it, it.userId).put("id", it.id).put("isTask", 0).put("pointChange", 0));
			}
		}
		return req.paged(rows);
	}

	private static JSONObject row(Store store, Store.Item it, long owner) throws JSONException {
		Store.User u = store.user(owner);
		return new JSONObject()
				.put("pushContent", it.content)
				.put("friendId", owner)
				.put("badCommentCount", store.commentCount(owner, Store.COMMENT_BAD))
				.put("goodCommentCount", store.commentCount(owner, Store.COMMENT_GOOD))
				.put("pushDataImgId", imgId(it))
				.put("pushUserPoint", u == null ? 0 : u.points)
				.put("categoryName", Store.categoryName(it.categoryCode));
	}

	/** The item's image id; -1 when it has none (the app reads -1 as "no image", e.g. PushDayDetailActivity). */
	static long imgId(Store.Item it) {
		return it.imgId == 0 ? -1 : it.imgId;
	}

	/**
	 * handleCode 1 push / 0 ignore an item (once a day; published or cried-out items of others),
	 * 3 push / 4 ignore a help-push task (once). A feed row's buttons (FragmentFriendPush) send 1 / 0 for task rows
	 * too: ids are unique across items and tasks, so 1 / 0 on a task id push / ignore that task.
	 */
	private static JSONObject handle(Req req) {
		Store store = req.store;
		long id = req.lng("pushDataId");
		int code = req.integer("handleCode");
		if ((code == Store.HANDLE_PUSH || code == Store.HANDLE_IGNORE) && store.item(id) == null
				&& store.tasks.containsKey(id)) {
			code = code == Store.HANDLE_PUSH ? Store.HANDLE_TASK_PUSH : Store.HANDLE_TASK_IGNORE;
		}
		if (code == Store.HANDLE_TASK_PUSH || code == Store.HANDLE_TASK_IGNORE) {
			Store.Task t = store.tasks.get(id);
			if (t == null || t.userId == req.me.id) {
				throw new Fail(Codes.NOT_FOUND, "任务不存在");
			}
			if (t.status != Store.TASK_RUNNING
					|| store.handled(req.me.id, id, false, Store.HANDLE_TASK_PUSH, Store.HANDLE_TASK_IGNORE)) {
				throw new Fail(Codes.ALREADY_HANDLED, "任务已处理或已结束");
			}
			store.handle(req.me.id, id, code);
			if (code == Store.HANDLE_TASK_PUSH) {
				HelpPushHandlers.taskPushed(store, t, req.me);
			}
			return Req.ok();
		}
		if (code != Store.HANDLE_PUSH && code != Store.HANDLE_IGNORE) {
			throw new Fail(Codes.BAD_REQUEST, "handleCode 错误");
		}
		Store.Item it = store.item(id);
		if (it == null || it.userId == req.me.id || (it.status != Store.ITEM_PUBLISHED && it.yoTime == 0)) {
			throw new Fail(Codes.NOT_FOUND, "推送信息不存在");
		}
		if (store.handled(req.me.id, id, true, Store.HANDLE_PUSH, Store.HANDLE_IGNORE)) {
			throw new Fail(Codes.ALREADY_HANDLED, "今天已处理过");
		}
		store.handle(req.me.id, id, code);
		if (code == Store.HANDLE_PUSH) {
			it.pushedCount++;
			store.addPoints(req.me, "PUSH_FRIEND_PUBLISH", Store.PUSH_POINTS, it.userId, it.id);
			store.addPoints(store.user(it.userId), "PUBLISH_BE_PUSHED", Store.BE_PUSHED_POINTS, req.me.id, it.id);
		}
		return Req.ok();
	}

	private static JSONObject friendPushCountDetail(Req req) throws JSONException {
		Store.User f = req.user("friendId");
		return Req.ok()
				.put("pushUserPoint", f.points)
				.put("userPushCount", req.store.pushCount(req.me.id, f.id))
				.put("friendPushCount", req.store.pushCount(f.id, req.me.id));
	}

	static List<Store.Item> newestFirst(Store store) {
		List<Store.Item> all = new ArrayList<Store.Item>(store.items.values());
		java.util.Collections.reverse(all);
		return all;
	}

	private PushDataHandlers() {
	}
}
