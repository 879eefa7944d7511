package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.post;

import com.jalrito.push.StandInServer;
import com.jalrito.push.StandInServer.Session;
import com.jalrito.push.server.Store;

/** What the help-push and rating tests share: help-push tasks and their pushes on the stand-in server. */
final class HelpPushFixture {

	/** Publishes a help-push task for the entry (as PublishHelpPushActivity does) and returns its id. */
	static long publishTask(Session who, long entry, long point, long total) {
		post("getPublishHelpPush", who, json("pushDataId", entry, "pointChange", point, "pushTotal", total));
		Store store = StandInServer.store();
		synchronized (store) {
			long id = 0;
			for (Store.Task t : store.tasks.values()) {
				if (t.userId == who.id()) {
					id = t.id;
				}
			}
			return id;
		}
	}

	/** The helper pushes the task from his feed (PushTaskActivity: handleCode 3). */
	static void pushTask(Session helper, long taskId) {
		post("handlePushDataDay", helper, json("pushDataId", taskId, "handleCode", 3));
	}

	/** The helper's push of the task (its id is the rating's evaluateId / pushTaskDetailId). */
	static Store.TaskPush pushOf(Session helper, long taskId) {
		Store store = StandInServer.store();
		synchronized (store) {
			for (Store.TaskPush p : store.taskPushes.values()) {
				if (p.taskId == taskId && p.pushUserId == helper.id()) {
					return p;
				}
			}
		}
		return null;
	}

	static Store.Task task(long taskId) {
		Store store = StandInServer.store();
		synchronized (store) {
			return store.tasks.get(taskId);
		}
	}

	private HelpPushFixture() {
	}
}
