/*
 * Covers the chat screen, clearing conversations and the file-message viewer. Chats are built from
 * intents that carry userId, userName, userImg and chatType 1, or are reached from a friend's
 * profile through next. rows rebuilds every list row through the adapter and returns its text with
 * spans intact, so message order and emoticon images can be checked. Messages sent stay in
 * EMChatManager's conversation, so a chat rebuilt from the same intent shows them until they are
 * cleared. Tests that need the server sign in over the local user that signedIn writes.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.activity.ScreenTestSupport.next;
import static com.jalrito.push.activity.ScreenTestSupport.signIn;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.NormalFileMessageBody;
import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.StandInServer.Session;
import com.jalrito.push.keyboard.view.EmoticonsEditText;
import com.jalrito.push.view.DialogDeleteChat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	/**
	 * Runs before every test. It writes local user 1001 with an empty image, so chats opened
	 * without signing in still have a sender.
	 */
	@Before
	public void signedIn() {
		RuntimeEnvironment.getApplication().getSharedPreferences("push", 0).edit()
				.putString("userId", "1001").putString("userName", "我").putString("userImg", "").commit();
	}

	/** A friend's profile, as the friend list opens it, once the server's answer shows. */
	private static FriendInfoActivity profile(Session friend) {
		// friendStatus 1 opens the profile as a friend's. waitUntil is needed because the name
		// only shows once the server's answer arrives.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendInfoActivity.class)
				.putExtra("userId", friend.userId).putExtra("friendStatus", 1);
		FriendInfoActivity screen = Robolectric.buildActivity(FriendInfoActivity.class, intent).setup().get();
		waitUntil(() -> friend.userName.equals(text(screen, R.id.friend_name)));
		return screen;
	}

	/** The extras FriendInfoActivity opens the chat with. */
	static ActivityController<ChatActivity> openChat(String friendId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("userId", friendId).putExtra("userName", "小红").putExtra("userImg", "")
				.putExtra("chatType", 1);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	/**
	 * Idles the main looper first, so messages just sent reach the adapter. getView with a null
	 * convertView inflates a fresh row for each position.
	 */
	static List<CharSequence> rows(ChatActivity chat) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = chat.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<CharSequence> texts = new ArrayList<CharSequence>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_chatcontent)).getText());
		}
		return texts;
	}

	/**
	 * Only fills the input; the caller taps send. The cursor goes to the end so an emoticon picked
	 * next is appended after the text.
	 */
	private static void send(ChatActivity chat, String text) {
		EmoticonsEditText input = chat.findViewById(R.id.et_sendmessage);
		input.setText(text);
		input.setSelection(input.length());
	}

	/**
	 * Two server users become friends, and the chat is opened from the profile's send button as a
	 * user would.
	 */
	@Test
	public void chatFromAFriendsProfileKeepsTwoTexts() {
		Session me = signIn("chat-me");
		Session red = StandInServer.signInOnServer("chat-red");
		StandInServer.befriend(me, red);
		FriendInfoActivity profile = profile(red);
		profile.findViewById(R.id.send_msg).performClick();
		ChatActivity chat = next(profile, ChatActivity.class);
		assertEquals(red.userId, chat.getIntent().getStringExtra("userId"));
		assertEquals(1, chat.getIntent().getIntExtra("chatType", 0));
		assertEquals(red.userName, text(chat, R.id.name));
		send(chat, "你好");
		chat.findViewById(R.id.btn_send).performClick();
		send(chat, "谢谢");
		// The face button shows the emoticon grid. Item 0 inserts its code at the cursor, giving
		// "谢谢[):]".
		chat.findViewById(R.id.btn_face).performClick();
		((GridView) chat.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		EmoticonsEditText input = chat.findViewById(R.id.et_sendmessage);
		assertEquals("谢谢[):]", input.getText().toString());
		chat.findViewById(R.id.btn_send).performClick();
		// A successful send clears the input.
		assertEquals("", input.getText().toString());

		List<CharSequence> shown = rows(chat);
		// Rows come back in the order they were sent.
		assertEquals(Arrays.asList("你好", "谢谢[):]"), Arrays.asList(shown.get(0).toString(), shown.get(1).toString()));
		// the emoticon code shows as its icon
		assertEquals(1, ((Spanned) shown.get(1)).getSpans(0, shown.get(1).length(), ImageSpan.class).length);

		// A chat rebuilt from the same intent reloads both messages from the stored conversation.
		chat.finish();
		List<CharSequence> reopened = rows(Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get());
		assertEquals(2, reopened.size());
		assertEquals("你好", reopened.get(0).toString());
		assertEquals("谢谢[):]", reopened.get(1).toString());
	}

	/**
	 * User 2002 exists only in the local chat store, so the first part needs no server.
	 */
	@Test
	public void deleteOneConversationAndClearOneFromTheProfile() {
		ChatActivity chat = openChat("2002").get();
		send(chat, "在吗");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals(1, rows(chat).size());

		// The delete dialog is built directly for friend 2002. Its clear button empties that
		// conversation and dismisses the dialog.
		DialogDeleteChat dialog = new DialogDeleteChat(chat);
		dialog.setFriendId("2002");
		dialog.show();
		dialog.findViewById(R.id.clear_msg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(0, EMChatManager.getInstance().getConversation("2002").getMsgCount());
		// A new chat with the same id shows no rows, so the clear reached the stored conversation
		// and not only the open list.
		assertEquals(0, rows(openChat("2002").get()).size());

		// FriendInfoActivity clears the conversation when deleting the friend goes through
		Session me = signIn("chat-clear-me");
		Session tom = StandInServer.signInOnServer("chat-clear-tom");
		StandInServer.befriend(me, tom);
		FriendInfoActivity profile = profile(tom);
		profile.findViewById(R.id.send_msg).performClick();
		ChatActivity chatTom = next(profile, ChatActivity.class);
		send(chatTom, "再见");
		chatTom.findViewById(R.id.btn_send).performClick();
		assertEquals(1, rows(chatTom).size());
		// Deleting goes through the more menu's popup and then the confirm dialog. The success
		// toast comes only after the server answers, and only then is the chat with that friend
		// empty.
		profile.findViewById(R.id.more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delFriend).performClick();
		waitForToast("删除好友成功");
		assertEquals(0, rows(openChat(tom.userId).get()).size());
	}

	@Test
	public void showNormalFileDownloadsAndOpensTheFile() throws Exception {
		byte[] bytes = "聊天文件".getBytes(StandardCharsets.UTF_8);
		// putImage returns an id that the server serves under img/. That URL becomes the message's
		// remote address.
		String id = StandInServer.store().putImage(bytes);
		File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chat/notes.txt");
		// a received file message's body as it travels in the Intent: name, local path, remote url, secret
		Parcel parcel = Parcel.obtain();
		parcel.writeString("notes.txt");
		parcel.writeString(local.getAbsolutePath());
		parcel.writeString(StandInServer.baseUrl() + "img/" + id);
		parcel.writeString("s3cret");
		// Rewinds the parcel so createFromParcel reads from the start. The parcel is recycled only
		// after the body is built.
		parcel.setDataPosition(0);
		NormalFileMessageBody body = NormalFileMessageBody.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		ShowNormalFileActivity activity = Robolectric.buildActivity(ShowNormalFileActivity.class,
				new Intent().putExtra("msgbody", body)).setup().get();
		// Polls for up to ten seconds, idling the main looper each round, because the download
		// runs off the main thread and the screen finishes only once it is done.
		long end = System.currentTimeMillis() + 10000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		// The saved file must match the served bytes. The viewer then starts ACTION_VIEW on a file
		// URI for that same local path.
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(local), open.getData());
	}
}
