/*
 * Stand-in for the app's backend, which is not in this repository: sign-in, registration, passwords,
 * the user's own profile, other users' cards, and the image uploads.
 *
 * Sign-in (the login screen's call):
 *   POST weixinLogin {"code": "<WeChat account>:<nonce>"}  (the WeChat stand-in's code; each code works once)
 * answers {status, message, isNew, userId (String), token, userCode, userName, userImg, hasFinishProfile,
 * hasPassword}. A WeChat account not seen before creates a user (isNew = true) who then registers
 * (getReg) or sets a password (passwordSet). Each sign-in issues a fresh token.
 */
package com.jalrito.push.server;

import com.jalrito.push.server.PushServer.Auth;
import com.jalrito.push.server.PushServer.Fail;
import com.jalrito.push.server.PushServer.Part;
import com.jalrito.push.server.PushServer.Req;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the user-facing request handlers on a PushServer and implements them against the Store
 * that each request carries. A WeChat sign-in finds or creates the user from the account part of a
 * one-time code and issues a fresh token. The token routes then register an account, set or change
 * the password, read or update the caller's profile, show other users' cards and take image
 * uploads. Each handler reads the caller from req.me, rejects a request by throwing Fail with a
 * code from Codes, and answers with Req.ok() plus its fields.
 */
final class UserHandlers {

	static void register(PushServer s) {
		s.route("weixinLogin", Auth.PUBLIC, UserHandlers::weixinLogin);
		s.route("getReg", Auth.TOKEN, UserHandlers::register);
		s.route("passwordSet", Auth.TOKEN, UserHandlers::setPassword);
		// passwordSet and getSetPassword share one handler, so both behave the same.
		s.route("getSetPassword", Auth.TOKEN, UserHandlers::setPassword);
		s.route("getResetPassword", Auth.TOKEN, UserHandlers::resetPassword);
		s.route("getUserInfo", Auth.TOKEN, UserHandlers::userInfo);
		s.route("updateUserInfo", Auth.TOKEN, UserHandlers::updateUserInfo);
		s.route("getSimpleUserInfo", Auth.TOKEN, UserHandlers::simpleUserInfo);
		s.route("getFriendInfo", Auth.TOKEN_ANY_USER, UserHandlers::friendInfo); // UserBadEvaluateList sends the viewed user as userId
		s.route("userStatistic", Auth.TOKEN, UserHandlers::userStatistic);
		s.route("image/uploadUserImage", Auth.BODY_USER, req -> {
			req.me.imageUrl = req.imgUrl(store(req, anyFile(req)));
			return Req.ok().put("imageUrl", req.me.imageUrl);
		});
		s.route("image/uploadWeixinImage", Auth.BODY_USER, req -> {
			String id = store(req, anyFile(req));
			// The QR image id is stored under the user's id as a string key, which is how
			// Store.weixinImage looks it up. The served URL names the user rather than the image,
			// so a later upload changes what that same URL returns.
			req.store.weixinImages.put(String.valueOf(req.me.id), id);
			req.me.weixinImageUrl = req.baseUrl + "image/weixin/" + req.me.id;
			return Req.ok().put("imageUrl", req.me.weixinImageUrl);
		});
	}

	// ---- sign-in

	private static JSONObject weixinLogin(Req req) throws JSONException {
		String code = req.str("code");
		int colon = code.indexOf(':');
		// colon <= 0 rejects a code with no colon (-1) as well as one with an empty account (0).
		// For example, "alice:1" signs in as "alice", but sending "alice:1" again fails because it
		// is already in usedWxCodes.
		if (colon <= 0 || req.store.usedWxCodes.contains(code)) {
			throw new Fail(Codes.BAD_WX_CODE, "微信登录失败");
		}
		// The code is recorded before the user lookup, so it is spent even when this call creates
		// the user.
		req.store.usedWxCodes.add(code);
		String wxAccount = code.substring(0, colon);
		Store.User u = req.store.userByWx(wxAccount);
		boolean isNew = u == null;
		if (isNew) {
			// newUser gives the user START_POINTS and a code equal to his numeric id. The WeChat
			// account serves as his name until he changes it.
			u = req.store.newUser();
			u.wxAccount = wxAccount;
			u.name = wxAccount;
		}
		return signedIn(req, u, isNew);
	}

	private static JSONObject signedIn(Req req, Store.User u, boolean isNew) throws JSONException {
		// signIn replaces the token, so userByToken stops matching the token from any earlier
		// sign-in.
		String token = req.store.signIn(u);
		return Req.ok()
				.put("isNew", isNew)
				.put("userId", String.valueOf(u.id))
				.put("token", token)
				.put("userCode", u.code)
				.put("userName", u.name)
				.put("userImg", u.imageUrl)
				.put("hasFinishProfile", u.hasFinishProfile())
				.put("hasPassword", u.password != null);
	}

	/** getReg: the account becomes the user's code (RegActivity keeps it as userCode). */
	private static JSONObject register(Req req) throws JSONException {
		Store.User u = req.me;
		String account = req.str("account");
		Store.User other = req.store.userByAccount(account);
		Store.User sameCode = req.store.userByCode(account);
		// Both lookups are needed because register makes the account the user's code as well. The
		// caller himself is excluded, so registering again with his own account passes.
		if ((other != null && other != u) || (sameCode != null && sameCode != u)) {
			throw new Fail(Codes.ACCOUNT_TAKEN, "账号已被使用");
		}
		String friendCode = req.optStr("friendUserCode");
		Store.User inviter = null;
		if (!friendCode.isEmpty()) {
			inviter = req.store.userByCode(friendCode);
			if (inviter == null || inviter == u) {
				throw new Fail(Codes.NO_FRIEND_CODE, "推荐人微宇宙号不存在");
			}
		}
		u.account = account;
		u.code = account;
		u.password = req.str("password");
		if (!req.optStr("name").isEmpty()) {
			u.name = req.optStr("name");
		}
		// The invite reward and friendship are granted only on the first registration. A later
		// getReg still checks the friend code but grants nothing.
		if (inviter != null && !u.registered) {
			req.store.addPoints(inviter, "INVITE_FRIEND", Store.INVITE_POINTS, u.id, 0);
			req.store.befriend(inviter.id, u.id);
		}
		u.registered = true;
		return Req.ok();
	}

