/*
 * Stand-in for the app's backend, which is not in this repository: help-push tasks (忙人) and their ratings.
 *
 * Publishing a task takes ceil(pointChange x pushTotal x 1.2) points from the owner (the price the app shows);
 * each helper who pushes it (handleCode 3) gets pointChange; revoking gives the owner back the price of the pushes
 * not made (what he paid minus the price of the pushes made). The owner rates each push good or bad; a bad
 * rating takes pointChange from the helper, changing it to good gives it back. A rating can be changed once,
 * within Store.RATING_CHANGE_MS; after that the change answers Codes.RATING_EXPIRED (-2011).
 * The app's evaluateId / commentId is the id of the push (its pushTaskDetailId).
 */
package com.jalrito.push.server;

import com.jalrito.push.server.PushServer.Auth;
import com.jalrito.push.server.PushServer.Fail;
import com.jalrito.push.server.PushServer.Req;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the help-push and rating routes on the PushServer; each handler reads and changes the
 * shared Store through req.store and acts for the caller req.me. Refused calls throw Fail with a
 * code from Codes, and the handler stops there, so checks come before any change. Point movements
 * all go through Store.addPoints, tagged with a reason and the task or push id. Task and push
 * lists are built by walking the stored values backwards, newest first, then cut by req.paged.
 * taskPushed is the one entry point for pushes made through the push-item flow and the only place
 * a task turns TASK_DONE.
 */
final class HelpPushHandlers {

	static void register(PushServer s) {
		s.route("getPublishHelpPush", Auth.TOKEN, HelpPushHandlers::publish);
		s.route("getRevokeHelpPush", Auth.TOKEN, HelpPushHandlers::revoke);
		s.route("getHelpPushing", Auth.BODY_USER, req -> myTasks(req, true));
		s.route("getHelpPushed", Auth.BODY_USER, req -> myTasks(req, false));
		s.route("getHelpPushDetailList", Auth.BODY_USER, HelpPushHandlers::detailList);
		s.route("getEvaluate", Auth.BODY_USER, req -> pushesOfMyTask(req, Store.COMMENT_NONE));
		s.route("getGoodEvaluate", Auth.BODY_USER, req -> pushesOfMyTask(req, Store.COMMENT_GOOD));
		s.route("getBadEvaluate", Auth.BODY_USER, req -> pushesOfMyTask(req, Store.COMMENT_BAD));
		s.route("getAddEvaluate", Auth.TOKEN, HelpPushHandlers::addEvaluate);
		s.route("getChangeBadEvaluate", Auth.TOKEN, req -> change(req, Store.COMMENT_GOOD, Store.COMMENT_BAD));
		s.route("getChangeGoodEvaluate", Auth.TOKEN, req -> change(req, Store.COMMENT_BAD, Store.COMMENT_GOOD));
		s.route("getEvaluateInfo", Auth.TOKEN, HelpPushHandlers::evaluateInfo);
		s.route("getUpdateEvaluateImg", Auth.PUBLIC, HelpPushHandlers::updateImage);
		s.route("getUserEvaluateTotal", Auth.TOKEN_ANY_USER, req -> {
			Store.User u = req.user("userId");
			return Req.ok()
					.put("goodCommentCount", req.store.commentCount(u.id, Store.COMMENT_GOOD))
					.put("badCommentCount", req.store.commentCount(u.id, Store.COMMENT_BAD));
		});
		s.route("getMyHelpPushList", Auth.BODY_USER, HelpPushHandlers::myHelpPushList);
		s.route("getHelpPushFriendEvaluateList", Auth.TOKEN, HelpPushHandlers::friendEvaluateList);
		s.route("getUserBadEvaluateList", Auth.TOKEN_ANY_USER, HelpPushHandlers::userBadEvaluateList);
	}

	private static JSONObject publish(Req req) {
		Store store = req.store;
		Store.Item it = PushDataHandlers.myItem(req);
		long pointChange = req.lng("pointChange");
		long pushTotal = req.lng("pushTotal");
		if (pointChange <= 0 || pushTotal <= 0) {
			throw new Fail(Codes.BAD_AMOUNT, "积分和次数必须大于0");
		}
		long price = price(pointChange, pushTotal);
		if (req.me.points < price) {
			throw new Fail(Codes.NOT_ENOUGH_POINTS, "积分不足");
		}
		Store.Task t = new Store.Task();
		t.id = store.newId();
		t.userId = req.me.id;
		t.itemId = it.id;
		t.pointChange = pointChange;
		t.pushTotal = pushTotal;
		t.createTime = store.now();
		t.updateTime = t.createTime;
		store.tasks.put(t.id, t);
		store.addPoints(req.me, "TASK_PUBLISH", -price, 0, t.id);
		return Req.ok();
	}

	/** What count pushes at pointChange each cost the task's owner. */
	static long price(long pointChange, long count) {
		return (long) Math.ceil(pointChange * count * Store.TASK_FEE);
	}

