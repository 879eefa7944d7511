/*
 * Stand-in for the app's backend, which is not in this repository: feedback and reports (举报).
 * Replies to feedback are not made through the app; tests set Store.Feedback.replyContent/replyTime.
 */
package com.jalrito.push.server;

import com.jalrito.push.server.PushServer.Auth;
import com.jalrito.push.server.PushServer.Fail;
import com.jalrito.push.server.PushServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MiscHandlers {

	static void register(PushServer s) {
		s.route("feedback", Auth.TOKEN, req -> {
			Store.Feedback f = new Store.Feedback();
			f.id = req.store.newId();
			f.userId = req.me.id;
			f.content = nonEmpty(req, "content");
			f.createTime = req.store.now();
			req.store.feedbacks.add(f);
			return Req.ok();
		});
		s.route("getFeedbackHistory", Auth.TOKEN, MiscHandlers::feedbackHistory);
		s.route("reportUser", Auth.TOKEN, req -> {
			Store.Report r = report(req);
			r.friendId = req.user("friendId").id;
			return Req.ok();
		});
		s.route("report", Auth.TOKEN, req -> {
			Store.Report r = report(req);
			Store.Item it = req.store.item(req.lng("pushDataId"));
			if (it == null) {
				throw new Fail(Codes.NOT_FOUND, "推送信息不存在");
			}
			r.pushDataId = it.id;
			r.friendId = it.userId;
			r.handleCode = req.integer("handleCode");
			return Req.ok();
		});
	}

	private static String nonEmpty(Req req, String key) {
		String s = req.str(key);
		if (s.isEmpty()) {
			throw new Fail(Codes.BAD_REQUEST, "内容不能为空");
		}
		return s;
	}

	private static Store.Report report(Req req) {
		Store.Report r = new Store.Report();
		r.id = req.store.newId();
		r.userId = req.me.id;
		r.content = req.optStr("content");
		r.time = req.store.now();
		req.store.reports.add(r);
		return r;
	}

	/** The caller's feedback, newest first; replyTime null and no replyContent while there is no reply. */
	private static JSONObject feedbackHistory(Req req) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = req.store.feedbacks.size() - 1; i >= 0; i--) {
			Store.Feedback f = req.store.feedbacks.get(i);
			if (f.userId == req.me.id) {
				list.put(new JSONObject()
						.put("content", f.content)
						.put("id", f.id)
						.put("userId", f.userId)
						.put("replyTime", f.replyTime == 0 ? JSONObject.NULL : req.store.time(f.replyTime))
						.put("createTime", req.store.time(f.createTime))
						.put("replyContent", f.replyContent));
			}
		}
		return Req.ok().put("count", list.length()).put("list", list);
	}

	private MiscHandlers() {
	}
}