	/** passwordSet / getSetPassword: the user's code becomes his account. */
	private static JSONObject setPassword(Req req) throws JSONException {
		Store.User u = req.me;
		u.password = req.str("password");
		if (u.account == null) {
			// An existing account is kept. Otherwise the code becomes the account, so new user
			// 100001 gets account "100001".
			u.account = u.code;
		}
		u.registered = true;
		return Req.ok();
	}

	private static JSONObject resetPassword(Req req) throws JSONException {
		Store.User u = req.me;
		// The comparison ignores case, so the same hex digest matches in either case. A user who
		// has no password always fails here.
		if (u.password == null || !u.password.equalsIgnoreCase(req.str("oldPassword"))) {
			throw new Fail(Codes.WRONG_OLD_PASSWORD, "原密码错误");
		}
		u.password = req.str("password");
		return Req.ok();
	}

	// ---- profile

	private static JSONObject userInfo(Req req) throws JSONException {
		Store.User u = req.me;
		return Req.ok()
				.put("gender", u.gender)
				.put("name", u.name)
				.put("imageUrl", u.imageUrl)
				.put("mobile", u.mobile)
				.put("country", u.country)
				.put("province", u.province)
				.put("city", u.city)
				.put("code", u.code)
				.put("signature", u.signature)
				.put("weixinNbr", u.weixinNbr)
				.put("weixinImageUrl", u.weixinImageUrl)
				.put("age", u.age)
				.put("hasFinishProfile", u.hasFinishProfile());
	}

	private static JSONObject updateUserInfo(Req req) throws JSONException {
		Store.User u = req.me;
		u.name = req.optStr("name");
		u.weixinNbr = req.optStr("weixinNbr");
		// The current gender is the default, so leaving gender out keeps it. The text fields above
		// and below take whatever optStr returns instead.
		u.gender = req.body.optInt("gender", u.gender);
		u.country = req.optStr("country");
		u.province = req.optStr("province");
		u.city = req.optStr("city");
		u.signature = req.optStr("signature");
		u.age = req.optStr("age");
		// Only rows where the caller is the friend and still active get a new time. These are his
		// friends' views of him.
		for (Store.Friend f : req.store.friends) {
			if (f.friend == u.id && f.status == Store.FRIEND) {
				f.time = req.store.now(); // friends' getFriendIncrement hands out the new card
			}
		}
		return Req.ok();
	}

	/** name is the caller's remark for that user when he set one. */
	private static JSONObject simpleUserInfo(Req req) throws JSONException {
		Store.User f = req.user("friendId");
		return Req.ok()
				.put("name", shownName(req.store, req.me.id, f))
				.put("imageUrl", f.imageUrl)
				.put("code", f.code);
	}

	private static JSONObject friendInfo(Req req) throws JSONException {
		Store.User f = req.user("friendId");
		Store.Friend rel = req.store.friend(req.me.id, f.id);
		String yoData = "";
		long yoTime = 0;
		// The strict > means an item that was never cried out (yoTime 0) never wins. yoData
		// therefore stays "" unless the user has a non-deleted item that was cried out.
		for (Store.Item it : req.store.items.values()) {
			if (it.userId == f.id && !it.deleted && it.yoTime > yoTime) {
				yoTime = it.yoTime;
				yoData = it.content;
			}
		}
		JSONObject info = new JSONObject()
				.put("gender", f.gender)
				.put("name", f.name)
				.put("imageUrl", f.imageUrl)
				.put("mobile", f.mobile)
				.put("country", f.country)
				.put("province", f.province)
				.put("city", f.city)
				.put("code", f.code)
				.put("signature", f.signature)
				.put("weixinNbr", f.weixinNbr)
				.put("weixinImageUrl", f.weixinImageUrl)
				.put("nickName", rel == null ? "" : rel.remark)
				.put("yoData", yoData);
		return Req.ok().put("friendInfo", info);
	}

	private static JSONObject userStatistic(Req req) throws JSONException {
		return Req.ok()
				.put("friendTotal", req.store.friendIds(req.me.id).size())
				.put("pointTotal", req.me.points);
	}

	static String shownName(Store store, long viewer, Store.User u) {
		Store.Friend rel = store.friend(viewer, u.id);
		// The remark replaces the name only while the friendship is active and the remark is
		// non-empty.
		return rel != null && rel.status == Store.FRIEND && !rel.remark.isEmpty() ? rel.remark : u.name;
	}

	// ---- files

	static Part anyFile(Req req) {
		if (req.files.isEmpty()) {
			throw new Fail(Codes.BAD_REQUEST, "没有文件");
		}
		// The first value in the files map's iteration order is taken, whatever its field name.
		return req.files.values().iterator().next();
	}

	static String store(Req req, Part file) {
		// The image id comes from the Store's shared newId counter, so it never repeats an item,
		// handle or point id.
		return req.store.putImage(file.bytes);
	}

	private UserHandlers() {
	}
}
