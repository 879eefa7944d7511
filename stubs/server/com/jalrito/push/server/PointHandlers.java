/*
 * Stand-in for the app's backend, which is not in this repository: points. Every change of a balance writes a
 * line of the user's history (Store.Point, typed as the app's pointType strings); these calls read it back.
 */
package com.jalrito.push.server;

import com.jalrito.push.server.PushServer.Auth;
import com.jalrito.push.server.PushServer.Fail;
import com.jalrito.push.server.PushServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PointHandlers {

	/** pointType, pointName, fixed points per time (null = the amount varies). */
	private static final Object[][] TYPES = {
			{ "START", "注册赠送", null },
			{ "INVITE_FRIEND", "邀请好友", Store.INVITE_POINTS },
			{ "PUBLISH_BE_PUSHED", "被好友互推", Store.BE_PUSHED_POINTS },
			{ "PUSH_FRIEND_PUBLISH", "互推好友", Store.PUSH_POINTS },
			{ "TASK", "推忙人", null },
			{ "TASK_PUBLISH", "发布忙人", null },
			{ "TASK_REVOKE", "撤销忙人", null },
			{ "GIVE_POINT", "转赠积分", null },
			{ "GET_POINT", "获赠积分", null },
			{ "BAD_COMMENT", "差评", null },
			{ "BAD_TO_GOOD_COMMENT", "改好评", null },
			{ "YO_PUBLISH", "吆喝", -Store.YO_POINT_NEED } };

	static void register(PushServer s) {
		s.route("getUserPoint", Auth.TOKEN, PointHandlers::userPoint);
		s.route("getInviteFriend", Auth.TOKEN, req -> {
			List<Long> ids = new ArrayList<Long>();
			for (Store.Point p : req.store.points(req.me.id, "INVITE_FRIEND")) {
				ids.add(p.friendId);
			}
			return Req.ok().put("count", ids.size()).put("list", new JSONArray(Store.page(ids, req.page(), req.size())));
		});
		s.route("getPushedFriend", Auth.TOKEN, req -> perFriend(req, "PUSH_FRIEND_PUBLISH"));
		s.route("getBePushed", Auth.TOKEN, req -> perFriend(req, "PUBLISH_BE_PUSHED"));
		s.route("getSendPoint", Auth.TOKEN, PointHandlers::sendPoint);
		s.route("getMyRecvPoint", Auth.TOKEN, req -> transfers(req, "GET_POINT"));
		s.route("getMySendPoint", Auth.TOKEN, req -> transfers(req, "GIVE_POINT"));
		s.route("getSendPointHistory", Auth.TOKEN, req -> transfers(req, "GIVE_POINT"));
		s.route("getTaskPublishPointChanges", Auth.BODY_USER, req -> taskLines(req, "TASK_PUBLISH"));
		s.route("getTaskPushPointChanges", Auth.BODY_USER, req -> taskLines(req, "TASK"));
		s.route("getTaskRevokePointChanges", Auth.BODY_USER, req -> taskLines(req, "TASK_REVOKE"));
		s.route("getBadEvaluatePointList", Auth.TOKEN, req -> ratingLines(req, "BAD_COMMENT"));
		s.route("getBadToGoodEvaluatePointList", Auth.TOKEN, req -> ratingLines(req, "BAD_TO_GOOD_COMMENT"));
	}

	/** Balance, today's change and one entry per point type the user has lines of. */
	private static JSONObject userPoint(Req req) throws JSONException {
		List<Store.Point> mine = req.store.points(req.me.id, null);
		long today = 0;
		for (Store.Point p : mine) {
			if (req.store.today(p.time)) {
				today += p.change;
			}
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Object[] type : TYPES) {
			long total = 0;
			long count = 0;
			long last = 0;
			for (Store.Point p : mine) {
				if (p.type.equals(type[0])) {
					if (count == 0) {
						last = p.change;
					}
					total += p.change;
					count++;
				}
			}
			if (count > 0) {
				rows.add(new JSONObject()
						.put("pointType", type[0])
						.put("pointName", type[1])
						.put("pointSingle", type[2] == null ? last : (Long) type[2])
						.put("pointTotal", total)
						.put("pointCount", count)
						.put("pointVariable", type[2] == null ? 1 : 0));
			}
		}
		// not paged: PushPointActivity asks for the whole summary (no page or size in the body)
		return Req.ok().put("count", rows.size()).put("list", new JSONArray(rows))
				.put("pointTotal", req.me.points).put("pointChange", today);
	}

	/** {friendId, pushCount} per friend, most pushes first. */
	private static JSONObject perFriend(Req req, String type) throws JSONException {
		Map<Long, Long> counts = new LinkedHashMap<Long, Long>();
		for (Store.Point p : req.store.points(req.me.id, type)) {
			Long n = counts.get(p.friendId);
			counts.put(p.friendId, n == null ? 1 : n + 1);
		}
		List<Map.Entry<Long, Long>> entries = new ArrayList<Map.Entry<Long, Long>>(counts.entrySet());
		entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<Long, Long> e : entries) {
			rows.add(new JSONObject().put("friendId", e.getKey()).put("pushCount", e.getValue()));
		}
		return req.paged(rows);
	}

	private static JSONObject sendPoint(Req req) throws JSONException {
		Store.User to = req.user("friendId");
		long amount = req.lng("pointChange");
		if (to == req.me) {
			throw new Fail(Codes.SELF_FRIEND, "不能转赠给自己");
		}
		if (amount <= 0) {
			throw new Fail(Codes.BAD_AMOUNT, "积分必须大于0");
		}
		long cost = sendCost(amount);
		if (req.me.points < cost) {
			throw new Fail(Codes.NOT_ENOUGH_POINTS, "积分不足");
		}
		req.store.addPoints(req.me, "GIVE_POINT", -cost, to.id, 0);
		req.store.addPoints(to, "GET_POINT", amount, req.me.id, 0);
		return Req.ok().put("pointChange", amount);
	}

	/**
	 * What sending amount points costs the sender: the amount plus 20 %, rounded up, computed as the app's
	 * PointSendFriendActivity computes it before it lets the user confirm. The friend gets the amount.
	 */
	static long sendCost(long amount) {
		return (long) Math.ceil(amount * 1.2);
	}

	/**
	 * Points sent (negative: what the sender paid) or received: {friendId, pointChange, createTime, pointTotal
	 * (balance after)}.
	 */
	private static JSONObject transfers(Req req, String type) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Point p : req.store.points(req.me.id, type)) {
			rows.add(new JSONObject()
					.put("friendId", p.friendId)
					.put("pointChange", p.change)
					.put("createTime", req.store.time(p.time))
					.put("pointTotal", p.total));
		}
		return req.paged(rows);
	}

	/** Lines about a task: {id (task id), createTime, pushContent, pointChange, pushDataImgId}. */
	private static JSONObject taskLines(Req req, String type) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Point p : req.store.points(req.me.id, type)) {
			Store.Task t = req.store.tasks.get(p.refId);
			rows.add(new JSONObject()
					.put("id", p.refId)
					.put("createTime", req.store.time(p.time))
					.put("pushContent", t == null ? "" : HelpPushHandlers.content(req.store, t))
					.put("pointChange", p.change)
					.put("pushDataImgId", t == null ? 0 : HelpPushHandlers.imgId(req.store, t)));
		}
		return req.paged(rows);
	}

	/** Lines about a rating: {id (the rated push), taskId, createTime, pushContent, pointChange, commentUserId}. */
	private static JSONObject ratingLines(Req req, String type) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Point p : req.store.points(req.me.id, type)) {
			Store.TaskPush push = req.store.taskPushes.get(p.refId);
			Store.Task t = push == null ? null : req.store.tasks.get(push.taskId);
			rows.add(new JSONObject()
					.put("id", p.refId)
					.put("taskId", t == null ? 0 : t.id)
					.put("createTime", req.store.time(p.time))
					.put("pushContent", t == null ? "" : HelpPushHandlers.content(req.store, t))
					.put("pointChange", p.change)
					.put("commentUserId", p.friendId));
		}
		return req.paged(rows);
	}

	private PointHandlers() {
	}
}
