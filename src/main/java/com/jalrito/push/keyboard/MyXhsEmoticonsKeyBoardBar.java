/*
 * The constructor inflates the bar into itself and sets up two listeners. The face button toggles
 * the panel and reports the new state and height to the KeyBoardBarViewListener. A tap on a grid
 * cell inserts that emoticon's code at the cursor. setBuilder supplies the emoticon list that the
 * grid adapter, taps and del() all read, so the grid stays empty until it is called. Taps and
 * del() do nothing until setEditText has given them a field.
 */
package com.jalrito.push.keyboard;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrito.push.R;
import com.jalrito.push.keyboard.bean.EmoticonBean;
import com.jalrito.push.keyboard.utils.EmoticonsKeyboardBuilder;
import com.jalrito.push.keyboard.view.EmoticonsEditText;
import com.jalrito.push.keyboard.view.I.IEmoticonsKeyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情键盘条：一行工具按钮 (表情按钮和addFixedView加进来的按钮)，下面是表情面板。
 * 点表情把它的代码插进setEditText给的输入框的光标处。
 */
public class MyXhsEmoticonsKeyBoardBar extends LinearLayout implements IEmoticonsKeyboard {

	/** 表情面板收起 */
	public static final int KEYBOARD_STATE_NONE = 100;
	/** 表情面板打开 */
	public static final int KEYBOARD_STATE_FUNC = 101;

	private EmoticonsEditText mEditText;
	private LinearLayout ly_foot_func;
	private GridView gridview;
	private LinearLayout tool_left_layout;
	private LinearLayout tool_right_layout;
	/**
	 * Replaced by setBuilder; the grid adapter, taps and del all read this field at the time of
	 * use.
	 */
	private List<EmoticonBean> emoticons = new ArrayList<EmoticonBean>();
	private KeyBoardBarViewListener mKeyBoardBarViewListener;

	public MyXhsEmoticonsKeyBoardBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_mykeyboardbar, this);
		ly_foot_func = (LinearLayout) findViewById(R.id.ly_foot_func);
		gridview = (GridView) findViewById(R.id.gridview);
		tool_left_layout = (LinearLayout) findViewById(R.id.tool_left_layout);
		tool_right_layout = (LinearLayout) findViewById(R.id.tool_right_layout);
		findViewById(R.id.btn_face).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ly_foot_func.getVisibility() == View.VISIBLE) {
					ly_foot_func.setVisibility(View.GONE);
					changeState(KEYBOARD_STATE_NONE, 0);
				} else {
					ly_foot_func.setVisibility(View.VISIBLE);
					// The height comes from the panel's layout params, which are known before the
					// panel has been laid out.
					changeState(KEYBOARD_STATE_FUNC, ly_foot_func.getLayoutParams().height);
				}
			}
		});
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mEditText == null) {
					return;
				}
				Editable text = mEditText.getText();
				int start = mEditText.getSelectionStart();
				// No selection gives -1, and the emoticon then goes at the end of the text.
				if (start < 0) {
					start = text.length();
				}
				// A grid position equals the list index, because the adapter serves this same list
				// in order.
				text.insert(start, emoticons.get(position).getContent());
			}
		});
	}

	/**
	 * Every state report goes through here, so reports are dropped while no listener is set.
	 */
	private void changeState(int state, int height) {
		if (mKeyBoardBarViewListener != null) {
			mKeyBoardBarViewListener.OnKeyBoardStateChange(state, height);
		}
	}

	/**
	 * 表情插到这个输入框里；框里的文字一变也告诉监听者 (状态和高度不变)
	 */
	public void setEditText(EmoticonsEditText editText) {
		mEditText = editText;
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The state is read from the panel's visibility at that moment, so the report
				// matches what the face button last set.
				if (ly_foot_func.getVisibility() == View.VISIBLE) {
					changeState(KEYBOARD_STATE_FUNC, ly_foot_func.getLayoutParams().height);
				} else {
					changeState(KEYBOARD_STATE_NONE, 0);
				}
			}
		});
	}

	@Override
	public void setBuilder(EmoticonsKeyboardBuilder builder) {
		// A new adapter is set so the grid shows the new list.
		emoticons = builder.getEmoticonBeans();
		gridview.setAdapter(new EmoticonAdapter());
	}

	/**
	 * 把按钮加到工具行的右边 (isRight) 或左边
	 */
	public void addFixedView(View view, boolean isRight) {
		if (isRight) {
			tool_right_layout.addView(view);
		} else {
			tool_left_layout.addView(view);
		}
	}

	/**
	 * 删除输入框光标前的一个字或一个表情
	 */
	public void del() {
		if (mEditText == null) {
			return;
		}
		Editable text = mEditText.getText();
		int end = mEditText.getSelectionStart();
		if (end < 0) {
			end = text.length();
		}
		// With nothing before the cursor there is nothing to delete.
		if (end == 0) {
			return;
		}
		String before = text.subSequence(0, end).toString();
		// Emoticon codes are checked first, so one press removes a whole code rather than its last
		// bracket. Example: "hi[:D]" with the cursor at the end loses "[:D]" and leaves "hi". The
		// first matching code in list order wins.
		for (EmoticonBean bean : emoticons) {
			if (before.endsWith(bean.getContent())) {
				text.delete(end - bean.getContent().length(), end);
				return;
			}
		}
		// Otherwise one code point is removed, two chars for a surrogate pair, so no character is
		// split in half.
		text.delete(end - Character.charCount(before.codePointBefore(end)), end);
	}

	public void setOnKeyBoardBarViewListener(KeyBoardBarViewListener listener) {
		mKeyBoardBarViewListener = listener;
	}

	public interface KeyBoardBarViewListener {
		/**
		 * @param state
		 *            KEYBOARD_STATE_NONE或KEYBOARD_STATE_FUNC
		 * @param height
		 *            表情面板的高度，收起时为0
		 */
		void OnKeyBoardStateChange(int state, int height);
	}

	private class EmoticonAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return emoticons.size();
		}

		@Override
		public Object getItem(int position) {
			return emoticons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated against the parent without attaching, so the grid's layout params apply
				// to the cell.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_emoticon, parent, false);
			}
			ImageView item_iv_face = (ImageView) convertView.findViewById(R.id.item_iv_face);
			// A recycled cell always gets its icon set again, so it never shows a stale one.
			item_iv_face.setImageResource(emoticons.get(position).getIconId());
			return convertView;
		}
	}
}
