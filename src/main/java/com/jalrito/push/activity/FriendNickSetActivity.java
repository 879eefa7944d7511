/*
 * Configures the shared edit-field screen for a friend's note name through its constructor
 * arguments alone.
 */
package com.jalrito.push.activity;

import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;

/**
 * 设置好友备注名：FriendInfoActivity收到NICKUPDATE_TYPE后上传，空名字清除备注
 */
public class FriendNickSetActivity extends EditFieldActivity {
	public FriendNickSetActivity() {
		// The key "friendNick" matches the extra listed for the NICKUPDATE_TYPE broadcast.
		super(R.layout.activity_friend_nick_set, R.id.nick_name, "friendNick", PushConst.PUSH_TYPE_CODE.NICKUPDATE_TYPE);
	}
}
