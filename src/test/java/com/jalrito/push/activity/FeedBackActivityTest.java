/*
 * Tests the feedback screen: it loads the user's past feedback with replies, refuses blank input,
 * sends trimmed text, and finishes. It is then opened again to check that the new entry heads the
 * history with no reply.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.activity.ScreenTestSupport.row;
import static com.jalrito.push.activity.ScreenTestSupport.rows;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.toast;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.StandInServer.Session;
import com.jalrito.push.server.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	@Test
	public void sendsFeedbackAndShowsTheHistoryWithAnswers() {
		Session me = StandInServer.signIn("me2fb");
		Store store = StandInServer.store();
		// Seeds one answered feedback directly into the Store under its lock, so the history has a
		// reply to show.
		synchronized (store) {
			Store.Feedback f = new Store.Feedback();
			f.id = store.newId();
			f.userId = me.id();
			f.content = "能加夜间模式吗";
			f.createTime = store.now();
			f.replyContent = "下个版本就有";
			f.replyTime = store.now();
			store.feedbacks.add(f);
		}

		FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.feedback_chat_list);
		waitUntil(() -> rows(list).getCount() == 1);
		assertEquals("能加夜间模式吗", text(row(list, 0), R.id.feed_back_send_content));
		assertEquals("下个版本就有", text(row(list, 0), R.id.feed_back_receive_content));

		EditText input = screen.findViewById(R.id.feed_back);
		// Whitespace-only input counts as empty; the toast appears at once, without waiting on the
		// server.
		input.setText("   ");
		screen.findViewById(R.id.send).performClick();
		assertEquals("请输入意见信息", toast());

		// Surrounding spaces are trimmed before sending, as the history row below shows.
		input.setText(" 希望可以批量推送 ");
		screen.findViewById(R.id.send).performClick();
		waitForToast("上传意见信息成功");
		assertTrue(screen.isFinishing());

		FeedBackActivity again = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		ListView history = again.findViewById(R.id.feedback_chat_list);
		// The history holds the new entry plus the seeded one, newest first. The new entry has no
		// reply, so its reply layout is GONE.
		waitUntil(() -> rows(history).getCount() == 2);
		assertEquals("希望可以批量推送", text(row(history, 0), R.id.feed_back_send_content));
		assertEquals(View.GONE, row(history, 0).findViewById(R.id.feedback_receive_layout).getVisibility());
		assertEquals("下个版本就有", text(row(history, 1), R.id.feed_back_receive_content));
	}
}
