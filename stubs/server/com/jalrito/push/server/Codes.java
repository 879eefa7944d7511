/*
 * Stand-in for the app's backend, which is not in this repository: the status codes it answers.
 * 200 is the only success; the app passes any other value to PushTools.showErrorMsg.
 */
package com.jalrito.push.server;

public final class Codes {

	public static final int OK = 200;

	/** The body is not JSON or lacks a field the call needs. */
	public static final int BAD_REQUEST = -1000;
	/** The token in the query is unknown, or belongs to another user than the body's userId. */
	public static final int BAD_TOKEN = -1001;
	/** No user with that id (or code). */
	public static final int NO_USER = -1002;
	/** Registration: the account is taken by another user. */
	public static final int ACCOUNT_TAKEN = -1004;
	/** Password change: the old password does not match. */
	public static final int WRONG_OLD_PASSWORD = -1005;
	/** WeChat sign-in: the code is malformed or was used already. */
	public static final int BAD_WX_CODE = -1006;
	/** Registration: no user has the friend code given. */
	public static final int NO_FRIEND_CODE = -1007;
	/** The push item, task, rating or feedback named does not exist or is not the caller's. */
	public static final int NOT_FOUND = -1008;

	/** Friend request to oneself. */
	public static final int SELF_FRIEND = -2001;
	/** Friend request to a user who is already a friend. */
	public static final int ALREADY_FRIEND = -2002;
	/** Operation needs a friendship that does not exist. */
	public static final int NOT_FRIEND = -2003;
	/** Not enough points (cry-out, help-push task, points sent). */
	public static final int NOT_ENOUGH_POINTS = -2004;
	/** The item was pushed or ignored already, or the task is full. */
	public static final int ALREADY_HANDLED = -2005;
	/** The push item is not published (or already published / cried out today). */
	public static final int WRONG_STATE = -2006;
	/** The rating was made already. */
	public static final int ALREADY_RATED = -2007;
	/** An amount (points, count) is zero or negative. */
	public static final int BAD_AMOUNT = -2008;
	/** The rating has expired or was changed before: it cannot be changed. */
	public static final int RATING_EXPIRED = -2011;

	private Codes() {
	}
}