	private static JSONObject revoke(Req req) {
		Store.Task t = myTask(req);
		if (t.status != Store.TASK_RUNNING) {
			throw new Fail(Codes.WRONG_STATE, "任务已结束");
		}
		t.status = Store.TASK_REVOKED;
		t.updateTime = req.store.now();
		long refund = price(t.pointChange, t.pushTotal) - price(t.pointChange, t.pushedCount);
		req.store.addPoints(req.me, "TASK_REVOKE", refund, 0, t.id);
		return Req.ok();
	}

	/** A helper pushed task t (handlePushDataDay with handleCode 3). */
	static void taskPushed(Store store, Store.Task t, Store.User helper) {
		Store.TaskPush p = new Store.TaskPush();
		p.id = store.newId();
		p.taskId = t.id;
		p.pushUserId = helper.id;
		p.time = store.now();
		store.taskPushes.put(p.id, p);
		t.pushedCount++;
		t.updateTime = p.time;
		if (t.pushedCount >= t.pushTotal) {
			t.status = Store.TASK_DONE;
		}
		store.addPoints(helper, "TASK", t.pointChange, t.userId, t.id);
	}

	private static Store.Task myTask(Req req) {
		Store.Task t = req.store.tasks.get(req.lng("taskId"));
		if (t == null || t.userId != req.me.id) {
			throw new Fail(Codes.NOT_FOUND, "任务不存在");
		}
		return t;
	}

	static String content(Store store, Store.Task t) {
		Store.Item it = store.items.get(t.itemId);
		return it == null ? "" : it.content;
	}

	/** The image id of the task's item; -1 when it has none, as for the items themselves. */
	static long imgId(Store store, Store.Task t) {
		Store.Item it = store.items.get(t.itemId);
		return it == null ? -1 : PushDataHandlers.imgId(it);
	}

