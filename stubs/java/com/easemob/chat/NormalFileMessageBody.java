// Stand-in for the EaseMob IM SDK 2.x class com.easemob.chat.NormalFileMessageBody: the body of a
// plain file message.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 普通文件消息体
 */
public class NormalFileMessageBody extends FileMessageBody {

	public static final Parcelable.Creator<NormalFileMessageBody> CREATOR = new Parcelable.Creator<NormalFileMessageBody>() {
		@Override
		public NormalFileMessageBody createFromParcel(Parcel in) {
			return new NormalFileMessageBody(in);
		}

		@Override
		public NormalFileMessageBody[] newArray(int size) {
			return new NormalFileMessageBody[size];
		}
	};

	public NormalFileMessageBody(File file) {
		fileName = file.getName();
		localUrl = file.getAbsolutePath();
	}

	private NormalFileMessageBody(Parcel in) {
		super(in);
	}
}
