/*
 * Shows one conversation from the chat SDK and sends text messages into it. onCreate reads the
 * peer id and both avatars, connects the emoticon keyboard bar to the input field, and looks up
 * the conversation by peer id. refresh then re-reads every message and scrolls to the last one.
 * sendText adds each message to the conversation before sending, and refreshes again on the UI
 * thread when the send succeeds. MessageAdapter picks the sent or received row layout by comparing
 * each message's sender with the peer id.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.TextMessageBody;
import com.jalrito.push.R;
import com.jalrito.push.keyboard.MyXhsEmoticonsKeyBoardBar;
import com.jalrito.push.keyboard.utils.EmoticonsRexgexUtils;
import com.jalrito.push.keyboard.utils.EmoticonsUtils;
import com.jalrito.push.keyboard.view.EmoticonsEditText;
import com.jalrito.push.util.imgutil.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 和一个好友的单聊：会话里的消息，发文字 (可带表情)。
 * Extras: userId (对方的环信id), userName, userImg, chatType (1 单聊)。
 */
public class ChatActivity extends Activity {

	private String toChatUsername;
	private String myImg;
	private String friendImg;
	private EMConversation conversation;
	private List<EMMessage> messages = new ArrayList<EMMessage>();
	private ListView listView;
	private MessageAdapter adapter;
	private EmoticonsEditText mEditTextContent;
	private MyXhsEmoticonsKeyBoardBar kv_bar;
	private ImageLoader mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		SharedPreferences settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		// The own avatar comes from the "push" preferences that LoginActivity fills; it is an
		// empty string if it was never saved.
		myImg = settings.getString("userImg", "");
		toChatUsername = getIntent().getStringExtra("userId");
		friendImg = getIntent().getStringExtra("userImg");

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("userName"));

		listView = (ListView) findViewById(R.id.list);
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);

		mEditTextContent = (EmoticonsEditText) findViewById(R.id.et_sendmessage);
		kv_bar = (MyXhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
		kv_bar.setEditText(mEditTextContent);
		kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));

		Button btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = mEditTextContent.getText().toString();
				// Only empty input is skipped; the text is sent as typed, spaces included.
				if (s.length() > 0) {
					sendText(s);
				}
			}
		});

		// The conversation is looked up by peer id as a one-to-one chat. It must be set before
		// refresh, which reads from it.
		conversation = EMChatManager.getInstance().getConversationByType(toChatUsername,
				EMConversation.EMConversationType.Chat);
		refresh();
	}

	/**
	 * 发文字消息：存进会话，清空输入框
	 */
	private void sendText(String content) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(ChatType.Chat);
		message.addBody(new TextMessageBody(content));
		message.setReceipt(toChatUsername);
		// Adding the message to the conversation before sending lets refresh show it at once,
		// before the server answers.
		conversation.addMessage(message);
		mEditTextContent.setText("");
		refresh();
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				// The SDK callback may arrive off the main thread, so the list is refreshed on the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void onError(int code, String message) {
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	/**
	 * 重新读会话里的消息，滚到最后一条
	 */
	private void refresh() {
		// Replaces the list with the conversation's current messages. The adapter reads this
		// field, so the notify call must come after the swap.
		messages = conversation.getAllMessages();
		adapter.notifyDataSetChanged();
		if (messages.size() > 0) {
			// Scrolls to the newest message. This is skipped on an empty list, where the index
			// would be -1.
			listView.setSelection(messages.size() - 1);
		}
	}

	private class MessageAdapter extends BaseAdapter {
		private static final int TYPE_SENT = 0;
		private static final int TYPE_RECEIVED = 1;
		private final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/** 对方发来的消息from是对方的id，其余是自己发的 */
		@Override
		public int getItemViewType(int position) {
			// A message whose sender equals the peer id counts as received; any other message,
			// including one sent from this device, counts as sent.
			return toChatUsername.equals(getItem(position).getFrom()) ? TYPE_RECEIVED : TYPE_SENT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean sent = getItemViewType(position) == TYPE_SENT;
			// A recycled view is reused as it is; because getItemViewType separates the two types,
			// a sent row is never reused for a received message.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(
						sent ? R.layout.row_sent_message : R.layout.row_received_message, parent, false);
			}
			EMMessage message = getItem(position);
			// 第一条和与上一条相隔一分钟以上的消息显示时间
			TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			// Example: messages at 10:00:00 and 10:00:45 show only the first time stamp. At
			// 10:00:00 and 10:01:30 both show one, since the 90000 ms gap exceeds 60000.
			if (position == 0 || message.getMsgTime() - getItem(position - 1).getMsgTime() > 60 * 1000) {
				timestamp.setText(format.format(new Date(message.getMsgTime())));
				timestamp.setVisibility(View.VISIBLE);
			} else {
				timestamp.setVisibility(View.GONE);
			}
			ImageView iv_userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			mImageLoader.loadImage(sent ? myImg : friendImg, iv_userhead, true);
			TextView tv_chatcontent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			// A message with a non-text body shows an empty bubble.
			String content = message.getBody() instanceof TextMessageBody
					? ((TextMessageBody) message.getBody()).getMessage() : "";
			tv_chatcontent.setText(content);
			SpannableStringBuilder style = new SpannableStringBuilder(content);
			// Builds emoticon spans into style; the plain text set above is then replaced by the
			// styled text.
			EmoticonsRexgexUtils.setTextFace(ChatActivity.this, tv_chatcontent, content, style, -2, -2);
			tv_chatcontent.setText(style);
			return convertView;
		}
	}
}