	/** Running tasks, or finished and revoked ones. */
	private static JSONObject myTasks(Req req, boolean running) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<Store.Task> all = new ArrayList<Store.Task>(req.store.tasks.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			Store.Task t = all.get(i);
			if (t.userId == req.me.id && (t.status == Store.TASK_RUNNING) == running) {
				rows.add(new JSONObject()
						.put("id", t.id)
						.put("pushContent", content(req.store, t))
						.put("pointChange", t.pointChange)
						.put("pushedCount", t.pushedCount)
						.put("pushTotal", t.pushTotal)
						.put("pushDataImgId", imgId(req.store, t))
						.put("createTime", req.store.time(t.createTime))
						.put("updateTime", req.store.time(t.updateTime))
						.put("status", t.status));
			}
		}
		return req.paged(rows);
	}

	private static JSONObject detailList(Req req) throws JSONException {
		Store.Task t = myTask(req);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.TaskPush p : pushes(req.store, t.id)) {
			rows.add(new JSONObject().put("pushUserId", p.pushUserId).put("createTime", req.store.time(p.time)));
		}
		return req.paged(rows);
	}

	private static List<Store.TaskPush> pushes(Store store, long taskId) {
		List<Store.TaskPush> out = new ArrayList<Store.TaskPush>();
		for (Store.TaskPush p : store.taskPushes.values()) {
			if (p.taskId == taskId) {
				out.add(0, p);
			}
		}
		return out;
	}

	/** getEvaluate (not rated yet), getGoodEvaluate, getBadEvaluate: pushes of my task taskId. */
	private static JSONObject pushesOfMyTask(Req req, int commentType) throws JSONException {
		Store store = req.store;
		Store.Task t = myTask(req);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.TaskPush p : pushes(store, t.id)) {
			if (p.commentType != commentType) {
				continue;
			}
			long from = commentType == Store.COMMENT_NONE ? p.time : p.commentTime;
			rows.add(new JSONObject()
					.put("id", p.id)
					.put("pushUserId", p.pushUserId)
					.put("goodCommentCount", store.commentCount(p.pushUserId, Store.COMMENT_GOOD))
					.put("badCommentCount", store.commentCount(p.pushUserId, Store.COMMENT_BAD))
					.put("createTime", store.time(from))
					.put("expireTime", store.time(from + Store.RATING_CHANGE_MS))
					.put("status", p.status(store.now())));
		}
		return req.paged(rows);
	}

	/** The push rated or to be rated: it must be a push of one of the caller's tasks. */
	private static Store.TaskPush pushOfMyTask(Req req, String key) {
		Store.TaskPush p = req.store.taskPushes.get(req.lng(key));
		Store.Task t = p == null ? null : req.store.tasks.get(p.taskId);
		if (t == null || t.userId != req.me.id) {
			throw new Fail(Codes.NOT_FOUND, "评价不存在");
		}
		return p;
	}

	/** commentType 1 good, 0 (or -1) bad. */
	private static JSONObject addEvaluate(Req req) throws JSONException {
		Store.TaskPush p = pushOfMyTask(req, "pushTaskDetailId");
		if (p.commentType != Store.COMMENT_NONE) {
			throw new Fail(Codes.ALREADY_RATED, "已经评价过了");
		}
		p.commentType = req.integer("commentType") == 1 ? Store.COMMENT_GOOD : Store.COMMENT_BAD;
		p.content = req.optStr("content");
		p.commentTime = req.store.now();
		if (p.commentType == Store.COMMENT_BAD) {
			badRating(req.store, p);
		}
		return Req.ok().put("commentId", String.valueOf(p.id));
	}

	private static void badRating(Store store, Store.TaskPush p) {
		Store.Task t = store.tasks.get(p.taskId);
		store.addPoints(store.user(p.pushUserId), "BAD_COMMENT", -t.pointChange, t.userId, p.id);
	}

	private static JSONObject change(Req req, int from, int to) {
		Store store = req.store;
		Store.TaskPush p = pushOfMyTask(req, "commentId");
		if (p.commentType != from) {
			throw new Fail(Codes.WRONG_STATE, "评价状态不对");
		}
		if (p.status(store.now()) != 0) {
			throw new Fail(Codes.RATING_EXPIRED, "评价已过期或修改过，不可再修改");
		}
		p.commentType = to;
		p.content = req.optStr("content");
		p.changed = true;
		if (to == Store.COMMENT_BAD) {
			badRating(store, p);
		} else {
			Store.Task t = store.tasks.get(p.taskId);
			store.addPoints(store.user(p.pushUserId), "BAD_TO_GOOD_COMMENT", t.pointChange, t.userId, p.id);
		}
		return Req.ok();
	}

	private static JSONObject evaluateInfo(Req req) throws JSONException {
		Store.TaskPush p = req.store.taskPushes.get(req.lng("commentId"));
		if (p == null || p.commentType == Store.COMMENT_NONE) {
			throw new Fail(Codes.NOT_FOUND, "评价不存在");
		}
		return Req.ok()
				.put("commentContent", p.content)
				.put("imageUrl", p.imageUrl)
				.put("createTime", req.store.time(p.commentTime))
				.put("expireTime", req.store.time(p.commentTime + Store.RATING_CHANGE_MS))
				.put("commentStatus", p.status(req.store.now()));
	}

	/** Multipart: field commentId, the file (field commentImage). */
	private static JSONObject updateImage(Req req) throws JSONException {
		Store.TaskPush p = req.store.taskPushes.get(req.lng("commentId"));
		if (p == null || p.commentType == Store.COMMENT_NONE) {
			throw new Fail(Codes.NOT_FOUND, "评价不存在");
		}
		p.imageUrl = req.imgUrl(UserHandlers.store(req, UserHandlers.anyFile(req)));
		return Req.ok().put("imageUrl", p.imageUrl);
	}

	/** My pushes of others' tasks, with the rating they got. */
	private static JSONObject myHelpPushList(Req req) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<Store.TaskPush> all = new ArrayList<Store.TaskPush>(req.store.taskPushes.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			Store.TaskPush p = all.get(i);
			Store.Task t = req.store.tasks.get(p.taskId);
			if (p.pushUserId == req.me.id) {
				rows.add(new JSONObject()
						.put("taskId", t.id)
						.put("id", p.id)
						.put("createTime", req.store.time(p.time))
						.put("pushContent", content(req.store, t))
						.put("commentType", p.commentType)
						.put("commentUserId", t.userId));
			}
		}
		return req.paged(rows);
	}

	/** The friend's pushes of my tasks, rated or not. */
	private static JSONObject friendEvaluateList(Req req) throws JSONException {
		Store store = req.store;
		long friendId = req.lng("friendId");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<Store.TaskPush> all = new ArrayList<Store.TaskPush>(store.taskPushes.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			Store.TaskPush p = all.get(i);
			Store.Task t = store.tasks.get(p.taskId);
			if (p.pushUserId == friendId && t.userId == req.me.id) {
				long from = p.commentType == Store.COMMENT_NONE ? p.time : p.commentTime;
				rows.add(new JSONObject()
						.put("taskId", t.id)
						.put("id", p.id)
						.put("createTime", store.time(p.time))
						.put("expireTime", store.time(from + Store.RATING_CHANGE_MS))
						.put("pushContent", content(store, t))
						.put("commentType", p.commentType)
						.put("status", p.status(store.now())));
			}
		}
		return req.paged(rows);
	}

	/** The bad ratings the user userId (the one viewed) received; the counts are those of the rater. */
	private static JSONObject userBadEvaluateList(Req req) throws JSONException {
		Store store = req.store;
		Store.User u = req.user("userId");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<Store.TaskPush> all = new ArrayList<Store.TaskPush>(store.taskPushes.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			Store.TaskPush p = all.get(i);
			Store.Task t = store.tasks.get(p.taskId);
			if (p.pushUserId == u.id && p.commentType == Store.COMMENT_BAD) {
				rows.add(new JSONObject()
						.put("id", p.id)
						.put("taskId", t.id)
						.put("createTime", store.time(p.commentTime))
						.put("pushContent", content(store, t))
						.put("commentImageUrl", p.imageUrl)
						.put("commentUserId", t.userId)
						.put("badCommentCount", store.commentCount(t.userId, Store.COMMENT_BAD))
						.put("goodCommentCount", store.commentCount(t.userId, Store.COMMENT_GOOD)));
			}
		}
		return req.paged(rows);
	}

	private HelpPushHandlers() {
	}
}
